package cz.tordara.signer.client.service.key.generator;

import java.security.KeyPair;

/**
 * Interface pro generovani asymetrickeho paru klicu.
 */
public interface KeyPairGenerator {

	/**
	 * Generuje novy par RSA klicu.
	 * 
	 * @return nove vygenerovany par RSA klicu.
	 * @throws KeyPairGeneratorException
	 */
	KeyPair generateRSAKeyPair() throws KeyPairGeneratorException;

}
