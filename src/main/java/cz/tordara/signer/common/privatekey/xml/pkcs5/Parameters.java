/*
 * JAXB-bound key-derivation settings nested in KeyDerivationFunc. They are a Salt element, an
 * iteration count, a key length and a PRF element, all in the Namespaces.PKCS5 namespace, plus a
 * type attribute in the Namespaces.XSI namespace. Nothing here derives a key; the values are only
 * carried between XML and Java.
 */
package cz.tordara.signer.common.privatekey.xml.pkcs5;

import cz.tordara.signer.common.privatekey.xml.Namespaces;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Parameters {

    @XmlAttribute(name = "type", namespace = Namespaces.XSI)
    private String type;

    @XmlElement(name = "Salt", namespace = Namespaces.PKCS5)
    private Salt salt;

    /**
     * Boxed Integer, so an absent element leaves null rather than 0, and callers must check before
     * unboxing.
     */
    @XmlElement(name = "IterationCount", namespace = Namespaces.PKCS5)
    private Integer iterationCount;

    @XmlElement(name = "KeyLength", namespace = Namespaces.PKCS5)
    private Integer keyLength;

    @XmlElement(name = "PRF", namespace = Namespaces.PKCS5)
    private PRF prf;

    private Parameters() {
    }

    public Parameters(Salt salt, Integer iterationCount, Integer keyLength, PRF prf, String type) {
        this.salt = salt;
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.prf = prf;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public PRF getPrf() {
        return prf;
    }

    public Integer getKeyLength() {
        return keyLength;
    }

    public Integer getIterationCount() {
        return iterationCount;
    }

    public Salt getSalt() {
        return salt;
    }
}
