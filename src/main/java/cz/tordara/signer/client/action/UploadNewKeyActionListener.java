/*
 * Handles the upload button of the new-key dialog. It checks the new password against its
 * confirmation, makes sure a target file for the new private key is given, confirms an overwrite
 * when that file exists, and loads the current key with the old password. Only when all of these
 * pass does it start UploadNewKeyWorker with the old key pair and the target file, and disable the
 * dialog. The two error paths shown in dialogs after a failed check re-enable the dialog through
 * parent.enabled(true).
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.UploadNewKeyDialog;
import cz.tordara.signer.client.validation.PasswordValidationResult;
import cz.tordara.signer.client.validation.PasswordValidator;
import cz.tordara.signer.client.workers.UploadNewKeyWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.KeyPair;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Akce vyzadana uzivatlem, ktera reprezentuje vstup o novy privatni klic. 
 */
public class UploadNewKeyActionListener implements ActionListener {
	
	private UploadNewKeyDialog parent;
	private ResourceBundle messageSource;
	private Logger logger = LoggerFactory.getLogger(getClass());

	public UploadNewKeyActionListener(final UploadNewKeyDialog parent){
		this.parent = parent;
		messageSource = SignerContainer.getInstance().getMessageSource();
	}

	public void actionPerformed(ActionEvent e) {
		logger.info("Uzivatel stisknul tlacitko pro upload noveho klice ve formulari pro nahrani noveho klice na server.");
		// A new validator is built on each click with the current message texts.
		final PasswordValidator validator = new PasswordValidator(messageSource);

		// Zvalidujeme heslo
		final PasswordValidationResult result =validator.validate(String.valueOf(parent.getPasswordToNewKeyTextField().getPassword()), 
				String.valueOf(parent.getPasswordToNewKeyTextField2().getPassword()));

		// The validator's error messages are joined into one string, which is used both for the
		// log and for the dialog text.
		if(!result.isValid()){
			logger.info("Zobrazeni dialogoveho okna s informaci o spatne zadanem heslu: " + result.getErrorMessagesAsString());
			JOptionPane.showMessageDialog(parent, 
					result.getErrorMessagesAsString(),
					messageSource.getString("gui.uploadNewKeyDialog.uploadAction.validation.title"), 
					JOptionPane.ERROR_MESSAGE);
			// Re-enables the dialog so the user can correct the passwords.
			parent.enabled(true);
			return;
		}

		// Validujeme vybrane umisteni noveho privatniho klice
		if(parent.getChooseFileLocation().getText() != null && ! parent.getChooseFileLocation().getText().isEmpty()){
			// Soubor pro novy klic
			File fileToSave = new File(parent.getChooseFileLocation().getText());
			if(fileToSave.exists()){
				logger.info("Zobrazeni dialogoveho okna s upozornenim ze soubor pro novy soukromy klic jiz existuje a zda-li ma byt prepsan.");
				int res = JOptionPane.showOptionDialog(parent,
						messageSource.getString("gui.overidefile"),
						messageSource.getString("gui.info"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new Object[]{messageSource.getString("gui.yes"), messageSource.getString("gui.no")}, 
						messageSource.getString("gui.yes"));

				// showOptionDialog returns the option index, so "yes" at index 0 equals
				// YES_OPTION. Choosing "no" or closing the dialog ends the action.
				if (res != JOptionPane.YES_OPTION) {
					logger.info("Uzivatel zamitnul prepsani privatniho klice");
					return;
				} else {
					logger.info("Uzivatel souhlasil s prepsanim privatniho klice");
				}
			} 
			KeyPair oldKeyPair;

			try{
				// The old key is loaded from the selected profile's key location with the password
				// from the old-key field. A null result is turned into an exception so it takes
				// the same error path as a loader failure.
				if((oldKeyPair = SignerContainer.getInstance().getKeyPairLoader().loadKey(getCurrentProfile().getCertLocation(), String.valueOf(parent.getPasswordToOldKeyTextField().getPassword()))) == null){
					throw new Exception();
				}
			}catch (Exception e1) {
				logger.info("Zobrazeni dialogoveho okna s informaci o nemoznosti nacist stavajici privatni klic.");
				JOptionPane.showMessageDialog(parent, 
						messageSource.getString("gui.uploadNewKeyDialog.uploadAction.errorLoadingKey"),
						messageSource.getString("gui.uploadNewKeyDialog.uploadAction.errorLoadingKey.title"),
						JOptionPane.ERROR_MESSAGE);
				// Re-enables the dialog so the old password can be entered again.
				parent.enabled(true);
				return;
			}

			// Soubor, heslo ke staremu i novemu klici jsou zvalidovany, spustime upload noveho klice
			new UploadNewKeyWorker(parent, oldKeyPair, fileToSave).execute();
			// The dialog is disabled right after the worker is started.
			parent.enabled(false);
		} else {
			logger.info("Zobrazeni dialogoveho okna s informaci o chybejicim umisteni noveho souboru s privatnim klicem.");
			JOptionPane.showMessageDialog(parent, 
					messageSource.getString("gui.uploadNewKeyDialog.error.nofile.description"), 
					messageSource.getString("gui.uploadNewKeyDialog.error.nofile.title"), 
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Reads the selected profile directly from the container's config.
	 */
	private SignerConfig.Profile getCurrentProfile(){
		return SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile();
	}
}
