package cz.tordara.signer;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.PasswordDialog;
import cz.tordara.signer.client.service.communication.XmlCommunicationService;
import cz.tordara.signer.stub.SigningServerStub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Test helpers: a fresh home folder, the stand-in server, keys, and finding Swing windows. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A new empty home folder, taken by the program for its configuration. */
    public static Path newHome() throws Exception {
        // Only code that reads user.home after this call sees the new folder, so call this before
        // the program loads its configuration. The folder is not deleted afterwards.
        Path home = Files.createTempDirectory("signer-home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** Makes a key store with keytool and lets the client trust it. */
    public static File keyStore(Path dir) throws Exception {
        File ks = dir.resolve("stub.p12").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // The output is read to the end before waitFor. A child process whose output pipe fills up
        // can block and never exit.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        // These trust store settings apply to the whole JVM. They affect only TLS contexts created
        // after this point, so the stub's self-signed key must be set before the client first
        // connects.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return ks;
    }

    /** Starts the stand-in on a free port and points the container's communication service at it. */
    public static SigningServerStub startStub(Path data) throws Exception {
        Files.createDirectories(data.resolve("users"));
        // Port 0 lets the system pick a free port. getPort gives the real one, which is handed to
        // the communication service below.
        SigningServerStub stub = new SigningServerStub(0, data.toFile(), keyStore(data), "changeit");
        Thread t = new Thread(stub::serve, "stub");
        // The thread is a daemon so that the endless accept loop does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        ((XmlCommunicationService) SignerContainer.getInstance().getCommunicationService()).setPort(stub.getPort());
        return stub;
    }

    /** Writes a new encrypted key for user into home and makes it the container's current profile. */
    public static KeyPair newProfile(Path home, String user, String password) throws Exception {
        SignerContainer c = SignerContainer.getInstance();
        KeyPair kp = c.getKeyPairGenerator().generateRSAKeyPair();
        File keyFile = home.resolve(user + ".xml").toFile();
        try (FileOutputStream os = new FileOutputStream(keyFile)) {
            c.getPrivateKeyService().writePrivateKey((RSAPrivateCrtKey) kp.getPrivate(), password, os);
        }
        // An existing configuration is reused so that earlier profiles stay. Otherwise a new empty
        // one is started.
        SignerConfig config = c.getSignerConfig() != null ? c.getSignerConfig() : c.getNewEmptyConfig();
        config.getProfiles().add(new SignerConfig.Profile(user, keyFile.getAbsolutePath()));
        config.setLastProfile(user);
        c.setSignerConfig(config);
        return kp;
    }

    /** Registers the key with the stand-in as the export job writes it. */
    public static void register(Path data, String user, KeyPair kp) throws Exception {
        SignerContainer.getInstance().getPublicKeyService().writePublicKey(kp.getPublic(),
                new FileOutputStream(data.resolve("users/" + user + ".pub").toFile()));
    }

    public static void order(Path data, String user, long id, String amount) throws Exception {
        Path dir = Files.createDirectories(data.resolve("orders/" + user));
        Files.write(dir.resolve(id + ".txt"), ("Datum:12.12.2026\nTyp pokynu:Platební příkaz\nZdrojový účet:2000123456\n"
                + "Množství:" + amount + "\nMěna:CZK\nNa účet:1234567890\nKód banky:0800\nVariabilní symbol:" + id + "\n")
                .getBytes("UTF-8"));
    }

    /** Opens the main window as Main.main does (without the watchdog) and returns it. */
    public static Main startMain() throws Exception {
        // invokeLater rather than invokeAndWait, so the caller is not held if init shows a modal
        // dialog. The window is then found by polling.
        later(() -> {
            Main window = new Main();
            window.config();
            window.init();
        });
        return window(Main.class);
    }

    /** Types the password into the key password dialog and confirms it. */
    public static void password(String password) throws Exception {
        PasswordDialog dialog = window(PasswordDialog.class);
        onEdt(() -> {
            // The text goes into the first password field found in the dialog.
            find(dialog, JPasswordField.class).get(0).setText(password);
            button(dialog, "OK").doClick();
        });
    }

    /** Waits for a showing window of the given type. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        // This polls 300 times 100 ms, so it waits up to 30 seconds.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Waits for a showing window that holds a component of the given type, and returns that component. */
    public static <T extends Component> T shown(Class<T> type) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                // Window.getWindows also lists hidden and disposed windows, so only showing ones
                // are searched.
                List<T> found = w.isShowing() ? find(w, type) : new ArrayList<T>();
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * The search is depth-first over all nested children. The root itself is never included.
     */
    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                result.add(type.cast(c));
            }
            if (c instanceof Container) {
                result.addAll(find((Container) c, type));
            }
        }
        return result;
    }

    /**
     * The match is on exact text, and the first button in find order wins.
     */
    public static JButton button(Container root, String text) {
        for (JButton b : find(root, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Waits for a message dialog, answers it with its first option and returns its text. */
    public static String answer() throws Exception {
        final JOptionPane pane = shown(JOptionPane.class);
        Object message = pane.getMessage();
        StringBuilder text = new StringBuilder();
        // The message may be an array of parts; each part becomes one line.
        for (Object part : message instanceof Object[] ? (Object[]) message : new Object[] {message}) {
            text.append(part instanceof JLabel ? ((JLabel) part).getText() : String.valueOf(part)).append('\n');
        }
        // Setting the value on the event thread closes the dialog. OK_OPTION is used when the pane
        // has no custom options.
        SwingUtilities.invokeAndWait(() -> pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : JOptionPane.OK_OPTION));
        // This waits at most 5 seconds for the dialog to close and returns even if it is still
        // showing.
        for (int i = 0; i < 50 && pane.isShowing(); i++) {
            Thread.sleep(100);
        }
        return text.toString();
    }

    /** Exit status of the program's System.exit, once catchExit() has caught it. */
    public static volatile Integer exitStatus;

    /** Turns the program's next System.exit into a recorded status, so the test JVM goes on. */
    @SuppressWarnings("removal")
    public static void catchExit() {
        // From Java 18 on, setSecurityManager throws unless the JVM runs with
        // -Djava.security.manager=allow. The empty checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                // Only the program's first exit is caught; the test runner's own exit goes through.
                System.setSecurityManager(null);
                // The exception makes System.exit return into its caller instead of ending the
                // JVM.
                throw new SecurityException("exit caught by the test");
            }
        });
    }

    /** Runs r on the event thread without waiting, as a click does. */
    public static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits up to ten seconds for a condition. */
    public static boolean eventually(java.util.function.BooleanSupplier condition) throws Exception {
        // This checks 100 times, 100 ms apart, then makes one final check after the last sleep.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
