/*
 * Builds the PEM armour lines for three key kinds by wrapping a label in dashes; for example,
 * PUBLIC_KEY gives "-----BEGIN PUBLIC KEY-----" and "-----END PUBLIC KEY-----".
 */
package cz.tordara.signer.common.publickey;

/**
 * Enumerace pro serializacni/hlavickovy retezec PEM formatu.
 */
public enum EncapsulationType {

	ENCRYPTED_PRIVATE_KEY("ENCRYPTED PRIVATE KEY"),
	PRIVATE_KEY("PRIVATE KEY"),
	PUBLIC_KEY("PUBLIC KEY");
	
	/**
	 * This is the label text placed between the dashes, set once by the constructor.
	 */
	private String textRepresentation;
	
	private EncapsulationType(String type) {
		this.textRepresentation = type;
	}
	
	public String getBeginEncapsulation() {
		return "-----BEGIN " + this.textRepresentation + "-----";
	}
	
	public String getEndEncapsulation() {
		return "-----END " + this.textRepresentation + "-----";
	}
	
}
