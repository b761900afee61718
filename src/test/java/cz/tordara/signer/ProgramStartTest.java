package cz.tordara.signer;

import static cz.tordara.signer.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.NewProfileDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Start of a new user, new profile with a generated key, jnlp.dogenkey, exit. */
class ProgramStartTest {


    @Test
    void newUserGetsNewProfileDialogCreatesProfileWithGeneratedKeyAndExits() throws Exception {
        Path home = newHome();
        // System properties are JVM-wide, so this value stays set for any later test in the same
        // JVM.
        System.setProperty("jnlp.dogenkey", "YES");
        Main.main(new String[0]);

        Main main = window(Main.class);
        NewProfileDialog dialog = window(NewProfileDialog.class);
        // A new user gets the placeholder name, locked against editing. StartWithProfileTest
        // renames the same placeholder through jnlp.login.
        assertEquals("~~~@@@~~~", dialog.getUsernameField().getText());
        assertFalse(dialog.getUsernameField().isEditable());

        // Bad input first: the validation messages, and no key is written.
        later(() -> button(dialog, "Vytvořit").doClick());
        // One message lists every failed check at once: the password rules and the missing key
        // location.
        String errors = answer();
        assertTrue(errors.contains("alespoň 6 znaků"), errors);
        assertTrue(errors.contains("Není zvoleno umístění"), errors);

        Path keyFile = home.resolve("key.xml");
        onEdt(() -> {
            dialog.getPasswordField1().setText("Heslo1");
            dialog.getPasswordField2().setText("Heslo1");
            dialog.getLocationSaveCertField().setText(keyFile.toString());
        });
        later(() -> button(dialog, "Vytvořit").doClick());
        assertTrue(answer().contains(keyFile.toString()));

        Path config = home.resolve(".signer/signer-config.xml");
        assertTrue(Files.readString(config).contains("<certification>" + keyFile + "</certification>"));
        assertTrue(Files.readString(keyFile).contains("EncryptedKey"));
        // Loading with the chosen password proves the written file decrypts.
        assertNotNull(SignerContainer.getInstance().loadKey("Heslo1"));
        assertTrue(eventually(() -> main.getWatchdogThread() != null && main.getWatchdogThread().isAlive()));

        // Exit: config saved, watchdog stopped, process exits with 0.
        Files.delete(config);
        // Must come before exit so the exit status lands in exitStatus.
        catchExit();
        later(main::exit);
        assertTrue(eventually(() -> exitStatus != null));
        assertEquals(0, exitStatus);
        assertFalse(main.isDisplayable());
        // The config was deleted above, so its presence proves that exit saves it again.
        assertTrue(Files.exists(config));
        assertTrue(eventually(() -> !main.getWatchdogThread().isAlive()));
    }
}
