package cz.tordara.signer.client.service.key.generator;

/**
 * Vyjimka pro chyby pri generovani paru klicu.
 */
public class KeyPairGeneratorException extends Exception {

    /**
     * serial
     */
    private static final long serialVersionUID = 1L;

    /**
     * konstruktor
     * @param message
     */
    public KeyPairGeneratorException(String message) {
        // Message only; no cause is chained.
        super(message);
    }
}
