/*
 * Creates new RSA key pairs with the key length fixed at construction, using the standard JCA
 * KeyPairGenerator; a missing RSA algorithm becomes a KeyPairGeneratorException.
 */
package cz.tordara.signer.client.service.key.generator;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementace generatoru paru klicu.
 */
public class KeyPairGeneratorImpl implements KeyPairGenerator {

	private static final Logger logger = LoggerFactory.getLogger(java.security.KeyPairGenerator.class);

	/**
	 * delka RSA klice
	 */
	private final int rsaKeyLength;

	/**
	 * @param rsaKeyLength
	 */
	public KeyPairGeneratorImpl(int rsaKeyLength) {
		super();
		this.rsaKeyLength = rsaKeyLength;
	}

	@Override
	public KeyPair generateRSAKeyPair() throws KeyPairGeneratorException {
		java.security.KeyPairGenerator keyGenerator = null;
		try {
			// A fresh generator is obtained for every call, so calls share no state. A length the
			// provider rejects raises an InvalidParameterException, which is not caught here.
			keyGenerator = java.security.KeyPairGenerator.getInstance("RSA");
			keyGenerator.initialize(rsaKeyLength);
			logger.info("Generovani paru klicu.");
			return keyGenerator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			logger.error("Nelze vygenerovat novy RSA klic: ", e);
			throw new KeyPairGeneratorException("Pri generovani RSA klice nastala chyba");
		}
	}

}
