package cz.tordara.signer.common.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derivace klice pomoci PBKDF2 nad HMAC funkci
 */
public class PBKDF2 {

    /**
     * HMAC algorithms usable for key derivation
     */
    public enum HMacType {
        HMAC_SHA1("HmacSHA1"),
        HMAC_SHA256("HmacSHA256"),
        HMAC_SHA384("HmacSHA384"),
        HMAC_SHA512("HmacSHA512"),
        HMAC_MD5("HmacMD5");

        private String hmac;

        private HMacType(String hmac) {
            this.hmac = hmac;
        }

        public String getHMac() {
            return hmac;
        }
    }

    /**
     * Derrvation of key HAMC function
     *
     * @param password             - password
     * @param salt                 - salt
     * @param iterationCount       - number of iteration
     * @param derivedKeyByteLength - lenght of derrived key in bytes
     * @param hmac                 - used HMAC
     * @return derrived key or null in case of error
     */
    public static byte[] derivedKey(byte[] password, byte[] salt, int iterationCount, int derivedKeyByteLength, HMacType hmac) {

        Mac hmacAlgorithm;
        try {
            // Inside the try: a null or empty password makes the key spec throw.
            SecretKeySpec keyspec = new SecretKeySpec(password, hmac.getHMac());
            hmacAlgorithm = Mac.getInstance(hmac.getHMac());
            hmacAlgorithm.init(keyspec);
        } catch (Exception e) {
            return null;
        }


        int hashLength = hmacAlgorithm.getMacLength();

        // The length cap is 29 times the MAC length. With HMAC-SHA256 (32 bytes), at most 928
        // derived bytes are allowed; larger or non-positive lengths return null.
        if (password == null || salt == null || iterationCount < 1 || derivedKeyByteLength < 1 || derivedKeyByteLength > 29 * hashLength) {
            return null;
        }

        // Example: 40 bytes with a 32-byte MAC gives blockCount 2 and lastBlockSize 8. An exact
        // multiple gives lastBlockSize 0, so the last block is copied in full.
        int blockCount = (int) Math.ceil(((double) derivedKeyByteLength) / hashLength);
        int lastBlockSize = derivedKeyByteLength % hashLength;
        int size;
        byte[] tempHash;
        byte[] hash;

        byte[] result = new byte[derivedKeyByteLength];

        for (int i = 1; i <= blockCount; i++) {
            size = hashLength;
            if (i == blockCount && lastBlockSize > 0) {
                size = lastBlockSize;
            }

            // The Mac resets after each doFinal, so one instance serves every block. The first
            // value is HMAC(salt || big-endian block index).
            hmacAlgorithm.update(salt);
            tempHash = hmacAlgorithm.doFinal(PBKDF2.toByteArray(i));
            hash = new byte[size];
            System.arraycopy(tempHash, 0, hash, 0, hash.length);

            // An iterationCount of 1 runs no extra rounds. Only the first HMAC value is used.
            for (int j = 1; j < iterationCount; j++) {
                tempHash = hmacAlgorithm.doFinal(tempHash);
                for (int k = 0; k < size; k++) {
                    hash[k] ^= tempHash[k];
                }
            }
            // Blocks are placed at multiples of hashLength. Only the last one can be shorter.
            System.arraycopy(hash, 0, result, (i - 1) * hashLength, size);
        }
        return result;

    }

    /**
     * Convert integer to array of byte [4]
     */
    public static byte[] toByteArray(int value) {
        // Big-endian order, e.g. 1 becomes {0, 0, 0, 1}, as the block index inside PBKDF2
        // requires.
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value};
    }


}
