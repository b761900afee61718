/*
 * Client message that acts on an order by id with an action string, bound as attributes of an
 * OrderSignRequest element. It can also carry a Base64-encoded signature and a certificate
 * fingerprint.
 */
package cz.tordara.signer.common.xml.client;

import cz.tordara.signer.common.xml.adapters.ByteArrayAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Zprava klienta podepisujici odsouhlasene ordery.
 */
@XmlRootElement(name = "OrderSignRequest")
public class OrderSignRequest implements ClientRequest {
	
	@XmlAttribute(required=true)
	private Long id;
	
	@XmlAttribute(required=true)
	private String action;
	
	/**
	 * This attribute is optional; for a null array ByteArrayAdapter returns null, so marshalling
	 * leaves the attribute out.
	 */
	@XmlJavaTypeAdapter(ByteArrayAdapter.class)
	@XmlAttribute
	private byte[] sign;
	
	@XmlAttribute
	private String certFingerprint;
	
	@SuppressWarnings("unused")
	private OrderSignRequest(){}

	public OrderSignRequest(Long id, String action, byte[] sign,
			String certFingerprint) {
		this.id = id;
		this.action = action;
		this.sign = sign;
		this.certFingerprint = certFingerprint;
	}

	public Long getId() {
		return id;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSign() {
		return sign;
	}

	public String getCertFingerprint() {
		return certFingerprint;
	}
	
}
