/*
 * Client request to renew a certificate, carrying certificate bytes, a signature and a certificate
 * fingerprint as required attributes of a RenewCertificateRequest element. ByteArrayAdapter
 * encodes both byte arrays as Base64.
 */
package cz.tordara.signer.common.xml.client;

import cz.tordara.signer.common.xml.adapters.ByteArrayAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Zprava klienta posilajici podepisovaci zadost o obnoveni certifikatu
 * 
 */
@XmlRootElement(name = "RenewCertificateRequest")
public class RenewCertificateRequest implements ClientRequest {
	@XmlJavaTypeAdapter(ByteArrayAdapter.class)
	@XmlAttribute(required = true)
	private byte[] cert;

	@XmlJavaTypeAdapter(ByteArrayAdapter.class)
	@XmlAttribute(required = true)
	private byte[] sign;

	@XmlAttribute(required = true)
	private String certFingerprint;

	/**
	 * JAXB needs this no-argument constructor to unmarshal, and it leaves all three fields null
	 * until the attributes are read.
	 */
	private RenewCertificateRequest() {
	}

	public RenewCertificateRequest(byte[] cert, byte[] sign,
			String certFingerprint) {
		super();
		this.cert = cert;
		this.sign = sign;
		this.certFingerprint = certFingerprint;
	}

	public byte[] getCert() {
		return this.cert;
	}

	public byte[] getSign() {
		return this.sign;
	}

	public String getCertFingerprint() {
		return this.certFingerprint;
	}
}
