/*
 * Builds, once per process, the shared set of services the signer client uses, and holds the
 * session state that links them. The private constructor reads localized texts and internal
 * settings from classpath property files. It then uses those settings to configure the signature,
 * config, key loading, key generation and communication services, and finally loads the user
 * configuration. A session runs in this order: loadKey reads a key pair from the selected
 * profile's certificate location, and connect opens the socket with that pair. If the socket
 * connects, connect stores the pair and calls loadOrders; disconnect clears socket, key pair and
 * orders together.
 */
package cz.tordara.signer.client;

import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.config.SignerConfig.Profile;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.service.KeyExpirationValidator;
import cz.tordara.signer.client.service.communication.CommunicationService;
import cz.tordara.signer.client.service.communication.CommunicationServiceException;
import cz.tordara.signer.client.service.communication.XmlCommunicationService;
import cz.tordara.signer.client.service.config.ConfigService;
import cz.tordara.signer.client.service.config.ConfigServiceException;
import cz.tordara.signer.client.service.config.ConfigServiceImpl;
import cz.tordara.signer.client.service.key.generator.KeyPairGenerator;
import cz.tordara.signer.client.service.key.generator.KeyPairGeneratorImpl;
import cz.tordara.signer.client.service.key.loader.KeyPairLoader;
import cz.tordara.signer.client.service.key.loader.KeyPairLoaderImpl;
import cz.tordara.signer.client.service.key.provider.KeyPairLoaderProvider;
import cz.tordara.signer.client.service.key.provider.W3CKeyPairLoaderProvider;
import cz.tordara.signer.common.privatekey.PrivateKeyService;
import cz.tordara.signer.common.privatekey.XmlPrivateKeyServiceImplW3C;
import cz.tordara.signer.common.publickey.PEMPublicKeyServiceImpl;
import cz.tordara.signer.common.publickey.PublicKeyService;
import cz.tordara.signer.common.service.SignatureService;
import cz.tordara.signer.common.service.SignatureServiceImpl;
import cz.tordara.signer.common.xml.client.OrderListRequest;
import cz.tordara.signer.common.xml.server.OrderListResponse;
import cz.tordara.signer.common.xml.server.OrderListResponse.Order;
import cz.tordara.signer.common.xml.server.ServerResponse;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Struktura (kontejner) uchovavajici pouzivane servisy, zdroje a pod. 
 */

public final class SignerContainer {
	
	/**
	 * Set by the first getInstance call and then kept for the life of the process.
	 */
	private static SignerContainer singletonInstance = null;
	
	private static final Logger logger = LoggerFactory.getLogger(SignerContainer.class);	
	
	/**
	 * Localized texts from messages/message.properties; the constructor also uses them for the
	 * config load error dialog.
	 */
	private ResourceBundle messageSource;
	/**
	 * Internal settings from properties/config.properties that supply config file names, the crypt
	 * algorithm, key length, servers and port.
	 */
	private ResourceBundle configProperties;	

	private final PrivateKeyService privateKeyService;
	private final PublicKeyService publicKeyService;
	private final CommunicationService communicationService;
	private final KeyExpirationValidator keyExpirationValidator;
	private final KeyPairLoader keyPairLoader;
	private final KeyPairGenerator keyPairGenerator;
	private final ConfigService configService;
	
	/**
	 * Same value from signature.key.cryptalgorithm that is passed to SignatureServiceImpl.
	 */
	private final String cryptography;
	
	private SignatureService signatureService;
	/**
	 * Counted as a live connection only when non-null, not closed and connected, as isConnected
	 * checks.
	 */
	private SSLSocket socket;
	/**
	 * Set by connect only after the socket connects; while null, isKeyExpirated reports true.
	 */
	private KeyPair keyPair;
	private SignerConfig signerConfig;
	/**
	 * Orders from the last successful loadOrders; null when the server sent none or after
	 * disconnect.
	 */
	private List<Order> orderList;
	
