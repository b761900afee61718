/*
 * Server greeting mapped to a Hello element whose version attribute names the protocol version.
 */
package cz.tordara.signer.common.xml.server;

import cz.tordara.signer.common.constant.ProtocolVersion;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML class holding version of the protocol.
 */
@XmlRootElement(name="Hello")
public class Hello implements ServerResponse {

    /**
     * Defaults to the 1.0 constant, so new Hello() announces that version unless unmarshalling
     * overwrites it.
     */
    @XmlAttribute(required=true)
    private String version = ProtocolVersion.VERSION_1_0.toString();

    public Hello() {}
    
    public Hello(String version) {
        this.version = version;
    }
    
    public String getVersion() {
        return version;
    }
    
}
