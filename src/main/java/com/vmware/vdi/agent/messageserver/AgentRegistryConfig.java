/*
 * Supplies the agent's pairing and message-security settings from two property stores,
 * "Agent\\Configuration" and "Node Manager", and writes pairing state back to them. The
 * constructor reads the values fixed for the object's life: mode, managed flag, async interval and
 * security options. init() must run next. It checks whether the machine's MAC changed, loads or
 * generates the agent key pair, parses the identity and broker key, and applies client SSL cipher
 * and protocol settings. After a pairing exchange succeeds, pairOverJmsComplete moves the
 * generated key reference to its final name. Many getters read the store on every call instead of
 * using fields.
 */
package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.commonobjects.DestroyableString;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.commonutils.RenderList;
import com.vmware.vdi.commonutils.SslUtils;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.Identity;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityBase;
import com.vmware.vdi.messagesecurity.MessageSecurityException;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.ssl.CertificateManager;
import com.vmware.vdi.ssl.CertificateManagerException;

import java.net.NetworkInterface;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.LdapName;

import net.propero.workspace.windowsagent.properties.WSProperties;
import net.propero.workspace.windowsagent.properties.WSPropertiesNative;

import org.apache.commons.lang3.StringUtils;

public class AgentRegistryConfig extends AgentJmsConfig {
    private static final Logger logger = Logger.getLogger(AgentRegistryConfig.class);
    // NOTE: avoid caching properties here
    private final WSProperties agentProperties  = new WSProperties("Agent\\Configuration", true);
    /**
     * Parsed once in init. getNonCachedIdentity rereads the store instead.
     */
    private Identity identity;
    private PrivateKey legacyPrivateKey;
    /**
     * Null when loadKeyPair could neither load nor store a key, and then getPrivateKey and
     * getPublicKey return null too.
     */
    private KeyPair keyPair;
    private final int asyncSessionSeconds;
    private PublicKey brokerPublicKey;
    /**
     * Rebuilt from the store on every getBrokers call; it holds only the last result.
     */
    private List brokers;
    private String infrastructureZone;
    private final boolean managed;
    /**
     * True once a final "Agent Key Reference" exists. It is set in init and again by
     * pairOverJmsComplete.
     */
    private boolean paired;
    private final com.vmware.vdi.crypto.SecurityManager securityManager = com.vmware.vdi.crypto.SecurityManager.manager();
    private final MessageSecurityHandler.MSSecMode msMode;
    // NOTE: avoid caching properties here
    private final WSProperties nodeManagerProperties = new WSProperties("Node Manager", true);
    private String serverDn;
    private String serverDnsName;
    /**
     * Read and normalized once, when the object is created, unlike serverDn, which init reloads.
     */
    private final String serverPoolDn = normalizeDn(nodeManagerProperties.getProperty("Server Pool DN", null));

    // 5 minutes
    private static final long cmsMessageTtl = TimeUnit.MINUTES.toMillis(5);
    // 10 seconds
    private static final long changeKeyMessageTtl = TimeUnit.SECONDS.toMillis(10);
    // 15 seconds
    private static final long changeKeyResponseTimeout = TimeUnit.SECONDS.toMillis(15);

    // Larger values, used only for the DaaS agent.
    // 15 seconds
    private static final long daasChangeKeyMessageTtl = TimeUnit.SECONDS.toMillis(15);
    // 20 seconds
    private static final long daasChangeKeyResponseTimeout = TimeUnit.SECONDS.toMillis(20);

