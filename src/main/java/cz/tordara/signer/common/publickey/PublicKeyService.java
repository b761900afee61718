/*
 * Contract for loading a public key from a stream and for saving one to a stream, where a write
 * reports success as a boolean.
 */
package cz.tordara.signer.common.publickey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

public interface PublicKeyService {

	public PublicKey readPublicKey(InputStream is) throws InvalidInputFormatException, IOException;
	
	public boolean writePublicKey(PublicKey publicKey, OutputStream outputStream);
	
}
