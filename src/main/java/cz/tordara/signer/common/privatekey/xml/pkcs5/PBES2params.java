/*
 * JAXB-bound pair of a KeyDerivationFunc and an EncryptionScheme, nested under EncryptionMethod as
 * its PBES2-params element, with both children in the Namespaces.PKCS5 namespace.
 */
package cz.tordara.signer.common.privatekey.xml.pkcs5;

import cz.tordara.signer.common.privatekey.xml.Namespaces;

import javax.xml.bind.annotation.XmlElement;

public class PBES2params {


    /**
     * Documents that are read must spell the element KeyDerivateionFunc exactly as here; otherwise
     * JAXB skips the element and this field stays null.
     */
    @XmlElement(name = "KeyDerivateionFunc", namespace = Namespaces.PKCS5)
    private KeyDerivationFunc keyDerivationFunc;

    @XmlElement(name = "EncryptionScheme", namespace = Namespaces.PKCS5)
    private EncryptionScheme encryptionScheme;

    private PBES2params() {
    }

    public PBES2params(KeyDerivationFunc keyDerivationFunc, EncryptionScheme encryptionScheme) {
        this.keyDerivationFunc = keyDerivationFunc;
        this.encryptionScheme = encryptionScheme;
    }

    public KeyDerivationFunc getKeyDerivationFunc() {
        return keyDerivationFunc;
    }

    public EncryptionScheme getEncryptionScheme() {
        return encryptionScheme;
    }
}