	/**
	 * Get instance of singleton.
	 */
	public static SignerContainer getInstance() {
		// The first call runs the whole constructor, including file reads, service setup and
		// possibly an error dialog.
		if(singletonInstance == null) {
			singletonInstance = new SignerContainer();
		}
		
		return singletonInstance;
	}
	
	/**
	 * Only stored here; callers set and read it around signing work.
	 */
	private boolean signingInProcess = false;
	
	private SignerContainer() {
		
		//zaloveni zdroju a konfigurace
		try{
		logger.info("Nacitani defaultnich lokalizovanych textu aplikace");
		// An IOException while reading either property file ends the process with status -1, so
		// the client cannot start without these texts and settings.
		InputStream resource = Main.class.getClassLoader().getResourceAsStream("messages/message.properties");
		this.messageSource = new PropertyResourceBundle(resource);
		resource.close();
		logger.info("Defaultni lokalizovane texty aplikace nacteny");
		
		logger.info("Nacitani interniho konfiguracniho souboru aplikace");
		resource = Main.class.getClassLoader().getResourceAsStream("properties/config.properties");
		this.configProperties = new PropertyResourceBundle(resource);
		resource.close();
		logger.info("Interni konfiguracni soubor aplikace nacten");
		logger.info("Nazev defaultniho souboru konfigurace:" + configProperties.getString("config.filename"));
		logger.info("Nazev stareho souboru konfigurace:" + configProperties.getString("config.oldfilename"));
		logger.info("Defaultni nazev slozky s uzivatelskou konfiguraci:" + configProperties.getString("config.foldername"));
		
		logger.info("Spousteni podepisovaciho servisu");
		// A NoSuchAlgorithmException from the signature service also ends the process with status
		// -1, before any other service is created.
		this.signatureService = new SignatureServiceImpl(configProperties.getString("signature.key.cryptalgorithm"));
		logger.info("Podepisovaci service spusten");
		}catch (IOException e1) {
			logger.error("Nezdarilo se otevrit zdroj s lokalizacnima textama ci zdroj s vnitrni konfiguraci", e1);
			System.exit(-1);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Nezdarilo se inicializovat kryptograficky algoritmus", e);
			System.exit(-1);
		}
		
		//nastaveni kryptografie
		this.cryptography = configProperties.getString("signature.key.cryptalgorithm");
		
		//nastaveni sluzby pro praci s konfiguraci
		logger.info("Spousteni konfiguracniho servisu");
		// These three names go to ConfigServiceImpl in the same order: current file, old file,
		// folder.
		String fileName = configProperties.getString("config.filename");
		String oldFileName = configProperties.getString("config.oldfilename");
		String folderName = configProperties.getString("config.foldername");
		
		this.configService = new ConfigServiceImpl(fileName, oldFileName, folderName);
		logger.info("Konfiguracni servis spusten");
		
		privateKeyService = new XmlPrivateKeyServiceImplW3C();
		publicKeyService = new PEMPublicKeyServiceImpl();
		
		//vytvori instane W3CKeyPairLoaderProvider
		logger.info("Spousteni W3C KeyPair provideru");
		W3CKeyPairLoaderProvider w3cKeyPairLoaderProvider = new W3CKeyPairLoaderProvider();
		logger.info("W3C KeyPair provider spusten");
		
		//poskladej seznam provideru
		List<KeyPairLoaderProvider> providers = new ArrayList<KeyPairLoaderProvider>();
		providers.add(w3cKeyPairLoaderProvider);
		
		logger.info("Spousteni KeyPair loaderu");
		logger.info("Nastavovani mapy provideru do KeyPair loaderu");
		keyPairLoader = new KeyPairLoaderImpl(providers);
		logger.info("KeyPair loader spusten");
		
		//vytvoreni generatoru klicu s nacitanim nastaveni velikosti klice z konfigurace
		logger.info("Startovani KeyPair generatoru");
		logger.info("Nastavovani delky klice generatoru na " + configProperties.getString("key.length") + " bitu");
		// key.length is parsed with Integer.valueOf, so a non-numeric value throws
		// NumberFormatException out of the constructor.
		keyPairGenerator = new KeyPairGeneratorImpl(Integer.valueOf(configProperties.getString("key.length")));
		logger.info("KeyPair generator nastartovan");
		
		//nastaveni komunikacniho servisu
		logger.info("Startovani komunikacniho servisu");
		// The field has the interface type, so the setters below need casts; host, backup host,
		// port and signature service are all set here, before any connect call.
		this.communicationService = new XmlCommunicationService();
		logger.info("Nastavovani serveru komunikacniho servisu:Host=" + configProperties.getString("communication.server"));
		((XmlCommunicationService)this.communicationService).setHostname(configProperties.getString("communication.server"));
		logger.info("Nastavovani zalozniho serveru komunikacniho servisu:Host=" + configProperties.getString("communication.server.backup"));
		((XmlCommunicationService)this.communicationService).setBackupHostname(configProperties.getString("communication.server.backup"));	
		logger.info("Nastavovani portu komunikacniho servisu:Port=" + configProperties.getString("communication.port"));
		((XmlCommunicationService)this.communicationService).setPort(Integer.valueOf(configProperties.getString("communication.port")));
		((XmlCommunicationService)this.communicationService).setSignatureService(signatureService);
		logger.info("Komunikacni servis spusten");
		
		try {
			logger.info("Nacitani konfiguracniho souboru");
			// If loading fails, a modal error dialog is shown, signerConfig stays null and the
			// constructor still completes.
			this.signerConfig = configService.loadConfig();
			logger.info("Konfiguracni soubor nacten");
		} catch (ConfigServiceException e) {
			JOptionPane.showMessageDialog(null, 
					messageSource.getString("gui.config.load.error.description"), 
					messageSource.getString("gui.config.load.error.title"), 
					JOptionPane.ERROR_MESSAGE, 
					null);			
		}
		keyExpirationValidator = new KeyExpirationValidator();
		
	}
	
