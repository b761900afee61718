/*
 * JAXB-bound holder of the encrypted bytes in a CipherValue element in the Namespaces.XENC
 * namespace; with no adapter, JAXB writes the array as base64 text.
 */
package cz.tordara.signer.common.privatekey.xml.xenc;

import cz.tordara.signer.common.privatekey.xml.Namespaces;

import javax.xml.bind.annotation.XmlElement;

public class CipherData {

    @XmlElement(name = "CipherValue", namespace = Namespaces.XENC, required = true)
    private byte[] cipherValue;

    private CipherData() {
    }

    public CipherData(byte[] cipherValue) {
        this.cipherValue = cipherValue;
    }

    public byte[] getCipherValue() {
        return cipherValue;
    }
}
