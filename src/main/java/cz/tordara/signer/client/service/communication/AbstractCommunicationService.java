package cz.tordara.signer.client.service.communication;

import cz.tordara.signer.client.config.ProxyType;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Spolecny zaklad komunikacnich sluzeb: vytvoreni TLS kanalu primo nebo pres proxy.
 */
public abstract class AbstractCommunicationService implements CommunicationService {

	/**
	 * Vytvori TLS socket na zadany server. Pro NONE primo, jinak pres proxy zadanou jako
	 * "host:port" typu HTTP, SOCKS nebo SOCKS_AUTH (jmeno a heslo ze systemovych vlastnosti
	 * java.net.socks.username a java.net.socks.password).
	 */
	protected SSLSocket getSocket(String hostname, Integer port, ProxyType proxyType, String proxy) throws IOException {
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket socket;
		if (proxyType == ProxyType.NONE) {
			socket = (SSLSocket) factory.createSocket(hostname, port);
		} else {
			// The value is split at the last colon, e.g. "example:3128" gives host "example" and
			// port 3128. A value without a colon throws StringIndexOutOfBoundsException, and a
			// non-numeric port throws NumberFormatException.
			int colon = proxy.lastIndexOf(':');
			InetSocketAddress proxyAddress = new InetSocketAddress(proxy.substring(0, colon).trim(),
					Integer.parseInt(proxy.substring(colon + 1).trim()));
			if (proxyType == ProxyType.SOCKS_AUTH) {
				// Authenticator.setDefault is JVM-wide and replaces any authenticator already
				// installed.
				Authenticator.setDefault(new SocksAuthenticator());
			}
			Socket tunnel = new Socket(new Proxy(proxyType == ProxyType.HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS, proxyAddress));
			// An unresolved address, so the proxy resolves the server name.
			tunnel.connect(InetSocketAddress.createUnresolved(hostname, port));
			// With autoClose true, closing the TLS socket also closes the tunnel.
			socket = (SSLSocket) factory.createSocket(tunnel, hostname, port, true);
		}
		// Forcing the handshake here makes TLS failures surface from getSocket, which lets connect
		// fall back to the backup host.
		socket.startHandshake();
		return socket;
	}

	/**
	 * Prihlasovaci udaje SOCKS proxy ze standardnich systemovych vlastnosti JVM.
	 */
	private static class SocksAuthenticator extends Authenticator {
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			String username = System.getProperty("java.net.socks.username");
			String password = System.getProperty("java.net.socks.password");
			// Credentials are given only to SOCKS5 requests; a missing password becomes an empty
			// one.
			if (username == null || !"SOCKS5".equals(getRequestingProtocol())) {
				return null;
			}
			return new PasswordAuthentication(username, password != null ? password.toCharArray() : new char[0]);
		}
	}
}
