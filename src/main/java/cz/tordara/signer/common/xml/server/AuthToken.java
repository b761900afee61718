/*
 * Server reply mapped by JAXB to an AuthToken element carrying challenge bytes as a required
 * attribute.
 */
package cz.tordara.signer.common.xml.server;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML class holding authentication token.
 */
@XmlRootElement(name="AuthToken")
public class AuthToken implements ServerResponse {

    @XmlAttribute(required=true)
    private byte[] challenge;

    private AuthToken() {}
    
    /**
     * Stores the caller's array without copying it.
     */
    public AuthToken(final byte[] challenge) {
        this.challenge = challenge;
    }
    
    public byte[] getChallenge() {
        return challenge;
    }
    
}
