/*
 * Loads a key pair from a private-key file by handing it to the first registered
 * KeyPairLoaderProvider that accepts the file's format. loadKey checks the provider list and the
 * file, chooses a provider through getLoaderForKey, and passes it the file and password. Both
 * methods are synchronized on this instance, so concurrent lookups and loads run one at a time.
 */
package cz.tordara.signer.client.service.key.loader;

import cz.tordara.signer.client.service.key.provider.KeyPairLoaderProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyPair;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementace sluzby pro nacteni indentifikacniho klice a certifikatu.
 */
public class KeyPairLoaderImpl implements KeyPairLoader {

	/**
	 * logger
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * jednotlive funkcionality pro nacitani klicu
	 */
	private final List<KeyPairLoaderProvider> providers;
	
	/**
	 * @param providers funkcionality pro nacitani klicu
	 */
	public KeyPairLoaderImpl(List<KeyPairLoaderProvider> providers) {
		this.providers = providers;
	}	

	/* (non-Javadoc)
	 * @see cz.tordara.signer.client.service.key.loader.KeyPairLoader#loadKey(java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized KeyPair loadKey(String privateKeyLocation, String password) throws Exception { 
		// A null list fails here, and an empty list fails below because getLoaderForKey finds no
		// match; both cases throw UnsupportedOperationException.
		if (providers != null) {
			File file = new File(privateKeyLocation);
			if(file.exists() && file.isFile()) {
				KeyPairLoaderProvider provider = getLoaderForKey(file);
				// getLoaderForKey returns null when no provider accepts the file.
				if (provider == null) {
					throw new UnsupportedOperationException("Nepodporovany format souboru se soukromym klicem");
				}
				return provider.loadKey(file, password);
			} else {
				throw new FileNotFoundException("Soubor se soukromym klicem neexistuje");
			}
		} else {
			throw new UnsupportedOperationException("Neni registrovan zadny provider pro cetni soukromeho klice");
		}
	}

	@Override
	public synchronized KeyPairLoaderProvider getLoaderForKey(File keyFile) {
		KeyPairLoaderProvider provider = null;
		logger.info("Detekovani spravneho key loaderu");
		// Providers are asked in list order and the first acceptance wins, so the list order
		// decides who handles a file that several providers could read.
		for (KeyPairLoaderProvider p : providers) {
			if (p.isKeySupported(keyFile)) {
				provider = p;
				break;
			}
		}
		if (provider == null) {
			logger.info("Nenalezen zadny odpovidajici key loader.");
		}
		return provider;
	}
}
