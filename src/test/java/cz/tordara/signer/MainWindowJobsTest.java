package cz.tordara.signer;

import static cz.tordara.signer.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.action.AboutActionListener;
import cz.tordara.signer.client.action.ExportPublicKeyActionListener;
import cz.tordara.signer.client.action.LogActionListener;
import cz.tordara.signer.client.action.SettingsActionListener;
import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.ConfigDialog;
import cz.tordara.signer.client.gui.LogDialog;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.NewProfileDialog;
import cz.tordara.signer.client.gui.PasswordDialog;
import cz.tordara.signer.common.publickey.PEMPublicKeyServiceImpl;

import java.awt.Container;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs of the main window that need no server: new profile from a key file, settings, switching profile, export, log and About. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowJobsTest {

    /**
     * Static state is shared by the ordered tests: each test starts from the profile, settings and
     * files the earlier ones left.
     */
    private static Path home;
    private static Main main;
    private static KeyPair annaKey;

    @BeforeAll
    static void startMainWindow() throws Exception {
        home = newHome();
        annaKey = newProfile(home, "anna", "Heslo1");
        newProfile(home, "bob", "Heslo2");
        // Set before startMain so the window starts on anna's profile, whose key and password the
        // export test relies on.
        SignerContainer.getInstance().getSignerConfig().setLastProfile("anna");
        main = startMain();
        // init() starts the automatic connect: the password dialog is cancelled here.
        PasswordDialog dialog = window(PasswordDialog.class);
        onEdt(() -> button(dialog, "Zrušit").doClick());
    }

    /**
     * get() throws when no button has this tooltip, so a renamed tooltip fails the test here.
     */
    private static AbstractButton tip(Container root, String tooltip) {
        return find(root, AbstractButton.class).stream().filter(b -> tooltip.equals(b.getToolTipText())).findFirst().get();
    }

    @Test
    @Order(1)
    void switchingProfileInTheComboMakesItCurrent() throws Exception {
        // find returns raw JComboBox instances. The first one found is taken to be the profile
        // selector.
        @SuppressWarnings("unchecked")
        JComboBox<Object> combo = find(main, JComboBox.class).get(0);
        onEdt(() -> combo.setSelectedItem("bob"));
        assertEquals("bob", SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile().getUsername());
        // Switching back to anna matters: the export in Order 3 answers with anna's password.
        onEdt(() -> combo.setSelectedItem("anna"));
        assertEquals("anna", SignerContainer.getInstance().getSignerConfig().getLastProfile());
    }

    @Test
    @Order(2)
    void settingsSaveProxyAddAndRemoveProfilesAndCancelDropsEdits() throws Exception {
        // Run with later, not onEdt, because the call does not return while the dialog is open;
        // window() then waits for the dialog to appear.
        later(() -> new SettingsActionListener(main).actionPerformed(null));
        ConfigDialog settings = window(ConfigDialog.class);
        onEdt(() -> {
            settings.getUsernameComboBox().setSelectedItem("bob");
            tip(settings, "Odebrat profil").doClick();
        });
        // New profile from an existing key file, added to the edited settings.
        later(() -> tip(settings, "Přidat profil").doClick());
        NewProfileDialog newProfile = window(NewProfileDialog.class);
        String annaKeyFile = SignerContainer.getInstance().getSignerConfig().getProfileByName("anna").getCertLocation();
        onEdt(() -> {
            newProfile.getUsernameField().setText("cyril");
            newProfile.getOpenKeyRadio().doClick();
            // A path that does not exist comes first. The dialog must stay open and report
            // "neexistuje".
            newProfile.getLocationOpenCertField().setText(home.resolve("missing.xml").toString());
        });
        later(() -> button(newProfile, "Vytvořit").doClick());
        assertTrue(answer().contains("neexistuje"));
        onEdt(() -> {
            newProfile.getOpenKeyRadio().doClick();
            newProfile.getLocationOpenCertField().setText(annaKeyFile);
            button(newProfile, "Vytvořit").doClick();
        });
        // The dialog closes only when the profile is accepted.
        assertTrue(eventually(() -> !newProfile.isShowing()));
        onEdt(() -> {
            find(settings, JRadioButton.class).stream().filter(r -> "SOCKS".equals(r.getText())).findFirst().get().doClick();
            settings.getProxyField().setText("proxy.example:1080");
            button(settings, "Uložit").doClick();
        });

        // Reading the config back from disk checks what Save wrote, not just the in-memory object.
        SignerConfig saved = SignerContainer.getInstance().getConfigService().loadConfig();
        assertEquals(ProxyType.SOCKS, saved.getProxyType());
        assertEquals("proxy.example:1080", saved.getProxyValue());
        assertNull(saved.getProfileByName("bob"));
        // The new profile points at anna's existing key file; no new key is generated.
        assertEquals(annaKeyFile, saved.getProfileByName("cyril").getCertLocation());

        later(() -> new SettingsActionListener(main).actionPerformed(null));
        ConfigDialog again = window(ConfigDialog.class);
        onEdt(() -> {
            again.getNoProxyRadio().doClick();
            button(again, "Zrušit").doClick();
        });
        // Cancel must drop the no-proxy edit, so the in-memory config keeps SOCKS from the save
        // above.
        assertEquals(ProxyType.SOCKS, SignerContainer.getInstance().getSignerConfig().getProxyType());
    }

    @Test
    @Order(3)
    void exportWritesPemPublicKeyAndFingerprint() throws Exception {
        later(() -> new ExportPublicKeyActionListener(main).actionPerformed(null));
        // Export first asks for the current profile's key password.
        password("Heslo1");
        JFileChooser chooser = shown(JFileChooser.class);
        Path pub = home.resolve("anna.pub");
        onEdt(() -> {
            chooser.setSelectedFile(pub.toFile());
            chooser.approveSelection();
        });
        // The message names the fingerprint file written next to the chosen .pub file.
        assertTrue(answer().contains("anna.sha256"));
        assertEquals(annaKey.getPublic(), new PEMPublicKeyServiceImpl().readPublicKey(new FileInputStream(pub.toFile())));
        // Expected line: the hex SHA-256 of the .pub file's bytes, one space, then the bare file
        // name.
        String digest = Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pub)));
        assertEquals(digest + " anna.pub", Files.readString(home.resolve("anna.sha256")));
    }

    @Test
    @Order(4)
    void aboutShowsVersionYearAndJava() throws Exception {
        later(() -> new AboutActionListener(main).actionPerformed(null));
        String text = answer();
        // The year is read at run time, and the failure message shows the whole text.
        assertTrue(text.contains(Main.VERSION) && text.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))
                && text.contains(System.getProperty("java.version")), text);
    }

    @Test
    @Order(5)
    void showLogOpensTheLogFileAndReportsAMissingOne() throws Exception {
        // The directory and file name are resolved under the test home, as the delete below shows.
        LogActionListener log = new LogActionListener(main, ".signer", "signer.log");
        later(() -> log.actionPerformed(null));
        LogDialog dialog = window(LogDialog.class);
        // The text relies on a line the program writes to the log during start.
        assertTrue(find(dialog, JTextArea.class).get(0).getText().contains("Konfiguracni servis spusten"));
        onEdt(() -> button(dialog, "Zavřít").doClick());

        // With the file gone, the second call must report the missing log instead of opening the
        // dialog.
        Files.delete(home.resolve(".signer/signer.log"));
        later(() -> log.actionPerformed(null));
        assertTrue(answer().contains("Soubor s logem"));
    }
}
