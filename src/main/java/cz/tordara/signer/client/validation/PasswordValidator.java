/*
 * Checks a new password and its confirmation against three rules, adding a localized message from
 * the supplied ResourceBundle for each rule that fails. Besides the bundle, the validator holds
 * only three precompiled patterns, so calls share no other state.
 */
package cz.tordara.signer.client.validation;

import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordValidator {

	private ResourceBundle messageSource;

	public PasswordValidator(ResourceBundle messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * All three checks run without stopping early, so one call can report up to three messages;
	 * password1 must be non-null because length() is called on it.
	 */
	public PasswordValidationResult validate(String password1, String password2) {
		PasswordValidationResult result = new PasswordValidationResult();

		// heslo musi mit minimalne 6 znaku
		if (!passwordLengthValidation(password1)) {
			result.addErrorMessage(messageSource.getString("gui.passwordValidation.error.tooShortPassword"));
		}

		// heslo musi obsahovat cislici, male pismeno a velke pismeno
		if (!passwordFormatValidation(password1)) {
			result.addErrorMessage(messageSource.getString("gui.passwordValidation.error.badStructureOfPassword"));
		}

		// hesla se musi rovnat
		if (!passwordEqualsValidation(password1, password2)) {
			result.addErrorMessage(messageSource.getString("gui.passwordValidation.error.passwordsDontMatch"));
		}

		return result;
	}

	private boolean passwordLengthValidation(String password) {
		if(password.length() >=6) {
			return true;
		}
		
		return false;
	}
	
	private Pattern digitPattern = Pattern.compile("\\d");
	private Pattern lowerCasePattern = Pattern.compile("[a-z]");
	private Pattern upperCasePattern = Pattern.compile("[A-Z]");
	
	/**
	 * Each pattern needs only one hit anywhere in the string, and the classes cover ASCII only, so
	 * "Heslo1" passes while a password whose only uppercase letter is accented fails.
	 */
	private boolean passwordFormatValidation(String password) {
		Matcher digitMatcher = digitPattern.matcher(password);
		Matcher lowerCaseMatcher = lowerCasePattern.matcher(password);
		Matcher upperCaseMatcher = upperCasePattern.matcher(password);
		
		if(digitMatcher.find() && lowerCaseMatcher.find() && upperCaseMatcher.find()) {
			return true;
		}
		
		return false;
		
	}
	
	private boolean passwordEqualsValidation(String password1, String password2) {
		if(password1.equals(password2)) {
			return true;
		}
		
		return false;
	}

}
