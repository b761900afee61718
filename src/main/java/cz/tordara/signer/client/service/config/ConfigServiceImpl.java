/*
 * Saves the user's SignerConfig as formatted XML in a file under a folder of the home directory,
 * and reads it back with schema validation. loadConfig reads the new-format file when it exists.
 * Otherwise it asks OldSignerPropertiesUtil to read the older file from the same folder and, on
 * success, writes the result in the new format so that later loads take the XML path. Every
 * failure reaches the caller as a ConfigServiceException that carries only the underlying message.
 */
package cz.tordara.signer.client.service.config;

import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.service.FileFromHomeFolderLoaderUtil;
import cz.tordara.signer.client.service.OldSignerPropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementace sluzby pro obsluhu konfigurace uzivatele.
 */
public class ConfigServiceImpl implements ConfigService {

	/**
	 * nazev konfiguracniho souboru nove verze
	 */
	private final String fileName;

	/**
	 * nazev starsi verze konfiguracniho souboru stare verze
	 */
	private final String oldFileName;

	/**
	 * nazev ubloziste pod domovskym adresarem
	 */
	private final String folderName;
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * @param fileName
	 *            nazev konfiguracniho souboru nove verze
	 * @param oldFileName
	 *            nazev starsi verze konfiguracniho souboru stare verze
	 * @param folderName
	 *            nazev ubloziste pod domovskym adresarem
	 */
	public ConfigServiceImpl(String fileName, String oldFileName, String folderName) {
		// The names are only stored here. Each call resolves the file again through
		// FileFromHomeFolderLoaderUtil, so nothing is read or created until saveConfig or
		// loadConfig runs.
		this.fileName = fileName;
		this.oldFileName = oldFileName;
		this.folderName = folderName;
	}

	@Override
	public void saveConfig(SignerConfig config) throws ConfigServiceException{
		try {
			File configFile = FileFromHomeFolderLoaderUtil.getFileFromHomeDirectory(folderName, fileName);
			logger.info("Ukladani uzivatelske konfigurace do souboru " + (configFile != null ? configFile.getAbsolutePath() : "null"));
			JAXBContext context = JAXBContext.newInstance(SignerConfig.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(config, configFile);
		} catch (Exception e) {
			logger.warn("Chyba pri ukladani uzivatelske konfigurace", e);
			// JAXB setup errors and write errors end up here too; the stack trace appears only in
			// this log entry.
			throw new ConfigServiceException(e.getMessage());
		}
	}

	@Override
	public SignerConfig loadConfig() throws ConfigServiceException {
		try {
			File configFile = FileFromHomeFolderLoaderUtil.getFileFromHomeDirectory(folderName, fileName);
			logger.info("Nacitani uzivatelske konfigurace ze souboru " + (configFile != null ? configFile.getAbsolutePath() : "null"));
			// Only an existing regular file takes the XML path; a missing path or a directory
			// falls through to the old-format import.
			if (configFile.exists() && configFile.isFile()) {
				// validace
				JAXBContext context = JAXBContext.newInstance(SignerConfig.class);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				try {
					// A schema failure is not fatal: generateSchema logs and returns null, and
					// setSchema(null) turns validation off, so the file is then read without
					// schema checks.
					unmarshaller.setSchema(generateSchema(SignerConfig.class, context));
				} catch (Exception e) {
					logger.warn("Validacni schema pro konfiguracni soubor se nepodarilo nacist.");
				}
				// The collector records every event instead of stopping at the first, so the check
				// below can filter by severity and the catch can log every message.
				ValidationEventCollector validationCollector = new ValidationEventCollector();
				unmarshaller.setEventHandler(validationCollector);
				SignerConfig config = null;
				try {
					config = (SignerConfig) unmarshaller.unmarshal(configFile);
					// The collector lets unmarshalling go on after an error, so such a file is refused here.
					for (ValidationEvent event : validationCollector.getEvents()) {
						if (event.getSeverity() == ValidationEvent.ERROR) {
							throw new UnmarshalException(event.getMessage());
						}
					}
				} catch (UnmarshalException e) {
					for (ValidationEvent event : validationCollector.getEvents()) {
						logger.warn("Validace konfiguracniho souboru selhala! Zprava:[" + event.getMessage() + "]");
					}
					// This is thrown inside the outer try, so the outer catch logs it again and
					// rethrows it with the same message.
					throw new ConfigServiceException("Validace konfiguračního souboru selhala.");
				}
				StringBuilder configString = new StringBuilder();
				configString.append(" Proxy:" + config.getProxyType().toString());
				configString.append(" ProxyValue:" + config.getProxyValue());
				configString.append(" lastProfile:" + config.getLastProfile());
				for(SignerConfig.Profile p : config.getProfiles()) {
					configString.append(" profile:" + p.getUsername());
					configString.append(" keyLocation:" + p.getCertLocation());
				}
				logger.info("Uzivatelska konfigurace nactena s parametry=" + configString.toString());
				return config;
			} else {
				logger.info("Soubor s uzivatelskou konfiguraci neexistuje. Pokus o nacteni konfigurace stareho podepisovace.");
				// When the utility returns null, nothing is saved and the caller gets null.
				SignerConfig config = OldSignerPropertiesUtil.loadConfiguration(FileFromHomeFolderLoaderUtil.getFileFromHomeDirectory(folderName, oldFileName));
				if (config != null) {
					// Saving writes the new-format file, so the next loadConfig skips this branch;
					// if the save fails, the whole load fails.
					this.saveConfig(config);
				}
				return config;
			}
		} catch (Exception e) {
			logger.warn("Chyba pri nacitani uzivatelske konfigurace", e);
			throw new ConfigServiceException(e.getMessage());
		}
	}
	
	/**
	 * Generates XML Schema documents from the JAXB mapping in memory and compiles them into one
	 * Schema; clazz is used only in the log message. Any failure yields null instead of an
	 * exception.
	 */
	private Schema generateSchema(Class<?> clazz, JAXBContext context) {
		try {
			final List<ByteArrayOutputStream> outs = new ArrayList<ByteArrayOutputStream>();
	        context.generateSchema(new SchemaOutputResolver() {
	            @Override
	            public Result createOutput(String namespaceUri, String suggestedFileName) throws IOException {
	                final ByteArrayOutputStream out = new ByteArrayOutputStream();
	                outs.add(out);
	                final StreamResult streamResult = new StreamResult(out);
	                streamResult.setSystemId("");
	                return streamResult;
	            }
	        });
			// The buffers are complete only after context.generateSchema returns. They become
			// sources that the factory compiles together.
			StreamSource[] sources = new StreamSource[outs.size()];
			for (int i = 0; i < outs.size(); i++) {
				final ByteArrayOutputStream out = outs.get(i);
				sources[i] = new StreamSource(new ByteArrayInputStream(out.toByteArray()), "");
			}
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			return sf.newSchema(sources);
		} catch (Exception e) {
			logger.warn("Nepodarilo se vytvorit XML schema pro JAXB tridu " + clazz.getName() + ".");
			return null;
		}
	}
}
