/*
 * Stores an RSA CRT private key as a password-encrypted XML document and reads it back. Writing
 * marshals the key's components to an XML fragment, derives a 256-bit AES key from the password
 * with PBKDF2 over a fresh random salt, encrypts the fragment in CBC mode and wraps salt,
 * parameters and ciphertext in an EncryptedKey element. Reading reverses this: it unmarshals the
 * EncryptedKey, rejects it unless its algorithms and numbers equal the constants here, re-derives
 * the key from the stored salt and decrypts the inner XML. One JAXBContext built in the
 * constructor serves all marshalling and unmarshalling.
 */
package cz.tordara.signer.common.privatekey;

import cz.tordara.signer.common.crypto.PBKDF2;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlPrivateKeyServiceImplW3C extends AbstractPrivateKeyService {

    // konstanty

    private final int LENGTH_OF_SALT = 16;
    /**
     * Reading never takes the PRF, iteration count or key length from the file, it only compares
     * them with these constants, so changing one here makes files written before unreadable.
     */
    private final PBKDF2.HMacType HASH_METHOD = PBKDF2.HMacType.HMAC_SHA256;
    private final int ITERATION_COUNT = 4098;
    /**
     * DERIVED_KEY_IN_BYTES and KEY_LENGTH describe one AES-256 key, 32 bytes times 8 = 256 bits;
     * the first feeds PBKDF2, the second is written to and checked in the XML, so they must change
     * together.
     */
    private final int DERIVED_KEY_IN_BYTES = 32;
    private final int KEY_LENGTH = 256; //derived key in bits
    /**
     * PKCS5 padding always adds at least one byte and rounds up to the 16-byte AES block: a
     * 1000-byte fragment encrypts to 1008 bytes, a 1008-byte one to 1024.
     */
    private final String CIPHER_METHOD = "AES/CBC/PKCS5PADDING";
    private final String SECRET_KEY_TYPE = "AES";

    /**
     * These URIs are written into the XML on save and must match verbatim in
     * checkEncryptionParameters on load.
     */
    private final String PRF_ALGORITHM = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";
    private final String KEY_DERIVATION_FUNCTION = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbkdf2";
    private final String ENCRYPTION_SCHEME = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
    private final String ENCRYPTION_METHOD = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbes2";
    private final String PARAMETERS_TYPE = "pkcs-5:PBKDF2ParameterType";

    private Logger logger = LoggerFactory.getLogger(XmlPrivateKeyServiceImplW3C.class);
    private JAXBContext jaxbContext;

    public XmlPrivateKeyServiceImplW3C(){
        try{
            // Registers every class that can occur in either document, so this one context can
            // handle both the outer EncryptedKey and the inner RSAKeyPair.
            jaxbContext = JAXBContext.newInstance(RSAKeyPair.class, EncryptionScheme.class, KeyDerivationFunc.class,
		    Parameters.class, PBES2params.class, PRF.class, Salt.class, CipherData.class,
		    EncryptedKey.class, EncryptionMethod.class);
        }
        catch (JAXBException e){
            logger.error("XmlPrivateKeyReader - chyba pri vytvareni JaxbContextu " + e.getMessage());
        }
    }

    @Override
    public RSAPrivateCrtKey readPrivateKey(InputStream is, String password) throws Exception {
	try{
	    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
	    //extract key from XML stream
	    EncryptedKey encryptedKey = (EncryptedKey) unmarshaller.unmarshal(createSecureReader(is));
	    //check encryption parameters
	    boolean rightEncryptionParameters = checkEncryptionParameters(encryptedKey.getEncryptionMethod());
	    // Parameters that differ from the constants yield null rather than an exception, so
	    // callers must check the result.
	    if(!rightEncryptionParameters){
		return null;
	    }
	    //decrypt key bytes
	    byte[] rsaKeyPairBytes = decryptKey(encryptedKey, password);
	    //decrypted key bytes are also coded in XML
	    RSAKeyPair rsaKeyPair = (RSAKeyPair) unmarshaller.unmarshal(createSecureReader(new ByteArrayInputStream(rsaKeyPairBytes)));
	    // Can also be null when a component is missing or KeyFactory rejects it; a wrong password
	    // usually surfaces earlier as an exception from decryption or from parsing the garbled
	    // XML.
	    return rsaKeyPair.getRSAPrivateCrtKey();
	}
	catch (Exception e){
	    logger.error("Nastala chyba pri cteni soukromeho klice: " + e.getMessage());
	    // Rethrowing after logging keeps the original exception type for the caller.
	    throw e;
	}
    }

    @Override
    public boolean writePrivateKey(RSAPrivateCrtKey privateKey, String password, OutputStream outputStream) throws Exception {
	try{
	    // convert private key to XML format and encrypt it
	    EncryptedPrivateKey encryptedPrivateKey = createEncryptedPrivateKey(privateKey, password);
	    // create key object that will be output to private key file
	    // salt for PBKDF2
	    Salt salt = new Salt(encryptedPrivateKey.getSalt());
	    // The PBES2 description is built from the inside out: PRF and salt into PBKDF2 parameters,
	    // those into the key-derivation function, that plus the AES scheme into PBES2params, then
	    // the outer EncryptionMethod next to the ciphertext.
	    PRF prf = new PRF(PRF_ALGORITHM);
	    Parameters parameters = new Parameters(salt, ITERATION_COUNT, KEY_LENGTH, prf, PARAMETERS_TYPE);
	    KeyDerivationFunc keyDerivationFunc = new KeyDerivationFunc(parameters, KEY_DERIVATION_FUNCTION);
	    EncryptionScheme encryptionScheme = new EncryptionScheme(ENCRYPTION_SCHEME);
	    PBES2params pbes2Params = new PBES2params(keyDerivationFunc, encryptionScheme);
	    EncryptionMethod encryptionMethod = new EncryptionMethod(pbes2Params, ENCRYPTION_METHOD);
	    CipherData cipherData = new CipherData(encryptedPrivateKey.getEncryptedKey());
	    EncryptedKey encryptedKey = new EncryptedKey(encryptionMethod, cipherData);
	    // create marshaller
	    Marshaller marshaller = jaxbContext.createMarshaller();
	    // The outer file is indented and, with JAXB_FRAGMENT false, starts with an XML
	    // declaration, unlike the compact inner fragment.
	    marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true);
	    marshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
	    // create stream object to be output to
	    ByteArrayOutputStream privateKeyXmlOutputStream = new ByteArrayOutputStream();
	    // Marshalling into a buffer first keeps a failed marshal from writing partial output; the
	    // stream is flushed but left open for the caller.
	    marshaller.marshal(encryptedKey, privateKeyXmlOutputStream);
	    outputStream.write(privateKeyXmlOutputStream.toByteArray());
	    outputStream.flush();

	    return true;
	}
	catch (Exception e){
	    logger.error("Nastala chyba pri ukladani soukromeho klice: " + e.getMessage());
	    throw e;
	}
    }

    /**
     * True only when all seven values match exactly; the salt is not compared because it differs
     * per file.
     */
    private boolean checkEncryptionParameters(EncryptionMethod encryptionMethod){

	PBES2params pbes2Params = encryptionMethod.getPbes2Params();
	KeyDerivationFunc keyDerivationFunc = pbes2Params.getKeyDerivationFunc();
	EncryptionScheme encryptionScheme = pbes2Params.getEncryptionScheme();
	Parameters parameters = keyDerivationFunc.getParameters();
	PRF prf = parameters.getPrf();

	// check all parameters
	if (!encryptionMethod.getAlgorithm().equals(ENCRYPTION_METHOD)
	    || !keyDerivationFunc.getAlgorithm().equals(KEY_DERIVATION_FUNCTION)
	    || !encryptionScheme.getAlgorithm().equals(ENCRYPTION_SCHEME)
	    || !parameters.getType().equals(PARAMETERS_TYPE)
	    || parameters.getIterationCount().intValue() != ITERATION_COUNT
	    || parameters.getKeyLength().intValue() != KEY_LENGTH
	    || !prf.getAlgorithm().equals(PRF_ALGORITHM)){
		return false;
	    }
	return true;
    }

    /**
     * Recomputes the AES key from the password and stored salt with the same settings as
     * encryptKey and uses that salt as the IV, so it must be 16 bytes or cipher.init throws.
     */
    private byte[] decryptKey(EncryptedKey encryptedKey, String password) throws Exception{
	// extract key-derivation parameters
	byte[] salt = encryptedKey.getEncryptionMethod().getPbes2Params().getKeyDerivationFunc()
	    .getParameters().getSalt().getSpecified();
	// compute the key
	byte[] keyBytes = PBKDF2.derivedKey(password.getBytes(), salt, ITERATION_COUNT, DERIVED_KEY_IN_BYTES, HASH_METHOD);
	// create secret key object from bytes calculated from PBKDF2 algorithm
	SecretKey secretKey = new SecretKeySpec(keyBytes, SECRET_KEY_TYPE);

	IvParameterSpec ivParameterSpec = new IvParameterSpec(salt);
	Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
	// contrary to encryption - the action of cipher is set to decryption
	cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
	return  cipher.doFinal(encryptedKey.getCipherData().getCipherValue());
    }

    /**
     * Marshals the eight CRT components as a bare RSAKeyPair fragment, without declaration or
     * indentation, and encrypts those bytes.
     */
    private EncryptedPrivateKey createEncryptedPrivateKey(RSAPrivateCrtKey privateKey, String password)throws Exception{
	// convert privateKey into JAXBObject RSAKeyPair
	RSAKeyPair rsaPrivateKeyXml  = new RSAKeyPair(privateKey);
	// convert to byte array (XML document)
	Marshaller marshaller = jaxbContext.createMarshaller();
	marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, false);
	marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
	ByteArrayOutputStream privateXMLOutputStream = new ByteArrayOutputStream();
	marshaller.marshal(rsaPrivateKeyXml, privateXMLOutputStream);
	// get bytes of XML document to be encrypted
	return encryptKey(privateXMLOutputStream.toByteArray(), password);
    }

    private EncryptedPrivateKey encryptKey(byte[] source, String password) throws Exception{
	// salt for PBKDF2
	byte[] salt = new byte[LENGTH_OF_SALT];
	// create secure random object
	SecureRandom secureRandom = new SecureRandom();
	// A new salt per call means saving the same key with the same password twice gives different
	// salts and ciphertexts.
	secureRandom.nextBytes(salt);
	byte[] keyBytes = PBKDF2.derivedKey(password.getBytes(), salt, ITERATION_COUNT, DERIVED_KEY_IN_BYTES, HASH_METHOD);
	SecretKey secretKey = new SecretKeySpec(keyBytes, SECRET_KEY_TYPE);
	// salt se pouziva zaroven jako inicializacni vektor
	IvParameterSpec ivParameterSpec = new IvParameterSpec(salt);
	Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
	cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
	// bytes of encrypted key
	byte[] encryptedKey = cipher.doFinal(source);
	// The salt goes back with the ciphertext because decryptKey cannot rebuild the AES key without
	// it.
	return  new EncryptedPrivateKey(salt, encryptedKey);
    }

    /**
     * Carries encryptKey's result until writePrivateKey puts the salt into the PBKDF2 parameters
     * and the ciphertext into CipherData.
     */
    private class EncryptedPrivateKey{
	private byte[] salt;
	private byte[] encryptedKey;

	public EncryptedPrivateKey(byte[] salt, byte[] encryptedKey){
	    this.salt = salt;
	    this.encryptedKey = encryptedKey;
	}

	public byte[] getSalt(){
	    return salt;
	}
	public byte[] getEncryptedKey(){
	    return encryptedKey;
	}
    }
}
