/*
 * First client message, carrying a user name, protocol version, public key fingerprint, proxy type
 * and proxy value as five string attributes of a Hello XML element, all marked required.
 */
package cz.tordara.signer.common.xml.client;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Prvni zprava klienta.
 */
@XmlRootElement(name = "Hello")
public class Hello implements ClientRequest {

	@XmlAttribute(required=true)
	private String username;
	
	@XmlAttribute(required=true)
	private String protocolVersion;
	
	@XmlAttribute(required=true)
	private String publicKeyFingerprint;
	
	/**
	 * The proxy type and value are stored as two independent strings, and nothing here checks that
	 * they belong together.
	 */
	@XmlAttribute(required=true)
	private String proxyType;
	
	@XmlAttribute(required=true)
	private String proxyValue;
	
	/**
	 * This no-argument constructor exists for JAXB unmarshalling; application code uses the
	 * five-argument constructor, which sets every field.
	 */
	@SuppressWarnings("unused")
	private Hello(){}

	public Hello(String username, String protocolVersion,
			String publicKeyFingerprint, String proxyType, String proxyValue) {
		super();
		this.username = username;
		this.protocolVersion = protocolVersion;
		this.publicKeyFingerprint = publicKeyFingerprint;
		this.proxyType = proxyType;
		this.proxyValue = proxyValue;
	}

	public String getUsername() {
		return username;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getPublicKeyFingerprint() {
		return publicKeyFingerprint;
	}

	public String getProxyType() {
		return proxyType;
	}

	public String getProxyValue() {
		return proxyValue;
	}
	
}
