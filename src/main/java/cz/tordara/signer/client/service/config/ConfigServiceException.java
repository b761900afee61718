package cz.tordara.signer.client.service.config;

/**
 * Vyjimka vyhozena pri praci s konfiguraci.
 */
public class ConfigServiceException extends Exception {

	/**
	 * @param message
	 *            detailni zprava o vyjimce
	 */
	public ConfigServiceException(String message) {
		// The message is kept in its own field rather than passed to super, so getMessage reads
		// this field and the cause is not attached.
		this.message = message;
	}

	/**
	 * serial uid
	 */
	private static final long serialVersionUID = -5040493650533320899L;

	/**
	 * detailni zprava o vyjimce
	 */
	private String message;
	
	/**
	 * Returns the stored field; it may be null when the wrapped exception had no message.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}