	public synchronized boolean isConnected() {
		// All three checks must pass; a socket that was closed or never connected counts as
		// disconnected.
		if(this.socket != null && !this.socket.isClosed() && this.socket.isConnected()) {
			return true;
		}
		
		return false;
	}
	
	public synchronized boolean isKeyExpirated() {
		// Only tests whether a key pair is stored; no key dates are examined here, so before
		// connect or after disconnect the key counts as expired.
		if(keyPair == null) {
			return true;
		}
		
		return false;
	}
	
	public synchronized boolean hasOrders() {
		// True only for a non-null list with at least one order.
		if(orderList != null && !orderList.isEmpty()) {
			return true;
		}
		
		return false;		
	}
    	
	public synchronized void disconnect() {
		// When not connected, nothing happens and socket, key pair and orders keep their values.
		if(isConnected()) {
			// The service closes the socket first; the three fields are then cleared so that
			// isConnected, isKeyExpirated and hasOrders all report the disconnected state.
			communicationService.disconnect(socket);
			this.socket = null;
			this.keyPair = null;
			this.orderList = null;
		}
	}
	
	public synchronized void connect(KeyPair keyPair) throws CommunicationServiceException  {
		
		// A null key pair makes connect do nothing and throw nothing.
		if(keyPair != null) {
			// A digest of the encoded public key, computed by the signature service, is sent with
			// the username and private key.
			String md = signatureService.messageDigestCalc(keyPair.getPublic().getEncoded());
			// Username comes from the selected profile; proxy type and value come from the loaded
			// config. A CommunicationServiceException from here reaches the caller.
			socket = communicationService.connect(
					signerConfig.getSelectedUserProfile().getUsername(), 
					keyPair.getPrivate(),
					md,
					signerConfig.getProxyType(),
					signerConfig.getProxyValue()
				);			
			
			// The key pair is stored and orders are fetched only if the returned socket is live,
			// so a failed connect leaves the previous key pair in place.
			if(isConnected()) {
				this.keyPair = keyPair;
				loadOrders();	
			}
		}
	}
	
	
	/**
	 * Pokusi se nacist seznam pokynu k podpisu ze serveru. Seznam nacteny zde je
	 * omezen na maximalne 100 pokynu
	 */
	public synchronized void loadOrders(){
		logger.info("Iniciovan pozadavek na ziskani pokynu k podpisu");	
		if(isConnected()) {
			try {
				logger.info("Zasilani pozadavku na server pro nacteni pokynu k podpisu");
				// The request asks for at most 100 orders; the socket must already be connected.
				ServerResponse response = communicationService.request(socket, new OrderListRequest(100));
				
				logger.info("Aktualizace timestamp posledni aktivni komunikace se serverem.");
				// The timestamp is updated after any response arrives, before its type is checked.
				keyExpirationValidator.updateTimestampOfLastUse();
	
				//zpracuj odpoved
				if(response instanceof OrderListResponse) {
					OrderListResponse orderListResponse = (OrderListResponse)response;
					
					//zkus odpoved vlozit do seznamu pokynu k podpisu
					if(orderListResponse.getOrder() != null) {
						orderList = new ArrayList<Order>();
						orderList.add(orderListResponse.getOrder());
					}else if(orderListResponse.getBatch() != null) {
						orderList = new ArrayList<Order>(orderListResponse.getBatch().getOrders());
					}else {
						orderList = null;
					}
				}
			}catch(CommunicationServiceException e) {
				// A communication failure is only logged; orderList keeps its previous value and
				// no exception reaches the caller.
				logger.info("Zachycena komunikacni vyjimka pri pozadavku na ziskani seznamu pokynu", e);
			}
			
		}else {
			logger.info("Nelze provest dotaz na ziskani pokynu k podpisu. Komunikacni kanal neni navozen, nebo jiz byl zavren.");
		}		
	}
	
