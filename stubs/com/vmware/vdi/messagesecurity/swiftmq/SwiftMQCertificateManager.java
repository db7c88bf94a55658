// Replaces the product's certificate manager for its message broker: self-signed certificates in a PKCS12 store under agent.data.
package com.vmware.vdi.messagesecurity.swiftmq;

import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.ssl.CertificateManager;
import com.vmware.vdi.ssl.CertificateManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SwiftMQCertificateManager implements CertificateManager {

	private static final char[] PASSWORD = "agent".toCharArray();

	private final String activeAlias;
	private final String pendingAlias;
	private final File store;
	private int keySize = 2048;
	private int validityPeriod = 180;
	private TimeUnit validityUnits = TimeUnit.DAYS;

	public SwiftMQCertificateManager(final String activeAlias, final String pendingAlias) {
		this(activeAlias, pendingAlias, "certificates.p12");
	}

	protected SwiftMQCertificateManager(final String activeAlias, final String pendingAlias, final String storeName) {
		this.activeAlias = activeAlias;
		this.pendingAlias = pendingAlias;
		this.store = new File(System.getProperty("agent.data", "agent-data"), storeName);
	}

	private KeyStore load() throws Exception {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		if (store.exists())
			try (InputStream in = new FileInputStream(store)) {
				keyStore.load(in, PASSWORD);
			}
		else
			keyStore.load(null, PASSWORD);
		return keyStore;
	}

	private void save(final KeyStore keyStore) throws Exception {
		store.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(store)) {
			keyStore.store(out, PASSWORD);
		}
	}

	/**
	 * Puts a new self-signed certificate for the identity (CN = identity) under the alias.
	 */
	private void makeCertificate(final KeyStore keyStore, final String alias, final String identity) throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(keySize);
		final KeyPair keys = generator.generateKeyPair();
		final X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, identity).build();
		final long now = System.currentTimeMillis();
		final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.valueOf(now), new Date(now - 60000L), new Date(now + validityUnits.toMillis(validityPeriod)),
				name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		keyStore.setKeyEntry(alias + ":" + identity, keys.getPrivate(), PASSWORD, new Certificate[] { certificate });
	}

	/**
	 * @return the thumbprints of the identity's active certificate, and of its pending one unless activeOnly.
	 */
	private List thumbprints(final KeyStore keyStore, final String identity, final boolean activeOnly) throws Exception {
		final List thumbprints = new ArrayList();
		final String[] aliases = activeOnly ? new String[] { activeAlias } : new String[] { activeAlias, pendingAlias };
		for (int i = 0; i < aliases.length; i++) {
			final Certificate certificate = keyStore.getCertificate(aliases[i] + ":" + identity);
			if (certificate != null)
				thumbprints.add(new Thumbprint(certificate.getEncoded()));
		}
		return thumbprints;
	}

	@Override
	public List freshenCertificates(final String identity) throws CertificateManagerException {
		synchronized (SwiftMQCertificateManager.class) {
			try {
				final KeyStore keyStore = load();
				final X509Certificate active = (X509Certificate)keyStore.getCertificate(activeAlias + ":" + identity);
				if (active == null || active.getNotAfter().before(new Date())
						|| ((RSAPublicKey)active.getPublicKey()).getModulus().bitLength() != keySize) {
					makeCertificate(keyStore, activeAlias, identity);
					save(keyStore);
				}
				return thumbprints(keyStore, identity, false);
			}
			catch (final Exception e) {
				throw new CertificateManagerException("Unable to freshen certificates of " + identity, e);
			}
		}
	}

	@Override
	public void createPendingCertificate(final String identity) throws CertificateManagerException {
		synchronized (SwiftMQCertificateManager.class) {
			try {
				final KeyStore keyStore = load();
				makeCertificate(keyStore, pendingAlias, identity);
				save(keyStore);
			}
			catch (final Exception e) {
				throw new CertificateManagerException("Unable to create a pending certificate for " + identity, e);
			}
		}
	}

	@Override
	public List getCertificateThumbprints(final String identity, final boolean activeOnly) throws CertificateManagerException {
		synchronized (SwiftMQCertificateManager.class) {
			try {
				return thumbprints(load(), identity, activeOnly);
			}
			catch (final Exception e) {
				throw new CertificateManagerException("Unable to read certificates of " + identity, e);
			}
		}
	}

	@Override
	public void activatePendingCertificate(final String identity) throws CertificateManagerException {
		synchronized (SwiftMQCertificateManager.class) {
			try {
				final KeyStore keyStore = load();
				final String pending = pendingAlias + ":" + identity;
				if (!keyStore.containsAlias(pending))
					throw new IllegalStateException("no pending certificate");
				keyStore.setEntry(activeAlias + ":" + identity, keyStore.getEntry(pending, new KeyStore.PasswordProtection(PASSWORD)),
						new KeyStore.PasswordProtection(PASSWORD));
				keyStore.deleteEntry(pending);
				save(keyStore);
			}
			catch (final Exception e) {
				throw new CertificateManagerException("Unable to activate the pending certificate of " + identity, e);
			}
		}
	}

	@Override
	public void deleteCertificates(final String identity) throws CertificateManagerException {
		synchronized (SwiftMQCertificateManager.class) {
			try {
				final KeyStore keyStore = load();
				keyStore.deleteEntry(activeAlias + ":" + identity);
				keyStore.deleteEntry(pendingAlias + ":" + identity);
				save(keyStore);
			}
			catch (final Exception e) {
				throw new CertificateManagerException("Unable to delete certificates of " + identity, e);
			}
		}
	}

	@Override
	public int getKeySize() {
		return keySize;
	}

	@Override
	public void setKeySize(final int keySize) {
		this.keySize = keySize;
	}

	@Override
	public int getCertValidityPeriod() {
		return validityPeriod;
	}

	@Override
	public TimeUnit getCertificateValidityPeriodUnits() {
		return validityUnits;
	}

	@Override
	public void setCertValidityPeriod(final int period, final TimeUnit units) {
		this.validityPeriod = period;
		this.validityUnits = units;
	}
}
