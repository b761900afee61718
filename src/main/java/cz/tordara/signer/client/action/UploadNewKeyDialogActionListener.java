/*
 * Opens the dialog for uploading a new key, but only when the selected profile has a username and
 * a key location, and the key pair loader supports that key file. It then centres the dialog over
 * the main window.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.UploadNewKeyDialog;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadNewKeyDialogActionListener extends AbstractAction {
	private static final long serialVersionUID = 1L;
	
    private Main parent;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public UploadNewKeyDialogActionListener(Main parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    		logger.info("Uzivatel stisk tlacitko pro upload noveho klice");
    		final SignerConfig.Profile profile = getCurrentProfile();
        // A missing profile, username or key location all lead to the container's no-profile
        // message.
        if (profile != null && profile.getUsername() != null && profile.getCertLocation() != null) {
            File privateKeyFile = new File(getCurrentProfile().getCertLocation());
            // A null loader means the key format is not supported. The file's absolute path fills
            // placeholder {0} of the error message.
            if(SignerContainer.getInstance().getKeyPairLoader().getLoaderForKey(privateKeyFile) == null ) {
            	logger.info("Zobrazeni dialogoveho okna s informaci o nepodporovaném formátu klíče ");
                JOptionPane.showMessageDialog(this.parent, 
                		MessageFormat.format(SignerContainer.getInstance().getMessageSource().getString("gui.privatekey.load.error.notsupported"), 
                		privateKeyFile.getAbsolutePath()));
                return;
            }
            // Otevreme dialog pro nahrani noveho klice
            logger.info("Zobrazeni obrazovky pro vyplneni informaci pro upload noveho klice.");
            final UploadNewKeyDialog uploadNewKeyDialog = new UploadNewKeyDialog(parent);

            final Point location = parent.getLocation();
            // Centre of the parent minus half the dialog size. For example, a parent at y=50 with
            // height 600 and a dialog 300 high gives y = 50 + 300 - 150 = 200.
            uploadNewKeyDialog.setLocation(location.x + parent.getWidth() / 2 - uploadNewKeyDialog.getSize().width / 2, location.y + parent.getHeight() / 2 - uploadNewKeyDialog.getSize().height / 2);
            uploadNewKeyDialog.setVisible(true);
        } else {
        	logger.info("Zobrazeni dialogoveho okna o neexistenci zadneho profilu a tedy i nemoznosti uploadovat novy klic.");
        	SignerContainer.getInstance().showNoCurrentProfileMessage(parent);
        }
    }
    
    private SignerConfig.Profile getCurrentProfile(){
        // Returns null when the container has no config, so the caller's null check covers that
        // case too.
        return SignerContainer.getInstance().getSignerConfig() != null ? SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile() : null;
      }

}
