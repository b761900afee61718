package cz.tordara.signer.client.service.key.provider;

import java.io.File;
import java.security.KeyPair;

/**
 *	Interface jednotlivych funkcionalit poskytovatelu klicu.
 */
public interface KeyPairLoaderProvider {

	/**
	 * Nacte indentifikacni klic a certifikat v origin formatu.
	 * @param fileToLoad soubor se soukromym klicem
	 * @param password heslo pro desifrovani soukromeho klice
	 * @return asymetricky par klicu a certifikat
	 * @throws Exception
	 */
	KeyPair loadKey(File fileToLoad, String password) throws Exception;
	
	/**
	 * Je zadany soukromy klic v podporame formatu.
	 * @param keyFile soukromy klic
	 * @return true pokud je zadany soukromy klic v podporame formatu.
	 */
	boolean isKeySupported(File keyFile);
}
