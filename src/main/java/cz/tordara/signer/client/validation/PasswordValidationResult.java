/*
 * Collects password validation failures; a result starts valid and turns invalid as soon as any
 * error message is added.
 */
package cz.tordara.signer.client.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PasswordValidationResult {

	private boolean valid;
	private List<String> errorMessages;

	public PasswordValidationResult() {
		valid = true;
		errorMessages = new ArrayList<String>();
	}

	/**
	 * The list is stored as given, not copied, and whether it is empty at this moment sets the
	 * flag.
	 */
	public PasswordValidationResult(List<String> errorMessages) {
		if (errorMessages.isEmpty()) {
			this.valid = true;
		} else {
			this.valid = false;
		}

		this.errorMessages = errorMessages;
	}

	public void addErrorMessage(String errorMessage) {
		valid = false;
		errorMessages.add(errorMessage);
	}

	public boolean isValid() {
		return valid;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	/**
	 * Each message is followed by a newline, so messages "a" and "b" give "a\nb\n"; a valid result
	 * gives "".
	 */
	public String getErrorMessagesAsString() {
		if(!valid) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> iterator = errorMessages.iterator(); iterator.hasNext();) {
				String error = iterator.next();
				sb.append(error);
				sb.append("\n");
				
			}
			
			return sb.toString();
		}
		
		return "";
	}

}
