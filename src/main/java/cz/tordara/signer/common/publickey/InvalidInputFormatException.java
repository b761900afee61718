/*
 * A checked exception with only a message, raised when input cannot be parsed into a key.
 */
package cz.tordara.signer.common.publickey;

public class InvalidInputFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidInputFormatException(String message) {
		super(message);
	}
	
}
