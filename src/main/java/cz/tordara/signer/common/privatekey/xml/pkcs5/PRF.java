/*
 * JAXB-bound holder of one Algorithm attribute, nested as the PRF element inside Parameters.
 */
package cz.tordara.signer.common.privatekey.xml.pkcs5;

import javax.xml.bind.annotation.XmlAttribute;

public class PRF {

    @XmlAttribute(name = "Algorithm")
    private String algorithm;

    private PRF() {
    }

    public PRF(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