    public AgentRegistryConfig() {
        String msModeString = nodeManagerProperties.getProperty("MS Mode", "ON");
        MessageSecurityHandler.MSSecMode msModeTmp;
		try {
			// valueOf needs the exact constant name, so a value such as "on" in lower case is
			// rejected and falls back to ON, the same as the default.
			msModeTmp = MessageSecurityHandler.MSSecMode.valueOf(msModeString);
		} catch (IllegalArgumentException e) {
			// If the value of "MS Mode" in the registry is invalid set the mode to ON
			logger.error("Message security mode is invalid, setting to ON. Invalid value: " + msModeString);
			msModeTmp = MessageSecurityHandler.MSSecMode.ON;
		}
        msMode = msModeTmp;

        managed = nodeManagerProperties.getProperty("Managed", true);

        // Defaults to 150 seconds. AsyncSessionReporter raises anything below 5 to 5.
        asyncSessionSeconds = nodeManagerProperties.getProperty("AsyncSessionSeconds", 150);

        String msOptions = nodeManagerProperties.getProperty("MS Options", null);

        if(msOptions != null) {
        	// The options are split on commas with no trimming, so "a, b" gives "a" and " b".
        	JMSMessageSecurity.setOptions(msOptions.split(","));
        }

    }

    @Override
    public void init() {
        // This runs first because a changed MAC clears the key references and thumbprints. The
        // reads below then see the cleared values, not the old ones.
        confirmMachineIdentity();
        String legacyPrivateKeyStringTmp = nodeManagerProperties.getProperty("Agent Private Key", null);
        String keyRef = nodeManagerProperties.getProperty("Agent Key Reference", null);
        String brokerPublicKeyString = nodeManagerProperties.getProperty("Broker Public Key", null);
        String agentIdentityString = nodeManagerProperties.getProperty("Agent Identity", null);
        infrastructureZone = nodeManagerProperties.getProperty("Infrastructure Zone", "site1");
        serverDn = normalizeDn(nodeManagerProperties.getProperty("Server DN", null));

        legacyPrivateKey = stringToPrivateKey(legacyPrivateKeyStringTmp);
        keyPair = loadKeyPair();
        // Paired only if a final key reference is present and non-empty. A
        // generated-but-unconfirmed reference does not count.
        paired = (keyRef != null && keyRef.length() > 0);
        brokerPublicKey = stringToPublicKey(brokerPublicKeyString);
        identity = parseIdentity(agentIdentityString);

        String[] cipherSuites = RenderList.stringToArray(agentProperties.getProperty("ClientSSLCipherSuites", null));

        if(logger.isDebugEnabled()) {
            if(cipherSuites == null) {
                logger.debug("Resetting SSL client enabled cipherSuites");
            } else {
                logger.debug("Overriding SSL client enabled cipherSuites: " + Arrays.toString(cipherSuites));
            }
        }
        // A null list is passed through deliberately; the debug message above treats it as
        // resetting the client cipher suites rather than overriding them.
        SslUtils.setCipherSuites(SslUtils.sslRole.CLIENT, cipherSuites);

        String[] protocols = RenderList.stringToArray(agentProperties.getProperty("ClientSSLSecureProtocols", null));

        if (logger.isDebugEnabled()) {
            if (protocols == null) {
                logger.debug("Resetting SSL client enabled protocols");
            } else {
                logger.debug("Overriding SSL client enabled protocols: " + Arrays.toString(protocols));
            }
        }
        SslUtils.setSecureProtocols(SslUtils.sslRole.CLIENT, protocols);
        // The first configured protocol becomes the preferred one. With nothing configured, the
        // preference is set to null.
        SslUtils.setPreferredProtocol(SslUtils.sslRole.CLIENT, protocols != null ? protocols[0] : null);
    }

    @Override
    public int getAsyncSessionSeconds() {
        return asyncSessionSeconds;
    }

    @Override
    public PublicKey getBrokerPublicKey() {
        return brokerPublicKey;
    }

    @Override
    public Collection getBrokers() {
        // Trimming first matters: split on "\\s+" would otherwise yield an empty first element for
        // leading spaces. For example, "  brokerA   brokerB " gives [brokerA, brokerB].
        String brokerString = agentProperties.getProperty("Broker", "").trim();
        if (brokerString.length() == 0) {
            brokers = Collections.emptyList();
        } else {
            // The list is wrapped as unmodifiable, so callers cannot change the stored result.
            brokers = Collections.unmodifiableList(Arrays.asList(brokerString.split("\\s+")));
        }
        return brokers;
    }

