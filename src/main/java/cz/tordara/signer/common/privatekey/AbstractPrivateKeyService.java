/*
 * Base class for the private-key services. It derives an RSA public key from a CRT private key's
 * modulus and public exponent. It also builds StAX readers with DTD and external-entity processing
 * switched off, which subclasses use to parse XML.
 */
package cz.tordara.signer.common.privatekey;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPrivateKeyService implements PrivateKeyService {

	private static final Logger logger = LoggerFactory.getLogger(AbstractPrivateKeyService.class);

	@Override
	public RSAPublicKey getRSAPublicKeyFromPrivateKey(RSAPrivateCrtKey privateKey) {
		try {
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(privateKey.getModulus(),
					privateKey.getPublicExponent());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return (RSAPublicKey) kf.generatePublic(rsaPublicKeySpec);
		} catch (Exception e) {
			// Any failure, including a null private key that throws on getModulus, is logged here
			// and ends in a null return instead of an exception.
			logger.error("Nastala vyjimka pri ziskavani verejneho RSA klice ze soukromeho: " + e.getMessage());
		}
		return null;
	}

	/* XML reader without DTD and external entity support */
	public XMLStreamReader createSecureReader(InputStream is) throws XMLStreamException {
		// Both properties are set before the reader is created, so they apply to the stream being
		// parsed.
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		return xmlInputFactory.createXMLStreamReader(is);
	}
}
