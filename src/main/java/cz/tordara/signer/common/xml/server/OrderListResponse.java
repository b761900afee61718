/*
 * Server reply holding either one Order or a Batch of Orders plus an available count. A single
 * field stores whichever the chosen constructor received, and the typed getters test its runtime
 * type, so at most one of them returns non-null.
 */
package cz.tordara.signer.common.xml.server;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name="OrderListResponse")
public class OrderListResponse implements ServerResponse {
    
    /**
     * JAXB writes this as an Order or a Batch element according to the object's runtime class, and
     * on reading picks the class from the element name.
     */
    @XmlElements({
        @XmlElement(name="Order",   type=OrderListResponse.Order.class),
        @XmlElement(name="Batch",   type=OrderListResponse.Batch.class)
    })
    private Object orderOrBatch;

    /**
     * Stays 0 when built by the no-argument constructor and no attribute is read.
     */
    @XmlAttribute(required=true)
    private Integer availableCount = 0;

    public OrderListResponse()  {	}

    public OrderListResponse(OrderListResponse.Order orderInfo, Integer availableCount) {
        this.orderOrBatch = orderInfo;
        this.availableCount = availableCount;
    }


    public OrderListResponse(OrderListResponse.Batch batchInfo, Integer availableCount) {
        this.orderOrBatch = batchInfo;
        this.availableCount = availableCount;
    }

    public OrderListResponse.Order getOrder() {
        if (orderOrBatch instanceof OrderListResponse.Order) return (OrderListResponse.Order)orderOrBatch;

        return null;
    }

    public OrderListResponse.Batch getBatch() {
        if (orderOrBatch instanceof OrderListResponse.Batch) return (OrderListResponse.Batch)orderOrBatch;

        return null;
    }

    public Integer getAvailableCount() { return availableCount; }
    
    public static class Order {        
        @XmlAttribute(required=true)
        private Long id;

        /**
         * The order text becomes the element's content, next to the id attribute.
         */
        @XmlValue
        private String value;

        private Order() {	}

        public Order(Long id, String value) {
            this.id = id;
            this.value = value;
        }

        public Long getId() { return id; }
        public String getValue() { return value; }

    }
    
    public static class Batch {
        
        /**
         * Each order is written as its own Order child of Batch, with no wrapper element around
         * the list.
         */
        @XmlElement(name="Order", required=true)
        private Collection<OrderListResponse.Order> orders;	

        private Batch() {	}

        public Batch(Collection<OrderListResponse.Order> orders) {
            this.orders = orders;
        }

        public Collection<OrderListResponse.Order> getOrders() { return orders; }
    }
}
