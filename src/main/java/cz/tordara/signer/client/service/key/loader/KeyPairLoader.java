package cz.tordara.signer.client.service.key.loader;

import cz.tordara.signer.client.service.key.provider.KeyPairLoaderProvider;

import java.io.File;
import java.security.KeyPair;

/**
 * Interface pro nacteni soukromeho klic a indentifikacni certifikatu.
 */
public interface KeyPairLoader {

	/**
	 * Nacte indentifikacni klic a certifikat.
	 * @param privateKeyLocation umisteni soukromeho klice
	 * @param password heslo pro dešifrovani soukromeho klice
	 * @return asymetricky par klic a certifikat
	 * @throws Exception
	 */
	KeyPair loadKey(String privateKeyLocation, String password) throws Exception;

	/**
	 * Vrati KeyPairLoaderProvider, ktery "umi" zpracovat zadany klic.
	 * @param keyFile soukromy klic 
	 * @return KeyPairLoaderProvider, ktere umi zpracovat zadany klic
	 */
	KeyPairLoaderProvider getLoaderForKey(File keyFile);
	
}
