/*
 * JAXB-bound holder of one unqualified Algorithm attribute; the private constructor lets JAXB
 * create it when unmarshalling.
 */
package cz.tordara.signer.common.privatekey.xml.pkcs5;

import javax.xml.bind.annotation.XmlAttribute;

public class EncryptionScheme {

    @XmlAttribute(name = "Algorithm")
    private String algorithm;

    private EncryptionScheme() {
    }

    public EncryptionScheme(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
