package cz.tordara.signer.client.service.communication;

import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.common.xml.client.ClientRequest;
import cz.tordara.signer.common.xml.server.ServerResponse;

import java.security.PrivateKey;

import javax.net.ssl.SSLSocket;

/**
 * Komunikacni sluzba se serverem.
 */
public interface CommunicationService {

	/**
	 * Navaze spojeni se serverem a provede handshake.
	 *
	 * @return autorizovany komunikacni kanal
	 */
	SSLSocket connect(String username, PrivateKey privateKey, String publicKeyFingerPrint, ProxyType proxyType, String proxy) throws CommunicationServiceException;

	/**
	 * Uzavre komunikacni kanal.
	 */
	void disconnect(SSLSocket socket);

	/**
	 * Zasle pozadavek a vrati odpoved serveru.
	 */
	ServerResponse request(SSLSocket socket, ClientRequest request) throws CommunicationServiceException;
}
