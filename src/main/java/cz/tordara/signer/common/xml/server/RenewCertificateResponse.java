/*
 * Server reply to a certificate renewal carrying the certificate bytes, a status and optionally a
 * message to sign. Both byte arrays pass through ByteArrayAdapter when converted to and from
 * attribute text.
 */
package cz.tordara.signer.common.xml.server;

import cz.tordara.signer.common.xml.adapters.ByteArrayAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name="RenewCertificateResponse")
public class RenewCertificateResponse implements ServerResponse {

    @XmlJavaTypeAdapter(ByteArrayAdapter.class)
    @XmlAttribute(required=true)
    public byte[] cert;

    @XmlAttribute(required=true)
    public String status;

    /**
     * Optional, so when it stays null the attribute is left out of the marshalled element.
     */
    @XmlAttribute(required=false)
    @XmlJavaTypeAdapter(ByteArrayAdapter.class)
    public byte[] uploadKeyMessageToSign;

    private RenewCertificateResponse() {}

    public RenewCertificateResponse(final byte[] cert, 
            final String status, final byte[] uploadKeyMessageToSign) 
    {
        this.cert = cert;
        this.status = status;
        this.uploadKeyMessageToSign = uploadKeyMessageToSign;
    }

    /**
     * Leaves uploadKeyMessageToSign null, producing a reply without that attribute.
     */
    public RenewCertificateResponse(final byte[] cert, final String status) {
        this.cert = cert;
        this.status = status;
    }

    public byte[] getCert(){
        return cert;
    }

    public String getStatus() {
        return status;
    }

    public byte[] getUploadKeyMessageToSign(){
        return uploadKeyMessageToSign;
    }
}
