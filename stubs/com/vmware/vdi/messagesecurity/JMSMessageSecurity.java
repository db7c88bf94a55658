// Replaces the product's message security library: RSA keys, signing, checking and encryption of JMS messages.
package com.vmware.vdi.messagesecurity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public final class JMSMessageSecurity extends MessageSecurityBase {

	private static final String SIGNER = "MsSigner";
	private static final String SIGNATURE = "MsSignature";
	private static final String ENCRYPTION_KEY = "MsEncryptionKey";
	private static final String ENCRYPTED_KEY = "MsEncryptedKey";
	private static final String WRAP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final SecureRandom random = new SecureRandom();

	private static volatile String[] options = new String[0];

	private JMSMessageSecurity() {
	}

	public static String getKeyPairAlgorithm() {
		return "RSA";
	}

	public static KeyPair makeKeyPair() throws MessageSecurityException {
		try {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance(getKeyPairAlgorithm());
			generator.initialize(2048);
			return generator.generateKeyPair();
		}
		catch (final GeneralSecurityException e) {
			throw new MessageSecurityException("Unable to make a key pair", e);
		}
	}

	/**
	 * @return the Base64 of the key's encoding, or null for null.
	 */
	public static String keyToString(final Key key) {
		return key == null ? null : Base64.getEncoder().encodeToString(key.getEncoded());
	}

	public static PrivateKey stringToPrivateKey(final String base64key) throws MessageSecurityException {
		try {
			return bytesToPrivateKey(Base64.getDecoder().decode(base64key.trim()), getKeyPairAlgorithm());
		}
		catch (final IllegalArgumentException e) {
			throw new MessageSecurityException("Invalid private key: " + e.getMessage(), e);
		}
	}

	public static PublicKey stringToPublicKey(final String base64key) throws MessageSecurityException {
		try {
			return KeyFactory.getInstance(getKeyPairAlgorithm()).generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(base64key.trim())));
		}
		catch (final IllegalArgumentException | GeneralSecurityException e) {
			throw new MessageSecurityException("Invalid public key: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the hex SHA-256 of the string.
	 */
	public static String stringToConfigurationHash(final String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
		}
		catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setOptions(final String[] newOptions) {
		options = newOptions.clone();
	}

	/**
	 * @return the property, empty when it is set without a value, null when it is absent.
	 */
	public static String getStringPropertyOrEmptyIfExists(final Message message, final String name) throws JMSException {
		if (!message.propertyExists(name))
			return null;
		final String value = message.getStringProperty(name);
		return value == null ? "" : value;
	}

	/**
	 * @return what a signature covers: the message's JMSType, its signer and its text.
	 */
	private static byte[] signedData(final Message message, final String signer) throws JMSException {
		final String text = message instanceof TextMessage ? ((TextMessage)message).getText() : null;
		return String.join("\0", String.valueOf(message.getJMSType()), signer, String.valueOf(text)).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Signs the message as the handler's identity, with its private key.
	 */
	public static void signWithHandler(final Message message, final MessageSecurityHandler handler)
			throws JMSException, MessageSecurityException {
		final MessageSecurityKeyStore store = handler.getKeyStore();
		if (store.myIdentity == null || store.myPrivateKey == null)
			throw new MessageSecurityException("No identity or key to sign with");
		try {
			final Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(store.myPrivateKey);
			signature.update(signedData(message, store.myIdentity.toString()));
			message.setStringProperty(SIGNER, store.myIdentity.toString());
			message.setStringProperty(SIGNATURE, Base64.getEncoder().encodeToString(signature.sign()));
		}
		catch (final GeneralSecurityException e) {
			throw new MessageSecurityException("Unable to sign message", e);
		}
	}

	/**
	 * @return true when the message is signed by a signer whose key the handler's store holds, the
	 *         signature holds, and the handler accepts the signer as the expected identity.
	 */
	public static boolean validateAndCheckWithHandler(final Message message, final String expected, final MessageSecurityHandler handler)
			throws JMSException {
		final String signer = message.getStringProperty(SIGNER);
		final String signed = message.getStringProperty(SIGNATURE);
		if (signer == null || signed == null || signer.isBlank())
			return false;
		try {
			final PublicKey key = handler.getKeyStore().getPublicKey(new Identity(signer));
			if (key == null)
				return false;
			final Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(key);
			signature.update(signedData(message, signer));
			if (!signature.verify(Base64.getDecoder().decode(signed)))
				return false;
		}
		catch (final GeneralSecurityException | MessageSecurityException | IllegalArgumentException e) {
			return false;
		}
		return handler.checkIdentity(expected, signer);
	}

	/**
	 * Attaches the store's public encryption key, for the receiver to encrypt its reply with.
	 */
	public static void addPublicEncryptionKey(final Message message, final MessageSecurityKeyStore store)
			throws JMSException, MessageSecurityException {
		message.setStringProperty(ENCRYPTION_KEY, keyToString(store.getEncryptionKeys().getPublic()));
	}

	public static boolean hasPublicEncryptionKeyAttached(final Message message) throws JMSException {
		return message.propertyExists(ENCRYPTION_KEY);
	}

	public static MessageSecurityEncryptionKey extractPublicEncryptionKey(final Message message)
			throws JMSException, MessageSecurityException {
		return new MessageSecurityEncryptionKey(stringToPublicKey(message.getStringProperty(ENCRYPTION_KEY)));
	}

	/**
	 * Replaces the text by its AES-GCM ciphertext, the AES key going with it wrapped by RSA-OAEP.
	 */
	public static void encrypt(final Message message, final MessageSecurityEncryptionKey key)
			throws JMSException, MessageSecurityException {
		final TextMessage textMessage = (TextMessage)message;
		try {
			final KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			final SecretKey secret = generator.generateKey();
			final byte[] iv = new byte[12];
			random.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
			final byte[] sealed = cipher.doFinal(String.valueOf(textMessage.getText()).getBytes(StandardCharsets.UTF_8));
			final Cipher wrap = Cipher.getInstance(WRAP);
			wrap.init(Cipher.WRAP_MODE, key.key);
			textMessage.setStringProperty(ENCRYPTED_KEY, Base64.getEncoder().encodeToString(wrap.wrap(secret)));
			textMessage.setText(Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array()));
		}
		catch (final GeneralSecurityException e) {
			throw new MessageSecurityException("Unable to encrypt message", e);
		}
	}

	/**
	 * Gives an encrypted message its text back; other messages are left as they are.
	 */
	public static void decryptIfNeeded(final Message message, final MessageSecurityEncryptionKey key)
			throws JMSException, MessageSecurityException {
		final String wrapped = message.getStringProperty(ENCRYPTED_KEY);
		if (wrapped == null)
			return;
		final TextMessage textMessage = (TextMessage)message;
		try {
			final Cipher unwrap = Cipher.getInstance(WRAP);
			unwrap.init(Cipher.UNWRAP_MODE, key.key);
			final Key secret = unwrap.unwrap(Base64.getDecoder().decode(wrapped), "AES", Cipher.SECRET_KEY);
			final byte[] sealed = Base64.getDecoder().decode(textMessage.getText());
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, sealed, 0, 12));
			final String text = new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
			textMessage.clearBody();
			textMessage.setText(text);
		}
		catch (final GeneralSecurityException | IllegalArgumentException e) {
			throw new MessageSecurityException("Unable to decrypt message", e);
		}
	}
}
