/*
 * Client message confirming a certificate renewal, bound as two required attributes of a
 * RenewCertificateConfirmationRequest element. It sends signed message bytes, which
 * ByteArrayAdapter carries as Base64 text, and a certificate fingerprint.
 */
package cz.tordara.signer.common.xml.client;

import cz.tordara.signer.common.xml.adapters.ByteArrayAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Zprava klienta posilajici obnoveny certifikat
 * 
 */
@XmlRootElement(name = "RenewCertificateConfirmationRequest")
public class RenewCertificateConfirmationRequest implements ClientRequest {

	@XmlJavaTypeAdapter(ByteArrayAdapter.class)
	@XmlAttribute(required = true)
	private byte[] signedUploadKeyMessage;

	@XmlAttribute(required = true)
	private String certFingerprint;

	/**
	 * JAXB creates the object through this empty constructor and then fills both fields from the
	 * XML attributes.
	 */
	private RenewCertificateConfirmationRequest() {
	}

	public RenewCertificateConfirmationRequest(byte[] signedUploadKeyMessage,
			String certFingerprint) {
		// The array is kept as passed, so later changes made by the caller show through the
		// getter.
		this.signedUploadKeyMessage = signedUploadKeyMessage;
		this.certFingerprint = certFingerprint;
	}

	/**
	 * @return podepsana zprava s nahranym klicem
	 */
	public byte[] getSignedUploadKeyMessage() {
		return this.signedUploadKeyMessage;
	}

	/**
	 * @return fingerprint certifikatu
	 */
	public String getCertFingerprint() {
		return this.certFingerprint;
	}
}
