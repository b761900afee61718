/*
 * Connects the client to SigningServerStub through real local proxy processes, one per proxy type.
 * start makes a fresh home, starts the stub server and registers a key for user jan. It then picks
 * three free ports and launches tinyproxy and two microsocks instances, the last one requiring
 * credentials. It waits until each port accepts connections. The single test sets SignerConfig's
 * proxy type and value and then connects and disconnects for each proxy. stop kills the processes.
 * The tinyproxy and microsocks executables must be found on the PATH.
 */
package cz.tordara.signer;

import static cz.tordara.signer.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.service.communication.CommunicationServiceException;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connect through the proxies Settings offers: HTTP (tinyproxy), SOCKS and SOCKS with authentication (microsocks). */
class ProxyConnectTest {

    /**
     * Every process started in start is kept here so stop can destroy it after the test.
     */
    private static final List<Process> proxies = new ArrayList<Process>();
    private static KeyPair key;
    private static int http;
    private static int socks;
    private static int socksAuth;

    @BeforeAll
    static void start() throws Exception {
        Path home = newHome();
        Path data = home.resolve("stub");
        startStub(data);
        key = newProfile(home, "jan", "Heslo1");
        // Publishing jan's public key in the stub's users folder lets jan authenticate through
        // each proxy.
        register(data, "jan", key);
        // freePort binds port 0, reads the port the system assigned and closes the socket, so the
        // proxy can bind that number next.
        http = freePort();
        socks = freePort();
        socksAuth = freePort();
        Path conf = Files.writeString(home.resolve("tinyproxy.conf"),
                "Port " + http + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\nMaxClients 5\n");
        // -d keeps tinyproxy in the foreground, so the Process handle stays tied to it and destroy
        // stops it.
        proxies.add(new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true).start());
        proxies.add(new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(socks)).start());
        // This instance accepts only username proxyuser with password proxypass.
        proxies.add(new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(socksAuth),
                "-u", "proxyuser", "-P", "proxypass").start());
        // Each port is polled with a plain socket for up to ten seconds through eventually, so the
        // test does not race the proxies' startup.
        for (int port : new int[] {http, socks, socksAuth}) {
            assertTrue(eventually(() -> {
                try (Socket s = new Socket("localhost", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }

    @AfterAll
    static void stop() {
        proxies.forEach(Process::destroy);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Points the shared container config at localhost:port, connects with jan's key and
     * disconnects again. Each call therefore leaves the container disconnected for the next one.
     * The proxy type's name is used as the assertion message.
     */
    private static void connectThrough(ProxyType type, int port) throws Exception {
        SignerConfig config = SignerContainer.getInstance().getSignerConfig();
        config.setProxyType(type);
        config.setProxyValue("localhost:" + port);
        SignerContainer.getInstance().connect(key);
        assertTrue(SignerContainer.getInstance().isConnected(), type.toString());
        SignerContainer.getInstance().disconnect();
    }

    @Test
    void connectsThroughEachProxyType() throws Exception {
        connectThrough(ProxyType.HTTP, http);
        connectThrough(ProxyType.SOCKS, socks);

        // The test supplies SOCKS credentials only through these JVM-wide properties, not through
        // SignerConfig.
        System.setProperty("java.net.socks.username", "proxyuser");
        System.setProperty("java.net.socks.password", "wrong");
        // With the wrong password, connect must throw, so the disconnect inside connectThrough is
        // not reached on this attempt.
        assertThrows(CommunicationServiceException.class, () -> connectThrough(ProxyType.SOCKS_AUTH, socksAuth));
        System.setProperty("java.net.socks.password", "proxypass");
        connectThrough(ProxyType.SOCKS_AUTH, socksAuth);
    }
}
