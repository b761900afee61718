/*
 * Client request to list orders, whose only content is an optional maxItems attribute on an
 * OrderListRequest element.
 */
package cz.tordara.signer.common.xml.client;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Zprava, kterou uzivatel zada pozadavek na vypis orderu.
 */
@XmlRootElement(name = "OrderListRequest")
public class OrderListRequest implements ClientRequest {

	/**
	 * The attribute is optional: when it is absent the field is left null, and a null value writes
	 * no attribute.
	 */
	@XmlAttribute(name="maxItems")
	private Integer maxItems;
	
	@SuppressWarnings("unused")
	private OrderListRequest(){}

	public OrderListRequest(Integer maxItems) {
		this.maxItems = maxItems;
	}

	public Integer getMaxItems() {
		return maxItems;
	}
	
}
