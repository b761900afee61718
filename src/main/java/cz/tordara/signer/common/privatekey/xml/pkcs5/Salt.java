/*
 * JAXB-bound wrapper whose Specified element carries the salt bytes; with no adapter, JAXB writes
 * the byte array as base64 text.
 */
package cz.tordara.signer.common.privatekey.xml.pkcs5;

import cz.tordara.signer.common.privatekey.xml.Namespaces;

import javax.xml.bind.annotation.XmlElement;

public class Salt {


    @XmlElement(name = "Specified", namespace = Namespaces.PKCS5)
    private byte[] specified;

    private Salt() {
    }

    public Salt(byte[] specified) {
        this.specified = specified;
    }

    public byte[] getSpecified() {
        return specified;
    }
}