    @Override
    public Identity getIdentity() {
        return this.identity;
    }

    @Override
    public Identity getNonCachedIdentity() {
        // NOTE: avoid caching properties here
        final String identStr = nodeManagerProperties.getProperty("Agent Identity", null);
        return parseIdentity(identStr);
    }

    /**
     * Returns null for a null, empty or unparsable string. Only the unparsable case is logged, as
     * a warning.
     */
    private static Identity parseIdentity(String identStr) {
        Identity ret = null;
        if (identStr != null && identStr.length() > 0) {
            try {
                ret = new Identity(identStr);
            } catch (MessageSecurityException ex) {
                logger.warn("Identity not valid: " + identStr);
            }
        }
        return ret;
    }

    @Override
    public String getInfrastructureZone() {
        return infrastructureZone;
    }

    @Override
    protected PrivateKey getLegacyPrivateKey() {
        return legacyPrivateKey;
    }

    @Override
    public MessageSecurityHandler.MSSecMode getMsMode() {
        return msMode;
    }

    @Override
    public PrivateKey getPrivateKey() {
        if (keyPair == null) {
            return null;
        } else {
            return keyPair.getPrivate();
        }
    }

    @Override
    public PublicKey getPublicKey() {
        if (keyPair == null) {
            return null;
        } else {
            return keyPair.getPublic();
        }
    }

    @Override
    public String getServerDn() {
        return serverDn;
    }

    @Override
    public String getServerDnsName() {
        // The computer name is looked up on the first call only and cached after that.
        if (serverDnsName == null) {
            serverDnsName = WinAuthUtils.getLocalComputerName();
        }
        return serverDnsName;
    }

    @Override
    public String getServerPoolDn() {
        return serverPoolDn;
    }

    @Override
    public boolean isManaged() {
        return managed;
    }

    @Override
    public boolean isPaired() {
        return paired;
    }

