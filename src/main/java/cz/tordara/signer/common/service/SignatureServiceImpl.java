/*
 * Signs and verifies byte arrays with a JCA Signature for the algorithm name given at
 * construction, and computes SHA-256 digests as hex text. Every sign or verify call obtains a
 * fresh Signature, so no signing state is shared between calls, and the only instance state is the
 * algorithm name.
 */
package cz.tordara.signer.common.service;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureServiceImpl implements SignatureService {

    private Logger log = LoggerFactory.getLogger(SignatureServiceImpl.class);

    private final String algorithm;

    /**
     * The name is stored without a lookup, so an unknown algorithm shows up only on the first sign
     * or verify call, as a SignatureException.
     */
    public SignatureServiceImpl(String algorithm) throws NoSuchAlgorithmException {
        this.algorithm = algorithm;
    }

    private Signature getSignature(String algorithm) throws SignatureException {
        try {
            return Signature.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            log.error("Nelze vytvorit podpisovaci objekt. Nebyl nalezen vhodny pro pouziti algoritmu " + algorithm, e);
            throw new SignatureException("Pro podpisovani nelze pouzit algoritmus " + algorithm);
        }
    }

    @Override
    public boolean verify(byte[] data, byte[] sign, PublicKey publicKey) throws InvalidKeyException, SignatureException {
        Signature signature = getSignature(this.algorithm);
        // The Signature API rejects data fed before initialisation, so init must come before
        // update.
        signature.initVerify(publicKey);
        signature.update(data);
        // A mismatch yields false, while a signature that cannot be parsed may throw
        // SignatureException instead.
        return signature.verify(sign);
    }

    @Override
    public byte[] sign(byte[] data, PrivateKey privateKey) throws InvalidKeyException, SignatureException {
        Signature signature = getSignature(this.algorithm);
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    @Override
    public String messageDigestCalc(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest is always 32 bytes, giving 64 lowercase hex characters, including for an
            // empty array.
            return Hex.encodeHexString(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            log.error("Nebyl nalezen algoritmus pro vypocet digitalniho otisku SHA-256 " + e.getMessage());
            // When SHA-256 is unavailable, callers receive null instead of an exception.
            return null;
        }
    }

}
