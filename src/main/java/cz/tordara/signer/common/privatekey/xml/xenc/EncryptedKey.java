/*
 * JAXB root element EncryptedKey in the Namespaces.XENC namespace, tying an EncryptionMethod to
 * the CipherData that holds the encrypted bytes. Marshalling it writes the whole nested tree:
 * EncryptionMethod, PBES2params, KeyDerivationFunc, Parameters, Salt, PRF and EncryptionScheme.
 */
package cz.tordara.signer.common.privatekey.xml.xenc;

import cz.tordara.signer.common.privatekey.xml.Namespaces;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;



@XmlRootElement(name = "EncryptedKey", namespace = Namespaces.XENC)
public class EncryptedKey {



    @XmlElement(name = "EncryptionMethod", namespace = Namespaces.XENC)
    private EncryptionMethod encryptionMethod;

    @XmlElement(name = "CipherData", namespace = Namespaces.XENC)
    private CipherData cipherData;

    private EncryptedKey() {
    }

    public EncryptedKey(EncryptionMethod encryptionMethod, CipherData cipherData) {
        this.encryptionMethod = encryptionMethod;
        this.cipherData = cipherData;
    }

    public CipherData getCipherData() {
        return cipherData;
    }

    public EncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    };
}
