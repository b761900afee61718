/*
 * Server reply mapped by JAXB to an Error element with a required description attribute explaining
 * what went wrong.
 */
package cz.tordara.signer.common.xml.server;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML class holding an error description.
 */
@XmlRootElement(name="Error")
public class Error implements ServerResponse {

    @XmlAttribute(required=true)
    private String description;

    /**
     * Lets JAXB create an empty instance when unmarshalling.
     */
    private Error() {}
    
    public Error(final String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
}
