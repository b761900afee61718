package cz.tordara.signer.client.service;

import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.client.config.SignerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prevod konfigurace stare verze podepisovace (properties soubor s jednim profilem: username,
 * certification, proxyType, proxyValue) na SignerConfig.
 */
public final class OldSignerPropertiesUtil {

	private static final Logger logger = LoggerFactory.getLogger(OldSignerPropertiesUtil.class);

	private OldSignerPropertiesUtil() {
	}

	/**
	 * @return konfigurace ze stareho souboru, nebo null, pokud soubor neexistuje, nelze jej
	 *         precist nebo neobsahuje uzivatele
	 */
	public static SignerConfig loadConfiguration(File oldConfigFile) {
		// A missing path or a directory yields null without a log entry; only read errors are
		// logged.
		if (oldConfigFile == null || !oldConfigFile.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream is = new FileInputStream(oldConfigFile)) {
			properties.load(is);
		} catch (Exception e) {
			logger.warn("Nelze nacist starou konfiguraci " + oldConfigFile.getAbsolutePath(), e);
			return null;
		}
		// A whitespace-only name counts as missing. The trimmed name becomes both the profile name
		// and the last profile, so the two match.
		String username = properties.getProperty("username", "").trim();
		if (username.isEmpty()) {
			return null;
		}
		SignerConfig config = new SignerConfig();
		List<SignerConfig.Profile> profiles = new ArrayList<SignerConfig.Profile>();
		// Certification is null when the key is absent from the file.
		profiles.add(new SignerConfig.Profile(username, properties.getProperty("certification")));
		config.setProfiles(profiles);
		config.setLastProfile(username);
		config.setProxyType(ProxyType.getProxy(properties.getProperty("proxyType")));
		// A missing proxyValue gives an empty string rather than null.
		config.setProxyValue(properties.getProperty("proxyValue", ""));
		logger.info("Prevzata konfigurace stare verze ze souboru " + oldConfigFile.getAbsolutePath());
		return config;
	}
}