	/**
	 * Vraci dvojici klicu uzivatele nactenou z umisteni certifikatu vybraneho profilu.
	 */
	public synchronized KeyPair loadKey(String password) throws Exception {
        // Any exception from the loader, such as a wrong password, reaches the caller; nothing
        // here stores the returned pair.
        return keyPairLoader.loadKey(this.signerConfig.getSelectedUserProfile().getCertLocation(), password);
	}
	
	/**
	 * Ulozi nastaveni aplikace do nastaveneho konfiguracniho souboru.
	 * 
	 * @throws ConfigServiceException
	 */
	public synchronized void saveConfig() throws ConfigServiceException {
		// When no config was loaded or set, nothing is saved and no exception is thrown.
		if(this.signerConfig != null) {
			this.configService.saveConfig(this.signerConfig);
		}
	}
	
	/**
	 * Vraci novou instanci tridy SignerConfig s prazdnym seznamem profilu 
	 * uzivatelu a bez proxy.
	 */
	public SignerConfig getNewEmptyConfig() {
		// The new config is only returned; the caller must pass it to setSignerConfig for the
		// container to use it.
		SignerConfig config = new SignerConfig();
		config.setProxyType(ProxyType.NONE);
		config.setProxyValue("");
		List<Profile> profiles = new ArrayList<Profile>();
		config.setProfiles(profiles);
		return config;
	}
	
	/**
	 * Show message 'no current user profile selected'.
	 */
	public void showNoCurrentProfileMessage(Window parent) {
		// Both texts come from the localized message bundle; the dialog is modal to the given
		// parent window.
		String message = messageSource.getString("gui.main.warning.noprofile.message");
		String title = messageSource.getString("gui.main.warning.noprofile.title");
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
	}	

	/**
	 * Vraci SSLSocket z komunikace se serverem.
	 */
	public synchronized SSLSocket getSocket() {
		// Returns the stored socket as is; it may be null or closed, so callers should check
		// isConnected.
		return socket;
	}

