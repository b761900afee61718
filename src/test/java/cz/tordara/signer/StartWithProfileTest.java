/*
 * Starts the program through Main.main with a hand-written signer-config.xml in a fresh home and
 * the jnlp.login property set. It checks that the stored profile is renamed to that login and that
 * the key password dialog appears. The profile needs a real key file, so a 1024-bit RSA key is
 * written encrypted with XmlPrivateKeyServiceImplW3C. Cancelling the dialog must leave the client
 * disconnected.
 */
package cz.tordara.signer;

import static cz.tordara.signer.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.PasswordDialog;
import cz.tordara.signer.common.privatekey.XmlPrivateKeyServiceImplW3C;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.jupiter.api.Test;

/** Start with a default profile (password dialog), jnlp.login naming the generated profile. */
class StartWithProfileTest {

    @Test
    void webStartLoginRenamesPlaceholderProfileAndAsksForKeyPassword() throws Exception {
        Path home = newHome();
        Path key = home.resolve("key.xml");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        try (FileOutputStream os = new FileOutputStream(key.toFile())) {
            new XmlPrivateKeyServiceImplW3C().writePrivateKey((RSAPrivateCrtKey) generator.generateKeyPair().getPrivate(), "Heslo1", os);
        }
        Files.createDirectories(home.resolve(".signer"));
        // The config goes into .signer under the new user.home. lastProfile and the only profile's
        // username hold the same fixed value, and certification holds the key file's path.
        Files.writeString(home.resolve(".signer/signer-config.xml"), "<SignerConfig><lastProfile>~~~@@@~~~</lastProfile>"
                + "<profiles><profile><certification>" + key + "</certification><username>~~~@@@~~~</username></profile></profiles>"
                + "<proxyType>NONE</proxyType><proxyValue></proxyValue></SignerConfig>");
        // This is a JVM-wide property, and it stays set after the test.
        System.setProperty("jnlp.login", "anna");

        Main.main(new String[0]);

        PasswordDialog dialog = window(PasswordDialog.class);
        assertEquals("anna", SignerContainer.getInstance().getSignerConfig().getLastProfile());
        assertEquals("anna", SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile().getUsername());
        // Clicking Zrušit closes the dialog without loading the key, so no connection is made.
        onEdt(() -> button(dialog, "Zrušit").doClick());
        assertTrue(eventually(() -> !dialog.isShowing()));
        assertFalse(SignerContainer.getInstance().isConnected());
    }
}
