/*
 * Reads and writes RSA public keys as PEM text over streams. Reading drains the whole stream,
 * strips the PUBLIC KEY begin and end lines, Base64-decodes the rest and gives it to an RSA
 * KeyFactory as an X.509 encoded key. Writing reverses this: the key's encoded form is
 * Base64-encoded in chunked lines and framed by the same lines. Both methods close the stream they
 * are given, so the caller must not use it afterwards.
 */
package cz.tordara.signer.common.publickey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PEMPublicKeyServiceImpl implements PublicKeyService {
	
	private final static Logger logger = LoggerFactory.getLogger(PEMPublicKeyServiceImpl.class);

    /**
     * KeyFactory uses this algorithm name, so a well-formed X.509 key of another algorithm is
     * rejected as an invalid spec.
     */
    private static final String asymmetricKeyType = "RSA";
	
	@Override
	public PublicKey readPublicKey(InputStream is) throws InvalidInputFormatException, IOException  {
		try {
			// Reads the stream to its end, also when it delivers the data in chunks.
			byte[] sourceBytes = IOUtils.toByteArray(is);
			
			byte[] keyBytes = removeHeaderAndFooter(sourceBytes, EncapsulationType.PUBLIC_KEY);
			
			// The lenient Base64 decoder skips line breaks left inside the body, so a multi-line
			// PEM body decodes as one block.
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(keyBytes));
			KeyFactory keyFactory = KeyFactory.getInstance(asymmetricKeyType);
			return keyFactory.generatePublic(x509EncodedKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new InvalidInputFormatException("Neplatny format vstupnich dat");
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidInputFormatException("Nepodporovany typ klice");
		} finally {
			 // This block runs on success and on every exception, so the stream is closed in all
			 // cases, and a failure to close is only logged.
			 try {
				 is.close();
			 } catch (Exception e) {
		       logger.warn("Pri zavirani inpustreamu s privatnim klicem doslo k chybe", e);
			 }
		}

	}
	
	@Override
	public boolean writePublicKey(PublicKey publicKey, OutputStream outputStream) {
		
		// Chunked encoding splits the output into 76-character lines that each end in CRLF, so the
		// footer written below starts on its own line.
		byte[] keyBytes = Base64.encodeBase64(publicKey.getEncoded(), true);
		
        try {
        	String lineSeparator = System.getProperty("line.separator");
        	outputStream.write(EncapsulationType.PUBLIC_KEY.getBeginEncapsulation().getBytes());
        	// Only the header is followed by the platform separator, and nothing is written after
        	// the footer.
        	outputStream.write(lineSeparator.getBytes());
        	outputStream.write(keyBytes);
        	outputStream.write(EncapsulationType.PUBLIC_KEY.getEndEncapsulation().getBytes());
        	outputStream.flush();
            return true;
        } catch (IOException e) {
            logger.error("Chyba pri ukladani verejneho klice do formatu PEM: " + e.getMessage());
            return false;
        } finally {
        	 if (outputStream != null) {
    	          try {
    	        	  outputStream.close();
    	          } catch (Exception e) {
    	        	  logger.warn("Chyba pri zavirani streamu u zapisu public key", e);
    	          }
    	      }
        }
		
	}
	
    private byte[] removeHeaderAndFooter(byte[] data, EncapsulationType type) throws InvalidInputFormatException {
        // The bytes are decoded with the platform default charset, and both markers must be
        // present; every occurrence of each is removed before trimming, so header, body and footer
        // leave just the body text.
        String strData = new String(data);
        if (strData.contains(type.getBeginEncapsulation()) && strData.contains(type.getEndEncapsulation())) {
            strData = strData.replace(type.getBeginEncapsulation(), "");
            strData = strData.replace(type.getEndEncapsulation(), "");
            return strData.trim().getBytes();
        } else {
            throw new InvalidInputFormatException("Neplatny format vstupnich dat.");
        }
    }

}
