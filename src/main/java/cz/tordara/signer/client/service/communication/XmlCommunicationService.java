/*
 * Opens an authenticated SSL connection to a signing server and exchanges XML messages over it.
 * connect tries the primary host and then the backup host on the same port. It then runs a
 * handshake: the server hello and its version, the client hello, the server's challenge signed
 * with the private key, and the auth result. It returns the socket for later request calls.
 * request sends one marshalled ClientRequest and reads one ServerResponse, and write and read
 * frame each message through Protocol. The public methods are synchronized, so they take turns
 * with the one marshaller and unmarshaller, and the setters must run before connect.
 */
package cz.tordara.signer.client.service.communication;

import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.common.constant.ProtocolVersion;
import cz.tordara.signer.common.constant.Status;
import cz.tordara.signer.common.protocol.Protocol;
import cz.tordara.signer.common.service.SignatureService;
import cz.tordara.signer.common.xml.client.AuthSignature;
import cz.tordara.signer.common.xml.client.ClientRequest;
import cz.tordara.signer.common.xml.client.Hello;
import cz.tordara.signer.common.xml.client.OrderListRequest;
import cz.tordara.signer.common.xml.client.OrderSignRequest;
import cz.tordara.signer.common.xml.client.RenewCertificateConfirmationRequest;
import cz.tordara.signer.common.xml.client.RenewCertificateRequest;
import cz.tordara.signer.common.xml.client.WatchdogRequest;
import cz.tordara.signer.common.xml.server.AuthResult;
import cz.tordara.signer.common.xml.server.AuthToken;
import cz.tordara.signer.common.xml.server.OrderListResponse;
import cz.tordara.signer.common.xml.server.OrderSignResponse;
import cz.tordara.signer.common.xml.server.RenewCertificateConfirmationResponse;
import cz.tordara.signer.common.xml.server.RenewCertificateResponse;
import cz.tordara.signer.common.xml.server.ServerResponse;
import cz.tordara.signer.common.xml.server.WatchdogResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import javax.net.ssl.SSLSocket;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Komunikacni sluzba. Pouziva pro komunikaci XML.
 * Integrace komunikacni sluzby.
 *
 */
public class XmlCommunicationService extends AbstractCommunicationService {

    /**
     * Number of letters or digits that must follow the "AuthToken:" prefix of a challenge, so a
     * valid challenge is 138 characters long.
     */
    private static final Integer challengeLength = 128;
    private String hostname;
    private String backupHostname;
    private Integer port;
    /**
     * Used by read to build the stream reader, so the entity and DTD settings made in the
     * constructor apply to every response.
     */
    private XMLInputFactory xmlInputFactory;
    /**
     * Built from the response context, so it can only produce server classes, including both the
     * server Hello and Error.
     */
    private Unmarshaller unmarshaller;
    /**
     * Built from the request context, so it handles only client request classes.
     */
    private Marshaller marshaller;
    private SignatureService signatureService;

    private Logger log = LoggerFactory.getLogger(XmlCommunicationService.class);

    public XmlCommunicationService() {
	// If a JAXB context cannot be built, the error is only logged and the marshaller and
	// unmarshaller stay null, so later writes are logged and reads return null.
	try {
	    JAXBContext requestContext = JAXBContext.newInstance(AuthSignature.class, Hello.class, OrderListRequest.class, OrderSignRequest.class,
		    RenewCertificateRequest.class, WatchdogRequest.class,
		    RenewCertificateConfirmationRequest.class);

	    JAXBContext responseContext = JAXBContext.newInstance(cz.tordara.signer.common.xml.server.Hello.class,
		    AuthResult.class, AuthToken.class,
		    OrderListResponse.class, OrderSignResponse.class,
		    RenewCertificateResponse.class,
		    WatchdogResponse.class,
		    cz.tordara.signer.common.xml.server.Error.class,
		    RenewCertificateConfirmationResponse.class);

	    xmlInputFactory = XMLInputFactory.newFactory();
	    // The parser will not resolve external entities or DTDs in server replies.
	    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

	    marshaller = requestContext.createMarshaller();
	    unmarshaller = responseContext.createUnmarshaller();
	} catch (JAXBException e) {
	    log.error("Chyba pri vytvareni xml kontextu ", e);
	}
    }

