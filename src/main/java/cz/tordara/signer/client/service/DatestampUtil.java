package cz.tordara.signer.client.service;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Datove razitko do nazvu souboru.
 */
public final class DatestampUtil {

	private DatestampUtil() {
	}

	/**
	 * @return aktualni datum ve tvaru yyyyMMdd
	 */
	public static String generateDatestamp() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; it uses
		// the default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
}