    /**
     * Picks the key reference to load: the final "Agent Key Reference" if present, or else the
     * "Generated Key Reference" from a pairing still in progress. The outcomes are as follows. A
     * paired agent whose key can't be read gets null. An unpaired agent reuses its generated key
     * only when "Agent Public Key" is also stored. In every other case a new pair is generated,
     * stored, and its reference and public key are recorded.
     */
    private KeyPair loadKeyPair() {
        // If there is a keyRef in this hive, use it
        // otherwise, use the one from the pairing destination.
        final String keyRef = nodeManagerProperties.getProperty("Agent Key Reference", "");
        final String pairingKeyRef = nodeManagerProperties.getProperty("Generated Key Reference", "");
        final String pairingPublicKeyString = nodeManagerProperties.getProperty("Agent Public Key", "");
        final boolean alreadyPaired = keyRef.length() > 0;
        final String effectiveKeyRef = alreadyPaired ? keyRef : pairingKeyRef;

        PrivateKey privateKey = null;
        if (effectiveKeyRef.length() > 0) {
            // try-with-resources closes the DestroyableString holding the key bytes on every path,
            // including the rethrow below.
            try (DestroyableString encodedKey = securityManager.getData(effectiveKeyRef)) {
                if (!encodedKey.isEmpty()) {
                    try {
                        privateKey = MessageSecurityBase.bytesToPrivateKey(encodedKey.getBytes(),
                            JMSMessageSecurity.getKeyPairAlgorithm());
                    } catch (Exception e) {
                        logger.error("Unable to decode data from " + effectiveKeyRef);
                        // The rethrow is caught by the outer catch-all, which logs at debug. So a
                        // decode failure ends up as privateKey staying null rather than escaping
                        // init.
                        throw e;
                    }
                }
            } catch (SecurityManagerException e) {
                logger.debug("Cannot retrieve keypair from keyvault: " + e);
            } catch (Exception e) {
                // Several exceptions can be thrown
                logger.debug("Failure during key retrieval", e);
            }
            // Do not log data from the key vault
            if (privateKey == null) {
                logger.warn("Cannot retrieve key data for " + effectiveKeyRef);
                // For unpaired agents, try with another one.
                // If the other one is also missing, return
                // null immediately so that pairing doesn't advance.
                if (!alreadyPaired) {
                    // fall through
                } else {
                    // For an agent that is already paired, a new key would not match what the
                    // broker holds, so the method returns null instead of generating one.
                    return null;
                }
            }
        }

        // There was some data to pair with retrieved from a key reference
        // but with an empty public key, we need a new one.
        if (!alreadyPaired && privateKey != null && pairingPublicKeyString.length() == 0) {
            logger.warn("Found generated key for pairing but missing the public portion, will generate a new key.");
            // Dropping the private key here sends this case down the generate-new-key path below.
            privateKey = null;
        }

        if (privateKey != null) {
            // The public half always comes from "Agent Public Key", including for already-paired
            // agents.
            PublicKey publicKey = stringToPublicKey(pairingPublicKeyString);
            return new KeyPair(publicKey, privateKey);
        } else {
            // Generate a key pair, save it
            final KeyPair newKey = getGeneratedKeyPair();
            String generatedKeyReference;
            try (DestroyableString encodedKey = DestroyableString.from(newKey.getPrivate().getEncoded())) {
                // The new private key is stored under the LSEK key type. The store returns the
                // reference that is recorded below in place of the key itself.
                generatedKeyReference = securityManager.putData(encodedKey, com.vmware.vdi.crypto.SecurityManager.KeyType.LSEK);
            } catch (SecurityManagerException e) {
                logger.warn("Cannot store new key for pairing: " + e.getMessage());
                // Nothing has been written to the property store at this point, so a failed store
                // leaves the earlier references as they were.
                return null;
            }
            String publicKeyString = JMSMessageSecurity.keyToString(newKey.getPublic());
            nodeManagerProperties.setProperty("Generated Key Reference", generatedKeyReference);
            nodeManagerProperties.setProperty("Agent Public Key", publicKeyString);
            // The reference and public key are flushed together so a later loadKeyPair can reuse
            // this pair while pairing is unfinished.
            nodeManagerProperties.flushToDisk();
            return newKey;
        }
    }

    @Override
    protected void pairOverJmsComplete() {
        final String generatedKeyRef = nodeManagerProperties.getProperty("Generated Key Reference", "");
        final String agentKeyRef = nodeManagerProperties.getProperty("Agent Key Reference", "");
        if (agentKeyRef.length() > 0) {
            logger.warn("Agent paired key reference already set, left as-is");
            return;
        }

        // This copies whatever "Generated Key Reference" holds at this moment, including an empty
        // string.
        nodeManagerProperties.setProperty("Agent Key Reference", generatedKeyRef);
        nodeManagerProperties.setProperty("Generated Key Reference", "");
        nodeManagerProperties.flushToDisk();
        // This clears the DaaS-managed flag. For agents that are not DaaS agents it does nothing.
        setManagedByDaasAgent(false);

        logger.debug("Agent paired key reference saved to final location");
        paired = true;
    }

    @Override
    public String getBrokerSSLCertificateThumbprint() {
        return nodeManagerProperties.getProperty("Broker SSL Certificate Thumbprint", null);
    }

    @Override
    public void setBrokerSSLCertificateThumbprint(String brokerThumbprint) {
        logger.debug("setting broker thumbprint:" + brokerThumbprint);
        // Each setter flushes at once, so the thumbprint survives a restart without waiting for
        // another write.
        nodeManagerProperties.setProperty("Broker SSL Certificate Thumbprint", brokerThumbprint);
        nodeManagerProperties.flushToDisk();
    }

