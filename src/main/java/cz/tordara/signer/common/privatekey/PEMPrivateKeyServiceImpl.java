/*
 * Reads and writes RSA private keys as password-encrypted PKCS#8 in PEM text. Writing encrypts the
 * PKCS#8 encoding with PBEWithSHA1AndDESede, using a fresh 16-byte salt and 4096 iterations. It
 * wraps the result in EncryptedPrivateKeyInfo and writes Base64 between the ENCRYPTED PRIVATE KEY
 * markers. Reading strips those markers, decodes the text and decrypts with whatever PBE algorithm
 * and parameters the stored structure names. Failures are logged and reported as null or false,
 * not thrown.
 */
package cz.tordara.signer.common.privatekey;

import cz.tordara.signer.common.publickey.EncapsulationType;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PEMPrivateKeyServiceImpl extends AbstractPrivateKeyService {

	private Logger logger = LoggerFactory.getLogger(PEMPrivateKeyServiceImpl.class);

	/**
	 * Codec with a 64-character line length, so encoded output is split into lines, and decoding
	 * skips those line breaks.
	 */
	private Base64 base64 = new Base64(64);

	@Override
	public RSAPrivateCrtKey readPrivateKey(InputStream is, String password) {
		try {
			byte[] input = IOUtils.toByteArray(is);
			String inputStr = new String(input);

			// Both markers must be present, otherwise control falls through to the error log and
			// null is returned.
			if (inputStr.contains(EncapsulationType.ENCRYPTED_PRIVATE_KEY.getBeginEncapsulation())
					&& inputStr.contains(EncapsulationType.ENCRYPTED_PRIVATE_KEY.getEndEncapsulation())) {

				// remove Encapsulation
				inputStr = inputStr.replace(EncapsulationType.ENCRYPTED_PRIVATE_KEY.getBeginEncapsulation(), "");
				inputStr = inputStr.replace(EncapsulationType.ENCRYPTED_PRIVATE_KEY.getEndEncapsulation(), "");

				// Everything left after removing the markers, including line breaks and any text
				// outside them, is passed to the Base64 decoder.
				EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(base64.decode(inputStr
						.getBytes()));
				// A null password throws here and is caught, so the result is null.
				PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
				// The algorithm name comes from the stored structure, so keys encrypted with
				// another PBE scheme load if the provider supports that scheme.
				SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(encryptedPrivateKeyInfo.getAlgName());
				SecretKey secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
				AlgorithmParameters algorithmParameters = encryptedPrivateKeyInfo.getAlgParameters();

				Cipher cipher = Cipher.getInstance(encryptedPrivateKeyInfo.getAlgName());
				cipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameters);

				// A wrong password shows up as an exception from this decryption or from parsing
				// its result, and both are caught below.
				PKCS8EncodedKeySpec pkcs8EncodedKeySpec = encryptedPrivateKeyInfo.getKeySpec(cipher);

				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				// The cast requires a CRT key, and a ClassCastException is caught like any other
				// failure.
				return (RSAPrivateCrtKey) keyFactory.generatePrivate(pkcs8EncodedKeySpec);
			}
			logger.error("Neplatny PEM format - neobsahuje hlavicku a paticku BEGIN/END ENCRYPTED PRIVATE KEY");
		} catch (Exception e) {
			logger.error("Chyba pri nacitani RSA klice z formatu PEM: ", e);
		}
		return null;
	}

	@Override
	public boolean writePrivateKey(RSAPrivateCrtKey privateKey, String password, OutputStream outputStream) {
		// A new random salt on every write, so writing the same key twice gives different output.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);

		try {
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
			// The same salt and 4096 iterations go into both the key spec and the parameter spec
			// given to the cipher.
			PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 4096);
			PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, 4096);
			SecretKey secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
			Cipher cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParameterSpec);
			byte[] result = cipher.doFinal(privateKey.getEncoded());

			// cipher.getParameters() carries the salt and iteration count, so readPrivateKey can
			// rebuild the cipher from the stored data alone.
			EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(cipher.getParameters(),
					result);

			String lineSeparator = System.getProperty("line.separator");

			outputStream.write(EncapsulationType.ENCRYPTED_PRIVATE_KEY.getBeginEncapsulation().getBytes());
			outputStream.write(lineSeparator.getBytes());
			// The line-chunked encoding ends with its own line separator, so the end marker starts
			// on a new line.
			outputStream.write(base64.encode(encryptedPrivateKeyInfo.getEncoded()));
			outputStream.write(EncapsulationType.ENCRYPTED_PRIVATE_KEY.getEndEncapsulation().getBytes());
			outputStream.write(lineSeparator.getBytes());
			outputStream.flush();

			return true;
		} catch (Exception e) {
			// Only the message is logged, and the stream may already hold part of the output.
			logger.error("Chyba pri ukladani soukromeho klice do formatu PEM: " + e.getMessage());
		}
		return false;
	}
}
