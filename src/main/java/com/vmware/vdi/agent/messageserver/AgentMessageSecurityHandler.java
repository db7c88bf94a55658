/*
 * Holds the agent's message-security settings and serves as its own key store, which is why
 * getKeyStore returns this object. configure() rejects a null mode, calls refresh() on the
 * inherited key store, then records the mode and broker key, registers that key under
 * BrokerIdentity, and sets the inherited identity and private-key fields. The getters only return
 * what configure stored. Until configure runs, the mode is ENHANCED and the broker key and its
 * string are null.
 */
package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.Identity;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.messagesecurity.MessageSecurityKeyStore;

import java.security.PrivateKey;
import java.security.PublicKey;

public class AgentMessageSecurityHandler extends MessageSecurityKeyStore implements MessageSecurityHandler {
    private static final Logger logger = Logger.getLogger(AgentMessageSecurityHandler.class);
    private MSSecMode mode = MSSecMode.ENHANCED;
    private PublicKey brokerPublicKey;
	private String brokerPublicKeyString;

    public AgentMessageSecurityHandler(boolean sign) {
        super(sign);
    }

    @Override
    public void configure(MSSecMode mode, Identity identity, PrivateKey privateKey, PublicKey brokerPublicKey, String brokerPublicKeyString) throws MessageSecurityException {
        // The null check comes before any field is touched, so a failed call leaves the earlier
        // configuration in place.
        if (mode == null) {
            logger.error("Message security mode is null");
            throw new MessageSecurityException("Message security mode is null");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Configuring message security (" + mode + ").");
        }

        // refresh() runs before the broker key is added, so the new entry is registered after the
        // inherited store has been refreshed rather than before.
        refresh();

        this.mode = mode;
        this.brokerPublicKey = brokerPublicKey;
        addPublicKey(BrokerIdentity, this.brokerPublicKey);
        // When no string form is passed, it is built from the key itself, so
        // getBrokerPublicKeyString and getBrokerPublicKey describe the same key.
        if(brokerPublicKeyString == null) {
        	brokerPublicKeyString = JMSMessageSecurity.keyToString(brokerPublicKey);
        }
        this.brokerPublicKeyString = brokerPublicKeyString;
        myIdentity = identity;
        myPrivateKey = privateKey;

        if (logger.isTraceEnabled()) {
            String ident = "none";
            if (privateKey != null) {
                ident = JMSMessageSecurity.keyToString(privateKey);
                // Only the first four characters of a hash of the encoded private key are logged:
                // enough to tell keys apart without writing key material to the trace log.
                ident = JMSMessageSecurity.stringToConfigurationHash(ident).substring(0, 4);
            }
            logger.trace("Messages signed by key with ident " + ident + "...");
        }
    }

    @Override
    public MessageSecurityKeyStore getKeyStore() {
        return this;
    }

    @Override
    public boolean checkIdentity(String messageIdentity, String messageHash) {
        // Returns true only when the two strings are equal. A null messageHash throws
        // NullPointerException, while a null messageIdentity just gives false.
        return messageHash.equals(messageIdentity);
    }

    @Override
    public MSSecLevel getLevel() {
        // Always NOTSET, whatever configure was given.
        return MSSecLevel.NOTSET;
    }

    @Override
    public MSSecMode getMode() {
        return mode;
    }

    @Override
    public PublicKey getBrokerPublicKey() {
        return brokerPublicKey;
    }

	 @Override
    public String getBrokerPublicKeyString() {
        return brokerPublicKeyString;
    }

}
