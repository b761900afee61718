package cz.tordara.signer;

import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.client.service.key.loader.KeyPairLoaderImpl;
import cz.tordara.signer.client.service.key.provider.KeyPairLoaderProvider;
import cz.tordara.signer.client.service.key.provider.W3CKeyPairLoaderProvider;
import cz.tordara.signer.common.privatekey.PEMPrivateKeyServiceImpl;
import cz.tordara.signer.common.privatekey.PrivateKeyService;
import cz.tordara.signer.common.privatekey.XmlPrivateKeyServiceImplFio;
import cz.tordara.signer.common.privatekey.XmlPrivateKeyServiceImplW3C;
import cz.tordara.signer.common.publickey.InvalidInputFormatException;
import cz.tordara.signer.common.publickey.PEMPublicKeyServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The key file formats and the loader's format check that connect, export and upload rely on. */
class KeyFormatsTest {

    private static KeyPair pair;

    @BeforeAll
    static void key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        pair = generator.generateKeyPair();
    }

    private static byte[] write(PrivateKeyService service) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.writePrivateKey((RSAPrivateCrtKey) pair.getPrivate(), "Heslo1", out);
        return out.toByteArray();
    }

    /** The bytes in two chunks, as a network stream delivers them: available() and one read see the first only. */
    private static InputStream chunked(byte[] bytes) {
        return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, bytes.length / 2),
                new ByteArrayInputStream(bytes, bytes.length / 2, bytes.length - bytes.length / 2));
    }

    @Test
    void loaderReadsOnlyTheEncryptedXmlKeyWithItsPassword() throws Exception {
        File dir = Files.createTempDirectory("keys").toFile();
        File w3c = new File(dir, "key.xml");
        try (FileOutputStream os = new FileOutputStream(w3c)) {
            os.write(write(new XmlPrivateKeyServiceImplW3C()));
        }
        File fio = new File(dir, "fio.xml");
        Files.write(fio.toPath(), write(new XmlPrivateKeyServiceImplFio()));

        KeyPairLoaderImpl loader = new KeyPairLoaderImpl(Collections.<KeyPairLoaderProvider>singletonList(new W3CKeyPairLoaderProvider()));
        assertNotNull(loader.getLoaderForKey(w3c));
        assertNull(loader.getLoaderForKey(fio));
        assertEquals(pair.getPublic(), loader.loadKey(w3c.getPath(), "Heslo1").getPublic());
        assertEquals(pair.getPrivate(), loader.loadKey(w3c.getPath(), "Heslo1").getPrivate());
        assertThrows(Exception.class, () -> loader.loadKey(w3c.getPath(), "Jine1"));
        assertThrows(Exception.class, () -> loader.loadKey(new File(dir, "none.xml").getPath(), "Heslo1"));
    }

    @Test
    void commonKeyFormatsRoundTrip() throws Exception {
        XmlPrivateKeyServiceImplFio fio = new XmlPrivateKeyServiceImplFio();
        assertEquals(pair.getPrivate(), fio.readPrivateKey(new ByteArrayInputStream(write(fio)), "Heslo1"));
        assertThrows(Exception.class, () -> fio.readPrivateKey(new ByteArrayInputStream(write(fio)), "Jine1"));

        PEMPrivateKeyServiceImpl pem = new PEMPrivateKeyServiceImpl();
        byte[] pemKey = write(pem);
        assertTrue(new String(pemKey).startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
        assertEquals(pair.getPrivate(), pem.readPrivateKey(new ByteArrayInputStream(pemKey), "Heslo1"));
        assertNull(pem.readPrivateKey(new ByteArrayInputStream(pemKey), "Jine1"));
        assertEquals(pair.getPrivate(), pem.readPrivateKey(chunked(pemKey), "Heslo1"));

        PEMPublicKeyServiceImpl publicKeys = new PEMPublicKeyServiceImpl();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(publicKeys.writePublicKey(pair.getPublic(), out));
        assertEquals(pair.getPublic(), publicKeys.readPublicKey(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(pair.getPublic(), publicKeys.readPublicKey(chunked(out.toByteArray())));
        assertThrows(InvalidInputFormatException.class, () -> publicKeys.readPublicKey(new ByteArrayInputStream("no key".getBytes())));
        assertEquals(pair.getPublic(), new XmlPrivateKeyServiceImplW3C().getRSAPublicKeyFromPrivateKey((RSAPrivateCrtKey) pair.getPrivate()));
    }
}
