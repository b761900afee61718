/*
 * Server reply mapped by JAXB to an AuthResult element whose required status attribute carries the
 * authentication outcome.
 */
package cz.tordara.signer.common.xml.server;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML class holding result of authentication.
 */
@XmlRootElement(name="AuthResult")
public class AuthResult implements ServerResponse {

    @XmlAttribute(required=true)
    private String status;

    /**
     * Lets JAXB create an empty instance when unmarshalling.
     */
    private AuthResult() {}
    
    public AuthResult(final String status) {
        this.status = status;
    }
    
    public String getStatus() {
        return status;
    }
    
}
