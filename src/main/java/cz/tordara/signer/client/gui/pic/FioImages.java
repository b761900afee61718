package cz.tordara.signer.client.gui.pic;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Nacitani obrazku z classpath aplikace.
 */
public final class FioImages {

	private FioImages() {
	}

	/**
	 * @param path cesta k obrazku od korene classpath, napr. "pic/icon.png"
	 * @param clazz trida, jejiz classloader obrazek nacte
	 */
	public static Image getImage(String path, Class<?> clazz) {
		// The path is resolved through the class loader, so it is relative to the classpath root
		// and takes no leading slash.
		return Toolkit.getDefaultToolkit().getImage(clazz.getClassLoader().getResource(path));
	}
}
