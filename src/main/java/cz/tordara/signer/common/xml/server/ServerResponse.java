package cz.tordara.signer.common.xml.server;

/**
 * XML message sent from the server to clients (Signer).
 */
public interface ServerResponse {

}
