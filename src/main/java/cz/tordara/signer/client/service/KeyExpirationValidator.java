package cz.tordara.signer.client.service;

/**
 * Hlida dobu necinnosti od posledniho pouziti klice; po jejim vyprseni je klic povazovan za
 * expirovany.
 */
public class KeyExpirationValidator {

	/** Doba necinnosti v milisekundach, po ktere klic expiruje (10 minut). */
	private static final long TIMEOUT = 10 * 60 * 1000L;

	/**
	 * Counting starts at construction, so a fresh validator is valid for the first ten minutes.
	 */
	private long timestampOfLastUse = System.currentTimeMillis();

	/**
	 * Zaznamena aktualni cas jako okamzik posledniho pouziti klice.
	 */
	public synchronized void updateTimestampOfLastUse() {
		timestampOfLastUse = System.currentTimeMillis();
	}

	/**
	 * @return true, pokud od posledniho pouziti klice uplynulo vice nez TIMEOUT
	 */
	public synchronized boolean isKeyExpirated() {
		// The comparison is strictly greater, so at exactly 600000 ms since last use the key still
		// counts as valid.
		return System.currentTimeMillis() - timestampOfLastUse > TIMEOUT;
	}
}
