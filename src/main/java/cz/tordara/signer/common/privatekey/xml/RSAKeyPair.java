/*
 * Maps an RSA CRT private key to and from the RSAKeyPair XML element, one element per component,
 * each stored as the big-endian byte array of its BigInteger and converted through
 * ByteArrayAdapter. The public constructor copies the components out of a key for marshalling; on
 * unmarshalling JAXB fills the fields through the private constructor, after which
 * getRSAPrivateCrtKey rebuilds a key through KeyFactory.
 */
package cz.tordara.signer.common.privatekey.xml;

import cz.tordara.signer.common.xml.adapters.ByteArrayAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "RSAKeyPair")
public class RSAKeyPair {

    private final Logger logger = LoggerFactory.getLogger(RSAKeyPair.class);

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "Modulus", required = true)
    private byte[] modulus;

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "Exponent", required = true)
    private byte[] publicExponent;

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "P", required = true)
    private byte[] primeP;

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "Q", required = true)
    private byte[] primeQ;

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "DP", required = true)
    private byte[] primeExponentP;

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "DQ", required = true)
    private byte[] primeExponentQ;

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "InverseQ", required = true)
    private byte[] crtCoefficient;

    @XmlJavaTypeAdapter(type = byte[].class, value = ByteArrayAdapter.class)
    @XmlElement(name = "D", required = true)
    private byte[] privateExponent;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling, and it may be
     * private.
     */
    private RSAKeyPair(){}

    public RSAKeyPair(RSAPrivateCrtKey rsaPrivateKey){
	// toByteArray gives the minimal two's-complement form, so a value with its top bit set gains a
	// leading zero byte: a 2048-bit modulus becomes 257 bytes, and new BigInteger reads it back as
	// the same positive number.
	modulus = rsaPrivateKey.getModulus().toByteArray();
	publicExponent = rsaPrivateKey.getPublicExponent().toByteArray();
	primeP = rsaPrivateKey.getPrimeP().toByteArray();
	primeQ = rsaPrivateKey.getPrimeQ().toByteArray();
	primeExponentP = rsaPrivateKey.getPrimeExponentP().toByteArray();
	primeExponentQ = rsaPrivateKey.getPrimeExponentQ().toByteArray();
	crtCoefficient = rsaPrivateKey.getCrtCoefficient().toByteArray();
	privateExponent = rsaPrivateKey.getPrivateExponent().toByteArray();
    }

    public RSAPrivateCrtKey getRSAPrivateCrtKey(){
	try{
	    // Any component left null, such as an element absent from the parsed XML, gives null
	    // instead of a key, which readPrivateKey passes on to its caller.
	    if (modulus == null
		|| publicExponent == null
		|| primeP == null
		|| primeQ == null
		|| primeExponentP == null
		|| primeExponentQ == null
		|| crtCoefficient == null
		|| privateExponent == null){
		return null;
	    }

	    BigInteger Bmodulus = new BigInteger(modulus);
	    BigInteger BpublicExponent = new BigInteger(publicExponent);
	    BigInteger BprimeP = new BigInteger(primeP);
	    BigInteger BprimeQ = new BigInteger(primeQ);
	    BigInteger BprimeExponentP = new BigInteger(primeExponentP);
	    BigInteger BprimeExponentQ = new BigInteger(primeExponentQ);
	    BigInteger BcrtCoefficient = new BigInteger(crtCoefficient);
	    BigInteger BprivateExponent = new BigInteger(privateExponent);

	    // The spec takes the private exponent third, before the primes, so the argument order
	    // differs from the field order.
	    RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = new RSAPrivateCrtKeySpec(Bmodulus, BpublicExponent, BprivateExponent,
		    BprimeP, BprimeQ, BprimeExponentP, BprimeExponentQ, BcrtCoefficient);
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    return (RSAPrivateCrtKey) keyFactory.generatePrivate(rsaPrivateCrtKeySpec);
	}
	catch (NoSuchAlgorithmException e){
	    logger.error("KeyFactory nezna algoritmus RSA: " + e.getMessage());
	    return null;
	}
	catch (InvalidKeySpecException e){
	    logger.error("Pouzita neplatna specifikace klice: " + e.getMessage());
	    return null;
	}
    }
}
