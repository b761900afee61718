package cz.tordara.signer.common.xml.client;

/**
 * Rozhrani pro zpravy klienta.
 */
public interface ClientRequest {
	
}
