package cz.tordara.signer.client.service;

import java.io.File;

/**
 * Soubory ve slozce aplikace pod domovskym adresarem uzivatele.
 */
public final class FileFromHomeFolderLoaderUtil {

	private FileFromHomeFolderLoaderUtil() {
	}

	/**
	 * Vrati soubor fileName ve slozce folderName pod domovskym adresarem; slozku zalozi, pokud
	 * neexistuje.
	 */
	public static File getFileFromHomeDirectory(String folderName, String fileName) {
		File folder = new File(System.getProperty("user.home"), folderName);
		// The mkdirs result is not checked, and an existing folder is left as is.
		folder.mkdirs();
		return new File(folder, fileName);
	}
}