    @Override
    public String getAgentSSLCertificateThumbprint() {
        return nodeManagerProperties.getProperty("Agent SSL Certificate Thumbprint", null);
    }

    @Override
    public void setAgentSSLCertificateThumbprint(String agentThumbprint) {
        logger.debug("setting agent thumbprint:" + agentThumbprint);
        nodeManagerProperties.setProperty("Agent SSL Certificate Thumbprint", agentThumbprint);
        nodeManagerProperties.flushToDisk();
    }

    @Override
    public int getSSLCertificateKeyCheckInterval() {
        // The store value is used if present, or else the inherited default constant.
        return nodeManagerProperties.getProperty("SSL Certificate Key Check Interval", DEFAULT_SSL_CERTIFICATE_KEY_CHECK_INTERVAL);
    }

    @Override
    public int getSSLCertificateKeysize() {
        return nodeManagerProperties.getProperty("SSL Certificate Key Size", DEFAULT_SSL_CERTIFICATE_KEY_SIZE);
    }

    @Override
    public int getSSLCertificateValidityPeriod() {
        return nodeManagerProperties.getProperty("SSL Certificate Validity Period", DEFAULT_SSL_CERTIFICATE_VALIDITY_PERIOD);
    }

    @Override
    public boolean isDaaSAgent() {
        return nodeManagerProperties.getProperty("DaaSAgent", false );
    }

    @Override
    public boolean isDaaSLegacyPairingMode() {
        // True for a DaaS agent whose stored "MS Mode" is anything but ENHANCED, compared ignoring
        // case, including when it is absent. It reads the store fresh, not the msMode field. For
        // example, "enhanced" gives false and "ON" gives true.
        return (isDaaSAgent()
        && !MessageSecurityHandler.MSSecMode.ENHANCED.name().equalsIgnoreCase(
        nodeManagerProperties.getProperty("MS Mode", null)));
    }

    @Override
    public boolean isManagedByDaasAgent() {
      // Defaults to managed when the flag is absent, but only for DaaS agents.
      return (isDaaSAgent() && nodeManagerProperties.getProperty("DaaSAgentManaged", true));
    }

    @Override
    public void setManagedByDaasAgent(boolean managedByDaaSAgent) {
      // Writes only for DaaS agents; for other agents the call does nothing.
      if (isDaaSAgent()) {
          nodeManagerProperties.setProperty("DaaSAgentManaged", Boolean.toString(managedByDaaSAgent));
          nodeManagerProperties.flushToDisk();
      }
    }

    @Override
    public long getCmsMessageTtl() {
        // Defaults to 300000 ms (5 minutes) unless the store overrides it.
        return nodeManagerProperties.getProperty("Cms Message TTL", (int) AgentRegistryConfig.cmsMessageTtl);
    }

    @Override
    public long getChangeKeyMessageTtl() {
        // For a DaaS agent the default is 15000 ms; otherwise it is 10000 ms.
        return nodeManagerProperties.getProperty("Changekey Message TTL", (int) (isDaaSAgent() ? daasChangeKeyMessageTtl : changeKeyMessageTtl));
    }

    @Override
    public long getChangeKeyResponseTimeout() {
        // For a DaaS agent the default is 20000 ms; otherwise it is 15000 ms.
        return nodeManagerProperties.getProperty("Changekey Response Timeout", (int) (isDaaSAgent() ? daasChangeKeyResponseTimeout : changeKeyResponseTimeout));
    }