	/**
	 * Nastavuje navazaneho komunikacni kanal SSLSocket.
	 */
	public synchronized void setSocket(SSLSocket socket) {
		// Replaces the socket without closing the previous one; isConnected then reflects the new
		// value.
		this.socket = socket;
	}

	/**
	 * Vraci seznam pokynu k podepsani nebo null v pripade, ze nebyl nastaven.
	 */
	public synchronized List<Order> getOrderList() {
		return orderList;
	}

	/**
	 * Inicializuje seznam pokynu k podepsani.
	 */
	public synchronized void setOrderList(List<Order> orderList) {
		// Stores the list given; hasOrders then reports on that list.
		this.orderList = orderList;
	}

	/**
	 * Vraci keyPair nebo null, pokud nebyl nastaven.
	 */
	public synchronized KeyPair getKeyPair() {
		return keyPair;
	}

	/**
	 * Inicializuje vygenerovanou dvojici klicu keyPair.
	 */
	public synchronized void setKeyPair(KeyPair keyPair) {
		// A stored pair makes isKeyExpirated report false, even without connect.
		this.keyPair = keyPair;
	}

	/**
	 * Vraci instanci konfigurace signerConfig.
	 */
	public synchronized SignerConfig getSignerConfig() {
		return signerConfig;
	}

	/**
	 * Nastavuje instanci konfigurace signerConfig.
	 */
	public synchronized void setSignerConfig(SignerConfig signerConfig) {
		// The next loadKey, connect and saveConfig calls use this config.
		this.signerConfig = signerConfig;
	}
	
	/**
	 * Vraci implementaci modulu pro nacteni lokalizacnich retezcu.
	 */
	public synchronized ResourceBundle getMessageSource() {
		return messageSource;
	}

	/**
	 * Vraci instanci {@link ResourceBundle} obsahujici konfiguraci aplikace, ktera neni vystavena k editaci uzivateli.
	 */
	public synchronized ResourceBundle getConfigProperties() {
		return configProperties;
	}
	
	/**
	 * Vraci implementaci podepisovaciho servisu.
	 */
	public synchronized SignatureService getSignatureService() {
		return signatureService;
	}	

	/**
	 * Vraci implementaci modulu pro praci s privatnim klicem.
	 */
	public synchronized PrivateKeyService getPrivateKeyService() {
		return privateKeyService;
	}

	/**
	 * Vraci implementaci modulu pro praci s verejnym klicem.
	 */
	public synchronized PublicKeyService getPublicKeyService() {
		return publicKeyService;
	}

	/**
	 * Vraci implementaci komunikacniho servisu.
	 */
	public synchronized CommunicationService getCommunicationService() {
		return communicationService;
	}

	/**
	 * Vraci instanci tridy kontrolni platnosti klice.
	 */
	public synchronized KeyExpirationValidator getKeyExpirationValidator() {
		return keyExpirationValidator;
	}

	
	/**
	 * Vraci servis pro nacitani dvojic klicu.
	 */
	public synchronized KeyPairLoader getKeyPairLoader() {
		return keyPairLoader;
	}

	/**
	 * Vraci servis sloužící pro generování dvojic klíčů klienta
	 */
	public synchronized KeyPairGenerator getKeyPairGenerator() {
		return keyPairGenerator;
	}
	
	/**
	 * Vraci konfiguracni servis pouzivany pro operace s konfiguraci aplikace.
	 */
	public synchronized ConfigService getConfigService() {
		return configService;
	}

	/**
	 * Zjistuje, zda probiha prace s podpisem.
	 */
	public synchronized boolean isSigningInProcess() {
		// Only the flag set through setSigningInProcess is returned; no signing state is checked
		// here.
		return this.signingInProcess;
	}

	/**
	 * Nastavuje, zda probiha prace s podpisem.
	 */
	public synchronized void setSigningInProcess(boolean signingInProcess) {
		this.signingInProcess = signingInProcess;
	}

	/**
	 * Not synchronized; the field is final and set once in the constructor.
	 */
	public String getCryptography() {
		return cryptography;
	}
	
}
