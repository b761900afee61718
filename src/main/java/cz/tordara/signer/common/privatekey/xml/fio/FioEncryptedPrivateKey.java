/*
 * JAXB-bound holder of a version string, a salt and an encrypted private key, written as a
 * FioEncryptedPrivateKey root element whose three child elements carry no namespace. Both byte
 * arrays go through ByteArrayAdapter on the way to and from XML. The constructor stores the values
 * as given, and the getters return the stored arrays themselves.
 */
package cz.tordara.signer.common.privatekey.xml.fio;

import cz.tordara.signer.common.xml.adapters.ByteArrayAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "FioEncryptedPrivateKey")
public class FioEncryptedPrivateKey {

    @XmlElement(name = "Version", defaultValue = "1.0", required = true)
    private String version;

    @XmlJavaTypeAdapter(value = ByteArrayAdapter.class, type = byte[].class)
    @XmlElement(name = "Salt", required = true)
    private byte[] salt;

    @XmlJavaTypeAdapter(value = ByteArrayAdapter.class, type = byte[].class)
    @XmlElement(name = "EncryptedPrivateKey", required = true)
    private byte[] encryptedPrivateKey;

    /**
     * JAXB needs a no-argument constructor to create the instance before it fills the fields
     * during unmarshalling.
     */
    private FioEncryptedPrivateKey() {
    }

    public FioEncryptedPrivateKey(String version, byte[] salt, byte[] encryptedPrivateKey) {
        this.version = version;
        this.salt = salt;
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    public String getVersion() {
        return version;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }
}
