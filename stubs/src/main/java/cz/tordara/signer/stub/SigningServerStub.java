package cz.tordara.signer.stub;

import cz.tordara.signer.common.constant.ProtocolVersion;
import cz.tordara.signer.common.constant.Status;
import cz.tordara.signer.common.protocol.Protocol;
import cz.tordara.signer.common.publickey.PEMPublicKeyServiceImpl;
import cz.tordara.signer.common.service.SignatureService;
import cz.tordara.signer.common.service.SignatureServiceImpl;
import cz.tordara.signer.common.xml.client.AuthSignature;
import cz.tordara.signer.common.xml.client.Hello;
import cz.tordara.signer.common.xml.client.OrderListRequest;
import cz.tordara.signer.common.xml.client.OrderSignRequest;
import cz.tordara.signer.common.xml.client.RenewCertificateConfirmationRequest;
import cz.tordara.signer.common.xml.client.RenewCertificateRequest;
import cz.tordara.signer.common.xml.client.WatchdogRequest;
import cz.tordara.signer.common.xml.server.AuthResult;
import cz.tordara.signer.common.xml.server.AuthToken;
import cz.tordara.signer.common.xml.server.Error;
import cz.tordara.signer.common.xml.server.OrderListResponse;
import cz.tordara.signer.common.xml.server.OrderSignResponse;
import cz.tordara.signer.common.xml.server.RenewCertificateConfirmationResponse;
import cz.tordara.signer.common.xml.server.RenewCertificateResponse;
import cz.tordara.signer.common.xml.server.ServerResponse;
import cz.tordara.signer.common.xml.server.WatchdogResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * STAND-IN for the signing server, which cannot be had here. It serves the client's protocol
 * (Protocol framing, the xml.client / xml.server messages) over TLS on the loopback address, using
 * a data folder: users/&lt;username&gt;.pub holds a user's registered public key (PEM, as the
 * client's Export public key writes it), orders/&lt;username&gt;/&lt;id&gt;.txt one pending order.
 * Files named "close" or "wakeup" in the data folder are reported once by the watchdog answer.
 *
 * Usage: SigningServerStub &lt;port&gt; &lt;data folder&gt; &lt;key store&gt; &lt;store password&gt;
 */
public class SigningServerStub {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final File dataDir;
    private final ServerSocket serverSocket;
    private final SignatureService signatureService;
    private final JAXBContext requestContext;
    private final JAXBContext responseContext;
    private final SecureRandom random = new SecureRandom();

