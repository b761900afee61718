/*
 * JAXB-bound key-derivation description that PBES2params refers to. It holds an Algorithm
 * attribute and a nested Parameters element in the Namespaces.PKCS5 namespace. The private
 * constructor exists so JAXB can create it when unmarshalling.
 */
package cz.tordara.signer.common.privatekey.xml.pkcs5;

import cz.tordara.signer.common.privatekey.xml.Namespaces;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class KeyDerivationFunc {

    @XmlElement(name = "Parameters", namespace = Namespaces.PKCS5)
    private Parameters parameters;

    @XmlAttribute(name = "Algorithm")
    private String algorithm;

    private KeyDerivationFunc() {
    }

    public KeyDerivationFunc(Parameters parameters, String algorithm) {
        this.parameters = parameters;
        this.algorithm = algorithm;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
