package cz.tordara.signer.common.privatekey;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Reads and writes password-protected RSA private keys. The CRT form carries the public exponent
 * and modulus, which is what lets the public key be derived from the private key alone.
 */
public interface PrivateKeyService {

    /**
     * Nacte RSA PrivateKey ze vstupniho streamu
     *
     * @param is       - vstupni stream
     * @param password - heslo
     * @return RSAPrivateKey z InputStream
     */
    RSAPrivateCrtKey readPrivateKey(InputStream is, String password) throws Exception;

    /**
     * Ulozi RSA KeyPair s privatnim klicem sifrovanym heslem
     *
     * @param privateKey - privatni klic
     * @param password   - heslo
     * @param stream     - vystupni stream
     */
    boolean writePrivateKey(RSAPrivateCrtKey privateKey, String password, OutputStream stream) throws Exception;

    /* return public key from private */
    RSAPublicKey getRSAPublicKeyFromPrivateKey(RSAPrivateCrtKey privateKey) throws Exception;

}