    public SigningServerStub(int port, File dataDir, File keyStore, String storePassword) throws Exception {
        this.dataDir = dataDir;
        this.signatureService = new SignatureServiceImpl("SHA256withRSA");
        this.requestContext = JAXBContext.newInstance(AuthSignature.class, Hello.class, OrderListRequest.class,
                OrderSignRequest.class, RenewCertificateRequest.class, WatchdogRequest.class,
                RenewCertificateConfirmationRequest.class);
        this.responseContext = JAXBContext.newInstance(cz.tordara.signer.common.xml.server.Hello.class,
                AuthResult.class, AuthToken.class, OrderListResponse.class, OrderSignResponse.class,
                RenewCertificateResponse.class, WatchdogResponse.class, Error.class,
                RenewCertificateConfirmationResponse.class);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream is = new FileInputStream(keyStore)) {
            ks.load(is, storePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        this.serverSocket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: SigningServerStub <port> <data folder> <key store> <store password>");
            System.exit(2);
        }
        SigningServerStub stub = new SigningServerStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
        stub.log("-", "listening on " + stub.getPort() + ", data " + new File(args[1]).getAbsolutePath());
        stub.serve();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections until the server socket is closed; one thread a client. */
    public void serve() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> session(socket), "stub-session");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    log("-", "accept failed: " + e);
                }
            }
        }
    }

    public void close() throws Exception {
        serverSocket.close();
    }

    private void session(Socket socket) {
        String user = "-";
        try (Socket s = socket) {
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            write(os, new cz.tordara.signer.common.xml.server.Hello(ProtocolVersion.VERSION_1_0.toString()));
            Object msg = read(is);
            if (!(msg instanceof Hello)) {
                write(os, new Error("Očekávána zpráva Hello"));
                return;
            }
            Hello hello = (Hello) msg;
            user = hello.getUsername();
            log(user, "hello, protocol " + hello.getProtocolVersion() + ", proxy " + hello.getProxyType());
            StringBuilder challenge = new StringBuilder("AuthToken:");
            for (int i = 0; i < 128; i++) {
                challenge.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
            byte[] challengeBytes = challenge.toString().getBytes(StandardCharsets.US_ASCII);
            write(os, new AuthToken(challengeBytes));
            msg = read(is);
            PublicKey key = userKey(user);
            if (!(msg instanceof AuthSignature)) {
                write(os, new Error("Očekávána zpráva AuthSignature"));
                return;
            }
            AuthSignature auth = (AuthSignature) msg;
            String refusal = null;
            if (key == null) {
                refusal = "Neznámý uživatel";
            } else if (!fingerprint(key).equals(hello.getPublicKeyFingerprint()) || !fingerprint(key).equals(auth.getCertFingerprint())) {
                refusal = "Klíč uživatele neodpovídá registrovanému klíči";
            } else if (!signatureService.verify(challengeBytes, auth.getSign(), key)) {
                refusal = "Neplatný podpis výzvy";
            }
            if (refusal != null) {
                log(user, "authentication refused: " + refusal);
                write(os, new Error(refusal));
                return;
            }
            log(user, "authenticated");
            write(os, new AuthResult(Status.OK.toString()));

            PublicKey newKey = null;
            byte[] newKeyPem = null;
            byte[] confirmation = null;
            while ((msg = read(is)) != null) {
                key = userKey(user);
                if (msg instanceof OrderListRequest) {
                    write(os, orderList(user, ((OrderListRequest) msg).getMaxItems()));
                } else if (msg instanceof OrderSignRequest) {
                    write(os, signOrder(user, key, (OrderSignRequest) msg));
                } else if (msg instanceof WatchdogRequest) {
                    boolean available = !orders(user).isEmpty();
                    boolean close = takeFlag("close");
                    boolean wakeup = takeFlag("wakeup");
                    log(user, "watchdog: availableOrder=" + available + " close=" + close + " wakeup=" + wakeup);
                    write(os, new WatchdogResponse(available, close, wakeup));
                } else if (msg instanceof RenewCertificateRequest) {
                    RenewCertificateRequest renew = (RenewCertificateRequest) msg;
                    if (!fingerprint(key).equals(renew.getCertFingerprint())
                            || !signatureService.verify(renew.getCert(), renew.getSign(), key)) {
                        log(user, "new key refused: bad signature or fingerprint");
                        write(os, new Error("Podpis nového klíče je neplatný"));
                        continue;
                    }
                    newKeyPem = renew.getCert();
                    newKey = new PEMPublicKeyServiceImpl().readPublicKey(new ByteArrayInputStream(newKeyPem));
                    confirmation = ("Potvrzuji nahrání nového klíče uživatele " + user + " s otiskem "
                            + fingerprint(newKey)).getBytes(StandardCharsets.UTF_8);
                    log(user, "new key received, fingerprint " + fingerprint(newKey));
                    write(os, new RenewCertificateResponse(newKeyPem, Status.OK.toString(), confirmation));
                } else if (msg instanceof RenewCertificateConfirmationRequest) {
                    RenewCertificateConfirmationRequest confirm = (RenewCertificateConfirmationRequest) msg;
                    if (newKey == null || !fingerprint(key).equals(confirm.getCertFingerprint())
                            || !signatureService.verify(confirmation, confirm.getSignedUploadKeyMessage(), key)) {
                        log(user, "new key confirmation refused");
                        write(os, new Error("Potvrzení nového klíče je neplatné"));
                        continue;
                    }
                    Files.write(new File(dataDir, "users/" + user + ".pub").toPath(), newKeyPem);
                    log(user, "new key registered, fingerprint " + fingerprint(newKey));
                    write(os, new RenewCertificateConfirmationResponse(fingerprint(newKey), Status.OK.toString()));
                    newKey = null;
                } else {
                    write(os, new Error("Neznámý požadavek"));
                }
            }
            log(user, "disconnected");
        } catch (Exception e) {
            log(user, "session ended: " + e);
        }
    }

    private ServerResponse orderList(String user, Integer maxItems) throws Exception {
        TreeMap<Long, File> pending = orders(user);
        List<OrderListResponse.Order> list = new ArrayList<OrderListResponse.Order>();
        for (Long id : pending.keySet()) {
            if (maxItems != null && list.size() >= maxItems) {
                break;
            }
            list.add(new OrderListResponse.Order(id, new String(Files.readAllBytes(pending.get(id).toPath()), StandardCharsets.UTF_8)));
        }
        log(user, "order list: " + list.size() + " of " + pending.size() + " sent");
        if (list.isEmpty()) {
            return new OrderListResponse();
        }
        return list.size() == 1 ? new OrderListResponse(list.get(0), pending.size())
                : new OrderListResponse(new OrderListResponse.Batch(list), pending.size());
    }

    private ServerResponse signOrder(String user, PublicKey key, OrderSignRequest request) throws Exception {
        File order = orders(user).get(request.getId());
        if (order == null) {
            log(user, "order " + request.getId() + ": no such pending order");
            return new Error("Pokyn " + request.getId() + " neexistuje");
        }
        if ("discard".equals(request.getAction())) {
            Files.delete(order.toPath());
            log(user, "order " + request.getId() + ": discarded");
            return new OrderSignResponse(Status.OK.toString());
        }
        if (!"sign".equals(request.getAction())) {
            return new Error("Neznámá akce " + request.getAction());
        }
        byte[] text = Files.readAllBytes(order.toPath());
        boolean valid = request.getSign() != null && fingerprint(key).equals(request.getCertFingerprint())
                && signatureService.verify(text, request.getSign(), key);
        log(user, "order " + request.getId() + ": signature " + (valid ? "valid" : "INVALID"));
        if (!valid) {
            return new OrderSignResponse(Status.FAIL.toString());
        }
        Files.delete(order.toPath());
        return new OrderSignResponse(Status.OK.toString());
    }

    /** The user's pending orders by id. */
    private TreeMap<Long, File> orders(String user) {
        TreeMap<Long, File> result = new TreeMap<Long, File>();
        File[] files = new File(dataDir, "orders/" + user).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.matches("\\d+\\.txt")) {
                    result.put(Long.valueOf(name.substring(0, name.length() - 4)), f);
                }
            }
        }
        return result;
    }

    private boolean takeFlag(String name) {
        return new File(dataDir, name).delete();
    }

    private PublicKey userKey(String user) throws Exception {
        File file = new File(dataDir, "users/" + user + ".pub");
        if (user == null || user.contains("/") || !file.isFile()) {
            return null;
        }
        return new PEMPublicKeyServiceImpl().readPublicKey(new FileInputStream(file));
    }

    private String fingerprint(PublicKey key) {
        return signatureService.messageDigestCalc(key.getEncoded());
    }

    private Object read(InputStream is) throws Exception {
        byte[] in = Protocol.decapsulationProtocol(is, 1 << 20);
        if (in == null) {
            return null;
        }
        Unmarshaller unmarshaller = requestContext.createUnmarshaller();
        return unmarshaller.unmarshal(new ByteArrayInputStream(in));
    }

    private void write(OutputStream os, ServerResponse response) throws Exception {
        Marshaller marshaller = responseContext.createMarshaller();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshal(response, out);
        Protocol.encapsulationProtocol(os, out.toByteArray());
    }

    private synchronized void log(String user, String text) {
        System.out.println("[stub] user=" + user + " " + text);
        System.out.flush();
    }
}
