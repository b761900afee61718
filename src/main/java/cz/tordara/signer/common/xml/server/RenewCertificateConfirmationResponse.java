/*
 * Server reply mapped to a RenewCertificateConfirmationResponse element with required cert and
 * status attributes, both plain strings.
 */
package cz.tordara.signer.common.xml.server;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="RenewCertificateConfirmationResponse")
public class RenewCertificateConfirmationResponse implements ServerResponse {

    /**
     * Unlike the byte array in RenewCertificateResponse, the certificate here is a string written
     * as given, with no adapter.
     */
    @XmlAttribute(required = true)
    public String cert;

    @XmlAttribute(required = true)
    public String status;


    private RenewCertificateConfirmationResponse() {}

    public RenewCertificateConfirmationResponse(final String cert, final String status) {
        this.cert = cert;
        this.status = status;
    }

    public String getCert(){
        return cert;
    }

    public String getStatus() {
        return status;
    }

}
