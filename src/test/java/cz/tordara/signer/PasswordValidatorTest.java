package cz.tordara.signer;

import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.validation.PasswordValidationResult;
import cz.tordara.signer.client.validation.PasswordValidator;

import java.util.PropertyResourceBundle;

import org.junit.jupiter.api.Test;

/** The password rules of new keys: at least 6 characters, a digit, a lower and an upper case letter, both entries equal. */
class PasswordValidatorTest {

    @Test
    void rulesAreCheckedTogether() throws Exception {
        // Uses the program's own message bundle, so the asserted Czech texts match what users see.
        PasswordValidator validator = new PasswordValidator(new PropertyResourceBundle(
                getClass().getClassLoader().getResourceAsStream("messages/message.properties")));
        assertTrue(validator.validate("Heslo1", "Heslo1").isValid());

        // Errors are collected, not stopped at the first one: a short, mismatched pair yields
        // several messages.
        PasswordValidationResult result = validator.validate("abc", "abd");
        assertFalse(result.isValid());
        assertEquals(3, result.getErrorMessages().size());
        assertTrue(result.getErrorMessagesAsString().contains("alespoň 6 znaků"));

        // Each case breaks exactly one rule: no upper case letter, no lower case letter, the two
        // entries differ.
        assertEquals(1, validator.validate("heslo12", "heslo12").getErrorMessages().size());
        assertEquals(1, validator.validate("HESLO12", "HESLO12").getErrorMessages().size());
        assertEquals(1, validator.validate("Heslo12", "Heslo13").getErrorMessages().size());
    }
}
