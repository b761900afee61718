package cz.tordara.signer.common.xml.server;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML class holding the result of signing or discarding one order.
 */
@XmlRootElement(name="OrderSignResponse")
public class OrderSignResponse implements ServerResponse {

    @XmlAttribute(required=true)
    private String status;

    /**
     * Used only by JAXB when unmarshalling.
     */
    private OrderSignResponse() {}

    public OrderSignResponse(final String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

}
