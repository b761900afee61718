/*
 * JAXB-bound description inside EncryptedKey: a required Algorithm attribute and a nested
 * PBES2-params element in the Namespaces.PKCS5 namespace.
 */
package cz.tordara.signer.common.privatekey.xml.xenc;

import cz.tordara.signer.common.privatekey.xml.Namespaces;
import cz.tordara.signer.common.privatekey.xml.pkcs5.PBES2params;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty type name makes JAXB treat this as an anonymous type, so a generated schema defines it
 * inline in its element.
 */
@XmlType(name = "")
public class EncryptionMethod {

    @XmlElement(name = "PBES2-params", namespace = Namespaces.PKCS5)
    private PBES2params pbes2Params;

    @XmlAttribute(name = "Algorithm", required = true)
    private String algorithm;

    private EncryptionMethod() {
    }

    public EncryptionMethod(PBES2params pbes2params, String algorithm) {
        pbes2Params = pbes2params;
        this.algorithm = algorithm;
    }

    public PBES2params getPbes2Params() {
        return pbes2Params;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
