package cz.tordara.signer.client.service.communication;

/**
 * Vyjimka komunikacni sluzby; popis je text zobrazovany uzivateli.
 */
public class CommunicationServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String description;

	public CommunicationServiceException(String description) {
		super(description);
		// The description is kept separately and equals the message; it is the text shown to the
		// user.
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