    /**
     * Returns only a socket that has passed the full handshake; every failure becomes a
     * CommunicationServiceException carrying a Czech message meant for the user.
     */
    @Override
    public synchronized SSLSocket connect(String username, PrivateKey privateKey, String publicKeyFingerPrint, ProxyType proxyType, String proxy) throws CommunicationServiceException {
	log.info("Pokus o pripojeni na server: " + hostname + ":" + port);
	SSLSocket socket = null;
	// Stays true until the last handshake step succeeds, so the finally block closes the socket on
	// every other exit, including unchecked exceptions.
	boolean error = true;
	try {
	    socket = getSocket(hostname, port, proxyType, proxy);
	} catch (Exception e) {
	    log.warn("Nelze vytvorit socket pro komunikaci ze serverem", e);
	}
	// The socket is null when the primary getSocket call threw; a failure on the backup host
	// throws before the handshake try block, so no disconnect is needed there.
	if (socket == null) {
	    log.info("Pokus o pripojeni na zalozni server: " + backupHostname + ":" + port);
	    try {
		socket = getSocket(backupHostname, port, proxyType, proxy);
	    } catch (Exception e) {
		log.warn("Nelze vytvorit socket pro komunikaci ze zaloznim serverem", e);
		throw new CommunicationServiceException("Nelze navázat spojení se serverem. Zkontrolujte v nastavení aplikace adresu Proxy serveru nebo se obraťte na Vašeho síťového administrátora.");
	    }
	}
	try {
	    InputStream is = socket.getInputStream();
	    OutputStream os = socket.getOutputStream();

	    // Hello 1 - server hello
	    log.info("Zacatek navazovani komunikace");
	    // read returns null if the connection closed or the reply could not be parsed, and null
	    // fails the instanceof check, so it is reported as an unknown protocol.
	    ServerResponse serverResponse = read(is, unmarshaller);
	    if (!(serverResponse instanceof cz.tordara.signer.common.xml.server.Hello)) {
		log.info("Klientska aplikace nedokaze rozpoznat komunikacni protokol serveru");
		throw new CommunicationServiceException("Neznamy komunikační protokol");
	    }
	    cz.tordara.signer.common.xml.server.Hello hello = (cz.tordara.signer.common.xml.server.Hello) serverResponse;
	    // Only an exact match with the version 1.0 string is accepted.
	    if (!hello.getVersion().equals(ProtocolVersion.VERSION_1_0.toString())) {
		log.info("Klientska aplikace nepodporuje komunikacni protokol serveru");
		throw new CommunicationServiceException("Nepodporovana verze komunikačního protokolu");
	    }
	    // Hello 2 - client hello
	    write(os, marshaller, new Hello(username, ProtocolVersion.VERSION_1_0.toString(), publicKeyFingerPrint, proxyType.toString(), proxy));
	    // Hello 3 - auth token
	    serverResponse = read(is, unmarshaller);
	    // An Error reply ends the handshake with the server's description; any other reply, or a
	    // null from read (connection closed or unparsable reply), as a failed connection.
	    if (!(serverResponse instanceof AuthToken)) {
		if (!(serverResponse instanceof cz.tordara.signer.common.xml.server.Error)) {
		    throw new CommunicationServiceException("Pokus o připojení selhal");
		}
		cz.tordara.signer.common.xml.server.Error err = (cz.tordara.signer.common.xml.server.Error) serverResponse;
		throw new CommunicationServiceException(err.getDescription());
	    }
	    AuthToken authToken = (AuthToken) serverResponse;
	    byte[] challenge = authToken.getChallenge();
	    // The bytes are decoded with the platform default charset, and matches needs the whole
	    // string to fit, for example "AuthToken:" followed by exactly 128 alphanumerics; a
	    // 127-character tail is rejected.
	    if (!new String(challenge).matches("(AuthToken:)([0-9A-Za-z]{" + challengeLength + "})")) {
		log.info("Nelze provest autorizaci, chybný challenge");
		throw new CommunicationServiceException("Nelze provést autorizaci - chybný challenge");
	    }
	    // The cast requires an RSA key; a 2048-bit modulus gives true, a 1024-bit modulus gives
	    // false.
	    boolean newKey = ((RSAPrivateKey) privateKey).getModulus().bitLength() > 1024;
	    // The whole challenge, prefix included, is signed; the InvalidKeyException and
	    // SignatureException catches below cover this sign call.
	    write(os, marshaller, new AuthSignature(signatureService.sign(authToken.getChallenge(), privateKey), publicKeyFingerPrint, newKey));
	    serverResponse = read(is, unmarshaller);
	    if (!(serverResponse instanceof AuthResult)) {
		if (!(serverResponse instanceof cz.tordara.signer.common.xml.server.Error)) {
		    throw new CommunicationServiceException("Pokus o připojení selhal");
		}
		cz.tordara.signer.common.xml.server.Error err = (cz.tordara.signer.common.xml.server.Error) serverResponse;
		log.info("Autorizace v prubehu handshake selhala z duvodu: " + err.getDescription());
		throw new CommunicationServiceException(err.getDescription());
	    }
	    AuthResult authResult = (AuthResult) serverResponse;
	    // The status must equal the string form of Status.OK; any other value ends the handshake.
	    if (!authResult.getStatus().equals(Status.OK.toString())) {
		log.info("Nelze provest autorizaci");
		throw new CommunicationServiceException("Nelze provést autorizaci");
	    }

	    log.info("Handshake proveden uspesne. Komunikace navazana.");
	    error = false;
	    return socket;
	} catch (CommunicationServiceException e) {
	    throw e;
	} catch (IOException e) {
	    log.warn("Pokus o pripojeni selhal", e);
	    throw new CommunicationServiceException("Pokus o připojení selhal");
	} catch (InvalidKeyException e) {
	    log.warn("Nelze nacist privátni klic", e);
	    throw new CommunicationServiceException("Nelze načíst privátní klíč");
	} catch (SignatureException e) {
	    log.warn("Nelze provest autorizace", e);
	    throw new CommunicationServiceException("Nelze provést autorizace");
	} finally {
	    if (error) {
		disconnect(socket);
	    }
	}
    }

