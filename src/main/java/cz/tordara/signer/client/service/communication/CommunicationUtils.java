package cz.tordara.signer.client.service.communication;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pomocne metody pro praci se streamy.
 */
public final class CommunicationUtils {

	private static final Logger logger = LoggerFactory.getLogger(CommunicationUtils.class);

	private CommunicationUtils() {
	}

	/**
	 * Zavre stream a chybu pouze zaloguje; null se ignoruje.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				// Only IOException is caught; a runtime exception from close still propagates.
				closeable.close();
			} catch (IOException e) {
				logger.warn("Chyba pri zavirani streamu", e);
			}
		}
	}
}
