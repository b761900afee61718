/*
 * Client login message bound as attributes of an AuthSignature XML element, carrying a signature,
 * a certificate fingerprint and a new-key flag. ByteArrayAdapter turns the signature bytes into
 * Base64 text on the way out and back into bytes on the way in.
 */
package cz.tordara.signer.common.xml.client;

import cz.tordara.signer.common.xml.adapters.ByteArrayAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Request na prihlaseni klienta.
 */
@XmlRootElement(name = "AuthSignature")
public class AuthSignature implements ClientRequest {
	
	@XmlJavaTypeAdapter(ByteArrayAdapter.class)
	@XmlAttribute(required=true)
	private byte[] sign;
	
	@XmlAttribute(required=true)
	private String certFingerprint;
	
	@XmlAttribute(required=true)
	private boolean newKey;
	
	/**
	 * JAXB uses this constructor when it builds the object from XML, and it sets no fields itself.
	 */
	@SuppressWarnings("unused")
	private AuthSignature() {}

	public AuthSignature(byte[] sign, String certFingerprint, boolean newKey) {
		this.sign = sign;
		this.certFingerprint = certFingerprint;
		this.newKey = newKey;
	}

	public byte[] getSign() {
		return sign;
	}

	public String getCertFingerprint() {
		return certFingerprint;
	}

	public boolean isNewKey() {
		return newKey;
	}
	
}