    @Override
    public synchronized void disconnect(SSLSocket socket) {
	log.info("Odpojovani od serveru");

	if (socket == null) {
	    return;
	} else {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
		try {
		    is = socket.getInputStream();
		    os = socket.getOutputStream();
		} catch (Exception e) {
		    log.warn("Potize pri ziskavani input/output streamu pro cteni/zapis komunikace se serverem ", e);
		}
	    } finally {
		CommunicationUtils.closeQuietly(is);
		CommunicationUtils.closeQuietly(os);
		if (socket != null && !socket.isClosed()) {
		    try {
			socket.close();
		    } catch (IOException e) {
			log.warn("Potize pri zavirani spojeni se serverem.", e);
		    }
		}
	    }
	}
    }

    @Override
    public synchronized ServerResponse request(SSLSocket socket, ClientRequest request) throws CommunicationServiceException {
	try {
	    write(socket.getOutputStream(), marshaller, request);
	    ServerResponse serverResponse = read(socket.getInputStream(), unmarshaller);
	    // A server Error reply is turned into an exception carrying the server's description
	    // instead of being returned.
	    if (serverResponse instanceof cz.tordara.signer.common.xml.server.Error) {
		throw new CommunicationServiceException(((cz.tordara.signer.common.xml.server.Error) serverResponse).getDescription());
	    }
	    return serverResponse;
	} catch (CommunicationServiceException e) {
	    throw e;
	} catch (Exception e) {
	    log.warn("Interni chyba aplikace", e);
	    throw new CommunicationServiceException("Interni chyba aplikace");
	}
    }

    /**
     * Marshals into a buffer first, so the whole message is ready before Protocol frames it;
     * errors are only logged, so the caller learns of a failed write only through the next read.
     */
    private void write(OutputStream os, Marshaller marshaller, ClientRequest request) {
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    marshaller.marshal(request, baos);
	    byte[] out = baos.toByteArray();
	    // UTF-8 is used here only to log the text, matching JAXB's default marshalling encoding.
	    log.debug("OUT: " + new String(out, "UTF-8"));
	    Protocol.encapsulationProtocol(os, out);
	} catch (Exception e) {
	    log.error("Chyba pri pokusu o zapis pozadavku do komunikacniho kanalu serveru.", e);
	}
    }

    private ServerResponse read(InputStream is, Unmarshaller unmarshaller) {

	ByteArrayInputStream bais = null;
	try {
	    // A null from decapsulation means no message was read and is passed on as null.
	    byte[] in = Protocol.decapsulationProtocol(is, Integer.MAX_VALUE);
	    if (in == null) {
		return null;
	    } else {
		log.debug("IN:  " + new String(in, "UTF-8"));
		bais = new ByteArrayInputStream(in);
		// A reply whose root is not a ServerResponse throws ClassCastException, which is caught
		// below and yields null.
		return (ServerResponse) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(bais));
	    }
	} catch (Exception e) {
	    log.error("Chyba pri pokusu o cteni odpovedi z komunikacniho kanalu serveru", e);
	} finally {
	    if (bais != null) {
		try {
		    bais.close();
		} catch (IOException e) {
		    log.error("Chyba pri uzavirani streamu", e);
		}
	    }
	}
	// Reached only after an exception, so every failure in read gives null instead of throwing.
	return null;
    }

    public void setHostname(String hostname) {
	this.hostname = hostname;
    }

    public void setBackupHostname(String backupHostname) {
	this.backupHostname = backupHostname;
    }

    public void setPort(Integer port) {
	this.port = port;
    }

    /**
     * The signature service is used only by connect to sign the server's challenge.
     */
    public void setSignatureService(SignatureService signatureService) {
	this.signatureService = signatureService;
    }
}
