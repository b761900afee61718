package cz.tordara.signer.common.privatekey.xml.pkcs5;

import javax.xml.bind.annotation.XmlElement;

/**
 * Salt bytes go in the Specified element; without an adapter, JAXB writes byte[] as base64.
 */
public class Salt {


    @XmlElement(name = "Specified", namespace = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#")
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