    /**
     * Compares the current MAC address with the one stored at pairing. If it differs and the
     * stored MAC no longer belongs to any interface, this clears the key references, thumbprints
     * and certificates so that pairing starts again. The check is skipped when
     * "InvalidateMachineIdentity" is false or the agent is not running in a VM.
     */
    public void confirmMachineIdentity() {
        final boolean invalidateIdentity = agentProperties.getProperty("InvalidateMachineIdentity", true);
        if (!invalidateIdentity) {
            logger.info("Skipping the machine identity check");
            return;
        }
        final boolean inVM = nodeManagerProperties.getProperty("InVM", false);
        if (inVM) {
            logger.debug("Confirming the machine identity");

            // If the mac address changes, we have to do the pairing
            // again. This piece of code -->
            // 1. Checks if there are any changes to mac address of the agent
            // 2. Takes care of remove any certificates, key references
            //      generated for the previous mac address
            Identity currentAgentIdentity;
            // This reads the store directly because init calls this method before the cached
            // identity field is set.
            currentAgentIdentity = this.getNonCachedIdentity();
            String previousPairedMAC = nodeManagerProperties.getProperty("Paired MAC Address", null);
            String previousAgentIdentity = nodeManagerProperties.getProperty("Paired Identity", null);
            String currentAgentIdentityStr = null;
            String mac = null;
            if (currentAgentIdentity != null) {
                currentAgentIdentityStr = currentAgentIdentity.toString();
            }

            // Get the current MAC address
            int numOfRetries = 60; // wait for 1 min
            // The interface is chosen by the IP prefix from getIpPrefix. Each failed attempt
            // sleeps one second. Because the counter is post-decremented from 60, there are at
            // most 61 attempts and about 61 seconds of waiting.
            do {
                try {
                    mac = NetworkAddressUtil.getMacAddressStringFromNetworkInterface(
                                    NetworkAddressUtil.getNetworkInterface(getIpPrefix()));
                } catch (NetworkAddressUtil.VDINetworkException e) {
                    //We are in the wait loop below.
                    logger.debug(e.getMessage());
                }
                //If we haven't got a valid one ...
                if (mac == null) {
                    // .. wait 1 sec ...
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                         logger.debug("Interrupted while waiting for MAC address");
                         // An interrupt ends the wait early with mac still null, which leads to
                         // the exception below.
                         break;
                    }
                    //... and check again.
                }
            } while ((mac == null) && (numOfRetries-- > 0));

            if (mac == null) {
                String msg = "Failed to get current MAC address. Restarting JMS.";
                logger.error(msg);
                // Thrown unchecked, so it propagates out of init.
                throw new RuntimeException(msg);
            }

            logger.debug("Current MAC: {}", new Object[]{mac});

            // MACs are compared ignoring case. A missing stored MAC never equals the current one,
            // so the first run always takes this branch.
            if (!StringUtils.equalsIgnoreCase(previousPairedMAC, mac)) {
                if (previousPairedMAC == null) {
                    // This is the first time that we are saving the mac and
                    // identity values. This is not an error condition.
                    logger.trace("First time through, store current values. MAC:{}, identity:{}",
                                    new Object[]{mac, currentAgentIdentityStr});
                    // On the first run, the values are only recorded. The flush after the branch
                    // persists them.
                    nodeManagerProperties.setProperty("Paired MAC Address", mac);
                    nodeManagerProperties.setProperty("Paired Identity", currentAgentIdentityStr);

                } else {
                    /*
                     * Mismatch found between the current mac to the previously
                     * paired mac, re-initiate the pairing process, as part of
                     * this: Remove any stored certs, key id's that are stored
                     * against the previously paired mac.
                     *
                     * We can bypass the mac matching here if we are able to get
                     * the network interface from the previously stored mac.
                     * We will be able to get it if the mac is not changed.
                     */
                    NetworkInterface nwIface = null;
                    try {
                        logger.trace("Getting network interface for stored MAC {}", new Object[]{previousPairedMAC});
                        // If the previously paired MAC still belongs to an interface, the machine
                        // is treated as unchanged, and the method returns before anything is
                        // cleared or flushed.
                        nwIface = NetworkAddressUtil.getNetworkInterfaceFromMacAddress(previousPairedMAC, getIpPrefix());
                    } catch (NetworkAddressUtil.VDINetworkException vne) {
                        logger.warn("Unable to obtain network interface for MAC {}", new Object[]{previousPairedMAC});
                    }
                    if (nwIface != null) {
                        logger.debug("Match found, machine identity confirmed");
                        return;
                    }

                    nodeManagerProperties.setProperty("Paired MAC Address", mac);
                    nodeManagerProperties.setProperty("Paired Identity", currentAgentIdentityStr);
                    logger.debug("Current MAC: {}, previously paired MAC: {}",
                                new Object[]{mac, previousPairedMAC});
                    logger.debug("Current identity: {}, previously paired identity: {}",
                                    new Object[]{currentAgentIdentityStr, previousAgentIdentity});
                    logger.debug("Mismatch found between current mac and previously paired mac, reinitiating the pairing process");


                    String keyId = nodeManagerProperties.getProperty("Agent Key Reference");
                    // Vault data is removed only when the reference is present and its data is
                    // non-empty. Any failure is logged at trace and the clearing below still goes
                    // ahead.
                    if ((keyId != null) && !keyId.isEmpty()) {
                        // Present, now remove this perhaps.
                        try (DestroyableString encodedKey = securityManager.getData(keyId)) {
                            if (!encodedKey.isEmpty()) {
                                logger.debug("Removing data for key reference {}", new Object[]{keyId});
                                securityManager.removeData(keyId);
                            }
                        } catch (Exception e) {
                            logger.trace("Cannot retrieve key data from keyvault: {}", new Object[]{keyId});
                        }
                    }
                    // These are cleared before init reads the key settings. So the loadKeyPair and
                    // pairing state that follow start from these cleared values.
                    nodeManagerProperties.setProperty("Agent Key Reference", null);
                    nodeManagerProperties.setProperty("Agent Public Key", null);
                    nodeManagerProperties.setProperty("Generated Key Reference", null);

                    nodeManagerProperties.setProperty("Agent SSL Certificate Thumbprint", null);
                    nodeManagerProperties.setProperty("Broker SSL Certificate Thumbprint", null);
                }

                // This runs after both the first-run and the mismatch branches whenever a previous
                // identity was stored. A certificate deletion failure is logged and does not stop
                // the flush.
                if (previousAgentIdentity != null) {
                    logger.debug("Removing certs for identity {}", new Object[]{previousAgentIdentity});
                    try{
                        CertificateManager certificateManager = getCertificateManager();
                        certificateManager.deleteCertificates(previousAgentIdentity); }
                    catch(CertificateManagerException e){
                        logger.error("Unable to delete certificates: " + e.getMessage(), e);
                    }
                }
                nodeManagerProperties.flushToDisk();
            } else {
                logger.debug("Machine identity confirmed");
            }
        } else {
            logger.info("Machine identity check not required");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T normalizeDn(T obj) {
        if (obj != null && obj instanceof String) {
            String dn = (String) obj;
            T ret = obj;
            try {
                      @SuppressWarnings("rawtypes")
                      List rdns = new LdapName(dn).getRdns();
                      if (rdns != null && rdns.size() > 0) {
                          String normalizedDn = new LdapName(rdns).toString();
                          if (dn.equals(normalizedDn)) {
                              normalizedDn = dn;
                          }
                          normalizedDn = normalizedDn.toLowerCase();
                          ret = (T) normalizedDn;
                      }
                  } catch (Exception e) {
                      // drop it
                  }
              return ret;
        } else {
            return obj;
        }
      }

    private static String getIpPrefix() {
        // Returns null when no prefix is set. The result selects which network interface the MAC
        // checks use.
        return WSPropertiesNative.getPropertyEx("HKLM\\SOFTWARE\\VMware, Inc.\\VMware VDM", "IpPrefix", null, true);
    }
}
