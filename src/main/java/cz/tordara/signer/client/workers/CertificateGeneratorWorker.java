/*
 * Generates an RSA key pair and saves the private key on a background thread, then reports the
 * outcome on the Swing event thread. doInBackground writes the password-protected private key to
 * the chosen file and, when started by a CreateProfileActionListener, saves the profile config
 * with that path. done reads the Boolean result to choose a success or error dialog.
 */
package cz.tordara.signer.client.workers;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.action.CreateProfileActionListener;
import cz.tordara.signer.client.gui.NewProfileDialog;
import cz.tordara.signer.client.service.communication.CommunicationUtils;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateGeneratorWorker extends SwingWorker<Boolean, Void> {

	private File fileToSave;
	private String password;
	private ActionListener invocator;
	private Window parent;
	private ResourceBundle messageSource;
	private Logger log = LoggerFactory.getLogger(CertificateGeneratorWorker.class);

	public CertificateGeneratorWorker(File fileToSave, String password, ActionListener invocator, Window parent) {
		this.fileToSave = fileToSave;
		this.password = password;
		this.invocator = invocator;
		this.parent = parent;
		this.messageSource = SignerContainer.getInstance().getMessageSource();
	}

	protected Boolean doInBackground() {
		FileOutputStream fos = null;

		try {
			log.info("Vybran soubor pro zapis Klice. Cesta=" + fileToSave.getAbsolutePath());

				// Opening the stream creates or truncates the file, so the isFile and canWrite
				// check below runs against a file that now exists.
				fos = new FileOutputStream(fileToSave);

			if (fileToSave.isFile() && fileToSave.canWrite()) {

				// The cast assumes the generator returns a CRT-form RSA private key; any other
				// type throws ClassCastException, which is caught below as a failure.
				KeyPair kp = SignerContainer.getInstance().getKeyPairGenerator().generateRSAKeyPair();
				SignerContainer.getInstance().getPrivateKeyService().writePrivateKey((RSAPrivateCrtKey) kp.getPrivate(), password, fos);

				if (invocator instanceof CreateProfileActionListener) {
					((CreateProfileActionListener) invocator).saveConfig(fileToSave.getAbsolutePath());
				}

			} else {
				log.warn("Zvolena adresa neni platnou adresou souboru nebo do souboru s danou adresou nelze zapisovat. Adresa: " + fileToSave.getAbsolutePath());
			}

		} catch (Exception e) {
			// Any exception, including one from opening the file, makes the worker return false;
			// the finally block still closes the stream.
			log.warn("Pri generovani klice zachycena vyjimka", e);
			return false;
			
		} finally {
			CommunicationUtils.closeQuietly(fos);
		}

		log.info("Novy privatni klic byl vytvoren a zapsan uspesne");
		return true;
	}

	protected void done() {
		try {
			// get() returns the Boolean from doInBackground; on success the parent window is
			// disposed, on failure a NewProfileDialog parent is passed okEnabling(true) and stays
			// open.
			if(get()) {
				log.info("Zobrazeni dialogoveho okna o uspesne vygenerovanem a zapsanem klici");
				JOptionPane.showMessageDialog(parent, messageSource.getString("gui.privatekey.save.success") + " " + fileToSave, messageSource.getString("gui.info"), JOptionPane.INFORMATION_MESSAGE);
				parent.dispose();
			} else {
				log.info("Zobrazeni dialogoveho okna o neuspechu pri generovani nebo zapisu klice.");
				JOptionPane.showMessageDialog(parent, messageSource.getString("gui.privatekey.save.error"), messageSource.getString("gui.error"), JOptionPane.ERROR_MESSAGE);
				if (parent instanceof NewProfileDialog) {
					((NewProfileDialog) parent).okEnabling(true);
				}
			}
		} catch (Exception e) {
			log.error("Zachycena chyba pri dokoncovani akce generovani noveho klice.", e);
		}
	}

}
