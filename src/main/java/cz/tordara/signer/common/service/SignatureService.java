/*
 * Contract for signing byte arrays with a private key, checking those signatures with a public
 * key, and computing a text digest of data.
 */
package cz.tordara.signer.common.service;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public interface SignatureService {

	public boolean verify(byte[] data, byte[] sign, PublicKey publicKey) throws InvalidKeyException, SignatureException;

	public byte[] sign(byte[] data, PrivateKey privateKey) throws InvalidKeyException, SignatureException;
	
	public String messageDigestCalc(byte[] data);
	
}
