package cz.tordara.signer.client.service.config;

import cz.tordara.signer.client.config.SignerConfig;

/**
 * Interface pro obsluhu konfigurace uzivatele.
 */
public interface ConfigService {

	/**
	 * Ulozi zadanou konfiguraci.
	 *
	 * @param config
	 *            konfigurace pro ulozeni
	 * @throws ConfigServiceException
	 */
	void saveConfig(SignerConfig config) throws ConfigServiceException;

	/**
	 * Nacte konfigurace uzivatele.
	 *
	 * @return konfigurace uzivatele
	 * @throws ConfigServiceException
	 */
	SignerConfig loadConfig() throws ConfigServiceException;
}
