package cz.tordara.signer;

import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.service.config.ConfigServiceException;
import cz.tordara.signer.client.service.config.ConfigServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The user's configuration file: save and load, its validation, and taking over the old properties file. */
class ConfigServiceTest {

    private Path folder;
    private final ConfigServiceImpl service = new ConfigServiceImpl("signer-config.xml", "signer.properties", ".signer");

    @BeforeEach
    void home() throws Exception {
        folder = TestSupport.newHome().resolve(".signer");
    }

    @Test
    void savedConfigurationLoadsBack() throws Exception {
        SignerConfig config = new SignerConfig();
        config.setProfiles(new ArrayList<SignerConfig.Profile>());
        config.getProfiles().add(new SignerConfig.Profile("anna", "/keys/anna.xml"));
        config.getProfiles().add(new SignerConfig.Profile("bob", "/keys/bob.xml"));
        config.setLastProfile("bob");
        config.setProxyType(ProxyType.SOCKS_AUTH);
        config.setProxyValue("proxy:1080");
        service.saveConfig(config);

        SignerConfig loaded = service.loadConfig();
        assertEquals("/keys/bob.xml", loaded.getSelectedUserProfile().getCertLocation());
        assertEquals(2, loaded.getProfiles().size());
        assertEquals(ProxyType.SOCKS_AUTH, loaded.getProxyType());
        assertEquals("proxy:1080", loaded.getProxyValue());
    }

    @Test
    void invalidFileIsRefused() throws Exception {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("signer-config.xml"), "<SignerConfig><lastProfile>anna</lastProfile></SignerConfig>");
        assertThrows(ConfigServiceException.class, service::loadConfig);
        Files.writeString(folder.resolve("signer-config.xml"), "<SignerConfig>");
        assertThrows(ConfigServiceException.class, service::loadConfig);
    }

    @Test
    void oldPropertiesAreTakenOverAndSavedInTheNewFormat() throws Exception {
        assertNull(service.loadConfig());

        Files.writeString(folder.resolve("signer.properties"),
                "username=anna\ncertification=/keys/anna.xml\nproxyType=HTTP\nproxyValue=proxy:3128\n");
        SignerConfig config = service.loadConfig();
        assertEquals("anna", config.getSelectedUserProfile().getUsername());
        assertEquals("/keys/anna.xml", config.getSelectedUserProfile().getCertLocation());
        assertEquals(ProxyType.HTTP, config.getProxyType());
        assertTrue(Files.readString(folder.resolve("signer-config.xml")).contains("<proxyValue>proxy:3128</proxyValue>"));
    }
}
