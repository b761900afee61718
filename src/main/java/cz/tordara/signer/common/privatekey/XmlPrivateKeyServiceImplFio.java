/*
 * Stores an RSA private key as password-encrypted XML inside a second XML envelope. Writing
 * marshals the key to an XML fragment via RSAKeyPair and encrypts those bytes with AES-CBC. The
 * AES key is the HMAC-SHA256 of the salt, keyed by the password. Salt, ciphertext and a version
 * string are then marshalled as FioEncryptedPrivateKey. Reading reverses these steps: it
 * unmarshals the envelope, decrypts, and unmarshals the inner bytes back to a key, with both
 * directions sharing the constructor's JAXBContext and the crypt routine.
 */
package cz.tordara.signer.common.privatekey;

import cz.tordara.signer.common.privatekey.xml.RSAKeyPair;
import cz.tordara.signer.common.privatekey.xml.fio.FioEncryptedPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlPrivateKeyServiceImplFio extends AbstractPrivateKeyService {

    private Logger logger = LoggerFactory.getLogger(XmlPrivateKeyServiceImplFio.class);

    /**
     * Stays null if the constructor fails, and read and write then throw NullPointerException,
     * which they log and rethrow.
     */
    private JAXBContext jaxbContext;

    public XmlPrivateKeyServiceImplFio() {
        try {
            jaxbContext = JAXBContext.newInstance(RSAKeyPair.class, FioEncryptedPrivateKey.class);
        } catch (JAXBException e) {
            logger.error("Chyba pri vytvareni JaxbContextu " + e.getMessage());
        }
    }

    @Override
    public RSAPrivateCrtKey readPrivateKey(InputStream is, String passwd) throws Exception {
        try {
            Unmarshaller u = jaxbContext.createUnmarshaller();

            // The envelope is parsed with DTD and external entities disabled, and the cast fails
            // if the root element is another bound class such as RSAKeyPair.
            FioEncryptedPrivateKey fioEncryptedPrivateKey = (FioEncryptedPrivateKey) u.unmarshal(createSecureReader(is));
            byte[] salt = fioEncryptedPrivateKey.getSalt();
            byte[] decryptedPrivateKey = crypt(fioEncryptedPrivateKey.getEncryptedPrivateKey(),
                    Cipher.DECRYPT_MODE, passwd, salt);

            // The same unmarshaller also parses the decrypted inner document.
            RSAKeyPair rsaKeyPair = (RSAKeyPair) u.unmarshal(createSecureReader(new ByteArrayInputStream(decryptedPrivateKey)));
            return rsaKeyPair.getRSAPrivateCrtKey();
        } catch (Exception e) {
            logger.error("Nastala chyba pri cteni soukromeho klice: " + e.getMessage());
            // Errors are rethrown after logging, unlike the PEM service, which returns null.
            throw e;

        }
    }

    @Override
    public boolean writePrivateKey(RSAPrivateCrtKey privateKey, String passwd, OutputStream outputStream) throws Exception {
        try {
            RSAKeyPair keyPair = new RSAKeyPair(privateKey);
            Marshaller marshaller = jaxbContext.createMarshaller();

            // The inner XML is unindented and has no XML declaration, which keeps the encrypted
            // payload small.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            marshaller.marshal(keyPair, byteArrayOutputStream);
            byte[] xmlPrivateKey = byteArrayOutputStream.toByteArray();

            // Sixteen bytes because the salt is also the AES-CBC IV, which must be one 16-byte
            // block.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);

            byte[] encryptedXmlPrivateKey = crypt(xmlPrivateKey, Cipher.ENCRYPT_MODE, passwd, salt);

            FioEncryptedPrivateKey fioEncryptedPrivateKey = new FioEncryptedPrivateKey("1.0", salt,
                    encryptedXmlPrivateKey);

            // Switches the shared marshaller back to indented output with a declaration for the
            // outer document.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
            marshaller.marshal(fioEncryptedPrivateKey, outputStream);

            return true;
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    private byte[] crypt(byte[] source, int cypherMode, String password, byte[] salt) throws NoSuchAlgorithmException,
            InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        // One HMAC-SHA256 over the salt gives 32 bytes, so the AES key is 256-bit. Password bytes
        // use the platform default charset, so a non-ASCII password may not match across
        // platforms. An empty password makes SecretKeySpec throw IllegalArgumentException.
        Mac hmacFunction = Mac.getInstance("HmacSHA256");
        SecretKey hmacSecretKey = new SecretKeySpec(password.getBytes(), "HmacSHA256");
        hmacFunction.init(hmacSecretKey);
        hmacFunction.update(salt);

        byte[] keyBytes = hmacFunction.doFinal();
        SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
        // The salt is also the IV, so a salt that is not 16 bytes long makes cipher init throw.
        IvParameterSpec iv = new IvParameterSpec(salt);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(cypherMode, secretKey, iv);

        // When decrypting, a wrong password most often fails here with BadPaddingException, and
        // any output reaches the caller's XML parser.
        return cipher.doFinal(source);
    }

}
