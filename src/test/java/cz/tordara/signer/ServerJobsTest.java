package cz.tordara.signer;

import static cz.tordara.signer.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.action.SignActionListener;
import cz.tordara.signer.client.action.UploadNewKeyDialogActionListener;
import cz.tordara.signer.client.action.WatchdogThread;
import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.UploadNewKeyDialog;
import cz.tordara.signer.client.service.KeyExpirationValidator;
import cz.tordara.signer.client.service.communication.CommunicationServiceException;
import cz.tordara.signer.client.service.communication.XmlCommunicationService;
import cz.tordara.signer.common.protocol.Protocol;
import cz.tordara.signer.common.xml.server.AuthToken;
import cz.tordara.signer.common.xml.server.Hello;
import cz.tordara.signer.stub.SigningServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs that talk to the server, against the stand-in: connect, sign and discard, watchdog, key upload, and the handshake's error paths. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {

    /**
     * The temp folder set as user.home. The stub's data folder sits inside it, and tests write
     * orders and flags there and read results back.
     */
    private static Path home;
    private static Path data;
    /**
     * Kept so scripted can give the service back the stub's port after pointing it at a scripted
     * server.
     */
    private static SigningServerStub stub;
    /**
     * jan's first registered key, used for direct connects and registered again after the
     * refused-signature test.
     */
    private static KeyPair janKey;
    private static Main main;

    @BeforeAll
    static void start() throws Exception {
        home = newHome();
        data = home.resolve("stub");
        stub = startStub(data);
        janKey = newProfile(home, "jan", "Heslo1");
        register(data, "jan", janKey);
        // The stub lists orders by ascending id, so order 2 with 99.90 ends up in table row 1.
        order(data, "jan", 1, "1500.00");
        order(data, "jan", 2, "99.90");
        // startMain opens Main without the watchdog, so tests start a WatchdogThread themselves
        // when they need one.
        main = startMain();
    }

    private static void clickConnect() {
        // Clicks the window's first toggle button without waiting, so the caller can go on to fill
        // in the password dialog the click opens.
        later(() -> find(main, JToggleButton.class).get(0).doClick());
    }

    @Test
    @Order(1)
    void connectRefusesWrongPasswordThenLoadsOrdersIntoTable() throws Exception {
        // No click comes before this dialog, so it is the one Main shows at startup. A wrong
        // password gives an error dialog and no connection.
        password("Spatne1");
        assertTrue(answer().contains("nepodařilo načíst"));
        assertFalse(SignerContainer.getInstance().isConnected());

        clickConnect();
        password("Heslo1");
        // The order load is not finished when the password dialog closes, so it is polled with
        // eventually.
        assertTrue(eventually(() -> SignerContainer.getInstance().hasOrders()));
        assertEquals(2, SignerContainer.getInstance().getOrderList().size());
        JTable table = find(main, JTable.class).get(0);
        assertTrue(eventually(() -> table.getRowCount() == 2));
        // Column 3 of row 1 shows order 2's amount.
        assertEquals("99.90", table.getValueAt(1, 3));
        // The text area shows the first order's text, identified by its variable symbol 1.
        assertTrue(find(main, JTextArea.class).get(0).getText().contains("Variabilní symbol:1"));
    }

    @Test
    @Order(2)
    void signingSendsValidSignaturesAndReloadsTheList() throws Exception {
        // Signing continues after the action returns, so completion is awaited until both
        // hasOrders and isSigningInProcess are false. The stub deletes an order file only when its
        // signature verifies, so an empty orders/jan folder means both signatures were valid.
        onEdt(() -> new SignActionListener(main, "sign").actionPerformed(null));
        assertTrue(eventually(() -> !SignerContainer.getInstance().hasOrders() && !SignerContainer.getInstance().isSigningInProcess()));
        assertEquals(0, data.resolve("orders/jan").toFile().list().length);
    }

    @Test
    @Order(3)
    void watchdogLoadsNewOrdersAndDiscardRemovesThem() throws Exception {
        // Order 3 is added while the client is idle. The watchdog, given this thread and main, is
        // expected to find it and load the orders.
        order(data, "jan", 3, "10.00");
        WatchdogThread watchdog = new WatchdogThread(Thread.currentThread(), main);
        watchdog.start();
        assertTrue(eventually(() -> SignerContainer.getInstance().hasOrders()));
        // Interrupted so it does not keep polling into the following tests.
        watchdog.interrupt();

        // For discard, the stub deletes the order file without any signature check.
        onEdt(() -> new SignActionListener(main, "discard").actionPerformed(null));
        assertTrue(eventually(() -> !SignerContainer.getInstance().hasOrders()));
        assertFalse(Files.exists(data.resolve("orders/jan/3.txt")));
    }

    @Test
    @Order(4)
    void signatureTheServerRefusesIsReported() throws Exception {
        order(data, "jan", 4, "1.00");
        // Order 4 is loaded first. users/jan.pub is then replaced with an unrelated new key. The
        // stub rereads the key on every request, so the next signature fails verification and gets
        // Status FAIL.
        SignerContainer.getInstance().loadOrders();
        register(data, "jan", SignerContainer.getInstance().getKeyPairGenerator().generateRSAKeyPair());
        // Run with later because the refusal appears in a dialog that answer must find and close.
        later(() -> new SignActionListener(main, "sign").actionPerformed(null));
        assertTrue(answer().contains("nepřijal"));
        // A refused signature leaves the order pending on the server.
        assertTrue(Files.exists(data.resolve("orders/jan/4.txt")));
        // jan's real key is registered again so the later tests authenticate.
        register(data, "jan", janKey);
    }

    @Test
    @Order(5)
    void inactivityDropsTheKeyAndWakeupAsksForThePasswordInTheSameSession() throws Exception {
        // Kept to show that the wakeup path reuses this same TLS socket instead of reconnecting.
        SSLSocket socket = SignerContainer.getInstance().getSocket();
        KeyExpirationValidator validator = SignerContainer.getInstance().getKeyExpirationValidator();
        Field lastUse = KeyExpirationValidator.class.getDeclaredField("timestampOfLastUse");
        lastUse.setAccessible(true);
        // Moves the last use eleven minutes into the past by reflection; isKeyExpirated then
        // confirms this is past the validator's limit.
        lastUse.setLong(validator, System.currentTimeMillis() - 11 * 60 * 1000L);
        assertTrue(validator.isKeyExpirated());

        WatchdogThread watchdog = new WatchdogThread(Thread.currentThread(), main);
        watchdog.start();
        // The watchdog reports inactivity in a dialog. The key is dropped, but the connection
        // stays open.
        assertTrue(answer().contains("nečinnosti"));
        watchdog.interrupt();
        assertTrue(SignerContainer.getInstance().isKeyExpirated());
        assertTrue(SignerContainer.getInstance().isConnected());

        // The server's wakeup clicks connect, which asks for the password again.
        Files.createFile(data.resolve("wakeup"));
        // This watchdog picks up the wakeup file, which the stub deletes while reporting it, so it
        // fires once.
        watchdog = new WatchdogThread(Thread.currentThread(), main);
        watchdog.start();
        password("Heslo1");
        assertTrue(eventually(() -> !SignerContainer.getInstance().isKeyExpirated()));
        watchdog.interrupt();
        // assertSame shows that no new socket was opened to take the password again.
        assertSame(socket, SignerContainer.getInstance().getSocket());
        assertFalse(validator.isKeyExpirated());
    }

    @Test
    @Order(6)
    void backupHostIsTakenWhenTheFirstFails() throws Exception {
        // Starts from a disconnected container so that connect has to open a new connection.
        SignerContainer.getInstance().disconnect();
        XmlCommunicationService service = (XmlCommunicationService) SignerContainer.getInstance().getCommunicationService();
        // Nothing listens on this loopback address: the stand-in is bound to the loopback address only.
        service.setHostname("127.0.0.2");
        SignerContainer.getInstance().connect(janKey);
        assertTrue(SignerContainer.getInstance().isConnected());
        // The hostname is restored for the following tests, and the container disconnected, before
        // the handshake checks.
        service.setHostname("localhost");
        SignerContainer.getInstance().disconnect();
    }

    @Test
    @Order(7)
    void handshakeErrorsBecomeCommunicationExceptions() throws Exception {
        XmlCommunicationService service = (XmlCommunicationService) SignerContainer.getInstance().getCommunicationService();
        // md is jan's real fingerprint, computed the same way the stub computes it, so the first
        // call fails only because the user is unknown.
        String md = SignerContainer.getInstance().getSignatureService().messageDigestCalc(janKey.getPublic().getEncoded());
        CommunicationServiceException e = assertThrows(CommunicationServiceException.class,
                () -> service.connect("nobody", janKey.getPrivate(), md, ProxyType.NONE, ""));
        assertEquals("Neznámý uživatel", e.getDescription());
        e = assertThrows(CommunicationServiceException.class,
                () -> service.connect("jan", janKey.getPrivate(), "0000", ProxyType.NONE, ""));
        assertTrue(e.getDescription().contains("neodpovídá"));

        // Each scripted case plays fixed server messages. A Hello announcing version 2.0 is
        // refused by the client.
        assertEquals("Nepodporovana verze komunikačního protokolu", scripted(service, new Hello("2.0")));
        // A challenge much shorter than the stub's "AuthToken:" plus 128 letters is refused as a
        // bad challenge.
        assertEquals("Nelze provést autorizaci - chybný challenge",
                scripted(service, new Hello(), new AuthToken("AuthToken:short".getBytes())));
        // The server closes the connection instead of the next handshake step.
        assertEquals("Pokus o připojení selhal", scripted(service, new Hello()));
        // With a full-length challenge the client answers, and the server then closes. This also
        // ends in the generic connection failure.
        assertEquals("Pokus o připojení selhal",
                scripted(service, new Hello(), new AuthToken(("AuthToken:" + "a".repeat(128)).getBytes())));
    }

    /** Runs a one-connection server that sends the given messages, and returns the client's error. */
    private static String scripted(XmlCommunicationService service, Object... messages) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Reuses the stub's PKCS12 store, which keyStore also set as the JVM trust store, so the
        // client accepts this server's certificate.
        ks.load(new FileInputStream(data.resolve("stub.p12").toFile()), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        JAXBContext context = JAXBContext.newInstance(Hello.class, AuthToken.class);
        // Ephemeral loopback port with a backlog of 1. The thread accepts one client only.
        try (SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    for (Object m : messages) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        context.createMarshaller().marshal(m, out);
                        Protocol.encapsulationProtocol(s.getOutputStream(), out.toByteArray());
                        // After each message the thread reads the client's reply frame before
                        // sending the next, so the script follows the handshake's turns. When the
                        // messages run out, the socket closes.
                        Protocol.decapsulationProtocol(s.getInputStream(), 1 << 16);
                    }
                } catch (Exception ignored) {
                    // the client closes the connection on its error
                }
            });
            t.start();
            // The service points at this server for one connect only. finally restores the stub's
            // port and waits up to 5 s for the script thread.
            service.setPort(server.getLocalPort());
            try {
                service.connect("jan", janKey.getPrivate(), "md", ProxyType.NONE, "");
                // null would mean the client accepted the scripted exchange. Each case in the test
                // expects a description instead.
                return null;
            } catch (CommunicationServiceException e) {
                return e.getDescription();
            } finally {
                service.setPort(stub.getPort());
                t.join(5000);
            }
        }
    }

    @Test
    @Order(8)
    void uploadNewKeyRotatesTheKeyAndTheProfilePointsAtIt() throws Exception {
        // Run with later because the listener opens UploadNewKeyDialog, which window then waits
        // for.
        later(() -> new UploadNewKeyDialogActionListener(main).actionPerformed(null));
        UploadNewKeyDialog dialog = window(UploadNewKeyDialog.class);
        File newKeyFile = home.resolve("jan-new.xml").toFile();
        onEdt(() -> {
            dialog.getPasswordToOldKeyTextField().setText("Heslo1");
            dialog.getPasswordToNewKeyTextField().setText("Heslo3");
            dialog.getPasswordToNewKeyTextField2().setText("Heslo3");
            dialog.getChooseFileLocation().setText(newKeyFile.getPath());
        });
        // The upload takes two server rounds. The first dialog carries the stub's confirmation
        // text naming user jan; answering it with the first option leads to the success message.
        later(() -> button(dialog, "Nahrát").doClick());
        assertTrue(answer().contains("Potvrzuji nahrání nového klíče uživatele jan"));
        assertTrue(answer().contains("úspěšně"));

        // After rotation, the saved config's selected profile points at the new key file by
        // absolute path.
        assertEquals(newKeyFile.getAbsolutePath(), SignerContainer.getInstance().getConfigService().loadConfig()
                .getSelectedUserProfile().getCertLocation());
        KeyPair newKey = SignerContainer.getInstance().loadKey("Heslo3");
        // The stub writes users/jan.pub only after a valid signed confirmation, so the file must
        // hold the key decrypted with the new password.
        assertEquals(newKey.getPublic(), new cz.tordara.signer.common.publickey.PEMPublicKeyServiceImpl()
                .readPublicKey(new FileInputStream(data.resolve("users/jan.pub").toFile())));
        // A fresh connect with the new key then authenticates.
        SignerContainer.getInstance().connect(newKey);
        assertTrue(SignerContainer.getInstance().isConnected());
    }

    @Test
    @Order(9)
    void serverCloseCommandExitsTheProgram() throws Exception {
        // catchExit must be set before the close flag, so the exit the watchdog triggers becomes
        // exitStatus and the test JVM keeps running.
        catchExit();
        Files.createFile(data.resolve("close"));
        new WatchdogThread(Thread.currentThread(), main).start();
        assertTrue(eventually(() -> exitStatus != null));
        assertEquals(0, exitStatus);
        // By the time of exit, Main has been disposed and the connection closed.
        assertFalse(main.isDisplayable());
        assertFalse(SignerContainer.getInstance().isConnected());
    }
}
