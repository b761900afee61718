/*
 * Reads RSA private keys stored as password-encrypted XML EncryptedKey documents and pairs each
 * one with its public key. isKeySupported parses the file with the JAXB context built in the
 * constructor, and accepts it only when every encryption parameter equals the constants below.
 * loadKey decrypts the key through XmlPrivateKeyServiceImplW3C and derives the public key from the
 * private one. The context and service live as long as the provider, while each call opens and
 * closes its own stream.
 */
package cz.tordara.signer.client.service.key.provider;

import cz.tordara.signer.client.service.communication.CommunicationUtils;
import cz.tordara.signer.common.privatekey.XmlPrivateKeyServiceImplW3C;
import cz.tordara.signer.common.privatekey.xml.RSAKeyPair;
import cz.tordara.signer.common.privatekey.xml.pkcs5.EncryptionScheme;
import cz.tordara.signer.common.privatekey.xml.pkcs5.KeyDerivationFunc;
import cz.tordara.signer.common.privatekey.xml.pkcs5.PBES2params;
import cz.tordara.signer.common.privatekey.xml.pkcs5.PRF;
import cz.tordara.signer.common.privatekey.xml.pkcs5.Parameters;
import cz.tordara.signer.common.privatekey.xml.pkcs5.Salt;
import cz.tordara.signer.common.privatekey.xml.xenc.CipherData;
import cz.tordara.signer.common.privatekey.xml.xenc.EncryptedKey;
import cz.tordara.signer.common.privatekey.xml.xenc.EncryptionMethod;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementace poskytovatele klicu pro nacitani klicu v origin W3C formatu.
 */
public class W3CKeyPairLoaderProvider implements KeyPairLoaderProvider {

	private XmlPrivateKeyServiceImplW3C privateKeyService;
	/**
	 * Stays null if context creation fails. isKeySupported then answers false for every file,
	 * because its call on the context throws inside the try.
	 */
	private JAXBContext jaxbContext;
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * PKCS5 iterationCount
	 */
	private final int ITERATION_COUNT = 4098;

	/**
	 * PKCS5 derivedKeyLengthInBytes
	 */
	private final int DERIVED_KEY_IN_BYTES = 32;

	/**
	 * PKCS5 keyLength
	 */
	private final int KEY_LENGTH = 256;

	/**
	 * PKCS5 prf algoritmus
	 */
	private final String PRF_ALGORITHM = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";

	/**
	 * PKCS5 key derrivaton function
	 */
	private final String KEY_DERIVATION_FUNCTION = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbkdf2";

	/**
	 * PKCS5 scheme algoritmus
	 */
	private final String ENCRYPTION_SCHEME = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

	/**
	 * PKCS5 encryption method attributa algoritmus
	 */
	private final String ENCRYPTION_METHOD = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbes2";

	/**
	 * PKCS5 parametru type attribut
	 */
	private final String PARAMETERS_TYPE = "pkcs-5:PBKDF2ParameterType";

	public W3CKeyPairLoaderProvider() {
		super();
		privateKeyService = new XmlPrivateKeyServiceImplW3C();
		try {
			// The classes listed cover the nested encryption elements of a key file. A
			// JAXBException is only logged; loadKey still works because it does not use the
			// context.
			this.jaxbContext = JAXBContext.newInstance(RSAKeyPair.class, EncryptionScheme.class,
					KeyDerivationFunc.class, Parameters.class, PBES2params.class, PRF.class, Salt.class,
					CipherData.class, EncryptedKey.class, EncryptionMethod.class);
		} catch (JAXBException e) {
			logger.error("XmlPrivateKeyReader - chyba pri vytvareni JaxbContextu " + e.getMessage());
		}
	}

	@Override
	public KeyPair loadKey(File fileToLoad, String password) throws Exception {
		logger.info("Nacitani soukromeho klice formatu W3C s umistenim " + (fileToLoad != null ? fileToLoad.getAbsolutePath() : "null"));
		// The stream is opened before the try, so a missing file throws FileNotFoundException at
		// once. After that, the finally block closes the stream whether readPrivateKey succeeds or
		// throws, and its errors propagate to the caller.
		FileInputStream fis = new FileInputStream(fileToLoad);
		try {
			RSAPrivateCrtKey privateKey = privateKeyService.readPrivateKey(fis, password);
			// The public key is computed by the service from the private key rather than read from
			// the file.
			PublicKey publicKey = privateKeyService.getRSAPublicKeyFromPrivateKey(privateKey);
			return new KeyPair(publicKey, privateKey);
		} finally {
			CommunicationUtils.closeQuietly(fis);
		}
	}

	@Override
	public boolean isKeySupported(File keyFile) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(keyFile);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// If the root element maps to another class, the cast fails; if the XML is malformed,
			// parsing fails. Both cases land in the catch and yield false.
			EncryptedKey encryptedKey = (EncryptedKey) unmarshaller.unmarshal(privateKeyService.createSecureReader(fis));
			if (checkEncryptionParameters(encryptedKey.getEncryptionMethod())) {
				logger.info("W3CKeyPairLoader se pouzije pro cteni klice " + keyFile.getAbsolutePath());
				return true;
			} else {
				logger.info("W3CKeyPairLoader nedokaze nacist klic " + keyFile.getAbsolutePath());
				return false;
			}
		} catch (Exception e) {
			// Any exception, including a null from a missing nested element in
			// checkEncryptionParameters, counts as an unsupported format, so detection never
			// throws to the caller.
			logger.info("W3CKeyPairLoader nedokaze nacist klic " + keyFile.getAbsolutePath());
			return false;
		} finally {
			CommunicationUtils.closeQuietly(fis);
		}
	}

	/**
	 * Kontrola formatu klice, zda umime klic zpracovat.
	 * 
	 * @param encryptionMethod
	 *            z privatniho klice
	 * @return true pokud umim cist klic v tomto formatu
	 */
	private boolean checkEncryptionParameters(EncryptionMethod encryptionMethod) {
		PBES2params pbes2Params = encryptionMethod.getPbes2Params();
		KeyDerivationFunc keyDerivationFunc = pbes2Params.getKeyDerivationFunc();
		EncryptionScheme encryptionScheme = pbes2Params.getEncryptionScheme();
		Parameters parameters = keyDerivationFunc.getParameters();
		PRF prf = parameters.getPrf();
		// Every value must match exactly. For example, an iteration count of 2048 or a different
		// PRF algorithm makes the key unsupported, and KeyPairLoaderImpl moves on to the next
		// provider.
		if (encryptionMethod.getAlgorithm().equals(ENCRYPTION_METHOD)
				&& keyDerivationFunc.getAlgorithm().equals(KEY_DERIVATION_FUNCTION)
				&& encryptionScheme.getAlgorithm().equals(ENCRYPTION_SCHEME)
				&& parameters.getType().equals(PARAMETERS_TYPE) && parameters.getIterationCount().intValue() == ITERATION_COUNT
				&& parameters.getKeyLength().intValue() == KEY_LENGTH
				&& prf.getAlgorithm().equals(PRF_ALGORITHM)) {
			return true;
		} else {
			return false;
		}
	}
}
