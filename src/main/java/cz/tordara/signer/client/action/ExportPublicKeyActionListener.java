/*
 * Exports the public half of the selected profile's key pair to a file the user picks, and writes
 * a SHA-256 fingerprint file next to it. The key path comes from the selected profile. The flow
 * runs in a fixed order: check that the file exists and that the key pair loader has a loader for
 * it, ask for the password, load the pair, let the user choose the target, confirm an overwrite,
 * write the public key through the public key service, and then hash the written file. A
 * FileNotFoundException shows the save error text, and any other exception shows the key load
 * error text.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.PasswordDialog;
import cz.tordara.signer.client.service.communication.CommunicationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Akce na export verejne casti klice.
 */
public class ExportPublicKeyActionListener implements ActionListener {
	
	/**
	 * Main window that owns every dialog this listener shows.
	 */
	private Main parent;
	
	/**
	 * Message texts, fetched once from the container when the listener is built.
	 */
	private ResourceBundle messageSource;
			
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	public ExportPublicKeyActionListener(Main parent){
		this.parent = parent;
		this.messageSource = SignerContainer.getInstance().getMessageSource();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		logger.info("Uzivatel stisknul tlacitko pro export verejneho klice.");
		
		// getCurrentProfile reads the container again on each call and returns null when there is
		// no config; either missing value leads to the no-profile message instead.
		if (getCurrentProfile() != null && getCurrentProfile().getCertLocation() != null ) {
			try {
				
				// Nacteme soukromy klic, abychom jej mohli vzit a z nej vytahnout verejny
				File privateKeyFile = new File(getCurrentProfile().getCertLocation());
				String privateKeyFileName = null;
				
				// Both checks run before the password prompt, so a missing or unsupported key file
				// ends the action without asking for a password.
				if (((privateKeyFileName = privateKeyFile.getName()) == null) || (!privateKeyFile.exists())){
					logger.info("Zobrazeni dialogoveho okna s informaci o neexistenci souboru se soukromym klicem v umisteni " + getCurrentProfile().getCertLocation());
					JOptionPane.showMessageDialog(this.parent, this.messageSource.getString("gui.privatekey.load.error.notexist"));
					return;
				} else if(SignerContainer.getInstance().getKeyPairLoader().getLoaderForKey(privateKeyFile) == null) {
					logger.info("Zobrazeni dialogoveho okna s informaci o nepodporovaném formátu klíče ");
					JOptionPane.showMessageDialog(this.parent,  MessageFormat
							.format(this.messageSource.getString("gui.privatekey.load.error.notsupported"), privateKeyFile.getAbsolutePath()));
					return;
				} 
				

				JPasswordField passwordField = new JPasswordField();
				// Vyzadam heslo pro nacteni klice
				logger.info("Zobrazeni dialogoveho okna pro vlozeni hesla kvuli nacteni soukromeho klice pro export verejne casti.");
				
                // The typed password is read from passwordField after this call returns; any
                // result other than OK_OPTION ends the action.
                int pwdResult = PasswordDialog.showPasswordDialog(this.parent, passwordField);                     
		                        
                if (pwdResult == JOptionPane.OK_OPTION) {
                    logger.info("Uzivatel potvrdil zadane heslo dialogoveho okna pro export verejneho klice");
		            
		            // A null key pair is reported with the same description text that the general
		            // catch block uses when loadKey throws instead.
		            KeyPair keyPair = SignerContainer.getInstance().getKeyPairLoader().loadKey(getCurrentProfile().getCertLocation(), String.valueOf(passwordField.getPassword()));
		            if (keyPair == null){
		            	logger.info("Zobrazeni dialogoveho okna o nemoznosti nacist soukromy klic");
		            	JOptionPane.showMessageDialog(this.parent, this.messageSource.getString("gui.privatekey.load.error.description"), this.messageSource.getString("gui.privatekey.load.error.title"), JOptionPane.ERROR_MESSAGE);
		            	return;
		            } else {
		            	JFileChooser exportPublicKeyFileChooser = new JFileChooser();
		            	exportPublicKeyFileChooser.setApproveButtonText(this.messageSource.getString("gui.export.save"));
		            	// The suggested name is the private key's file name with ".pub" appended,
		            	// so "jan.key" becomes "jan.key.pub".
		            	exportPublicKeyFileChooser.setSelectedFile(new File(privateKeyFileName + ".pub"));
		            	
		            	logger.info("Zobrazeni dialogoveho okna pro vyber umisteni kam verejny klic ulozit");
		            	int result = exportPublicKeyFileChooser.showOpenDialog(this.parent);
		            	if (result == JFileChooser.APPROVE_OPTION){
		            		
		            		logger.info("Uzivatel vybral umisteni pro export verejneho klice: " + exportPublicKeyFileChooser.getSelectedFile().getAbsolutePath());
		            		
		            		File out = new File(exportPublicKeyFileChooser.getSelectedFile().getAbsolutePath());
		            		// Stays YES_OPTION when the target does not exist, so a new file is
		            		// written without asking.
		            		int res = JOptionPane.YES_OPTION;
		            		
		            		if(out.exists()) {
		            			 logger.info("Zobrazeni upozorneni o existenci souboru se stejnym nazvem a vyzvani zda soubor prepsat exportem verejneho klice");
		            			
				                // showOptionDialog returns the index of the chosen custom option.
				                // "Yes" at index 0 equals YES_OPTION, while "no" (1) and closing
				                // the dialog (CLOSED_OPTION) both skip the export.
				                res = JOptionPane.showOptionDialog(
				                		this.parent,this.messageSource.getString("gui.overidefile"),
				                		this.messageSource.getString("gui.info"), 
				                		JOptionPane.OK_CANCEL_OPTION,
				                		JOptionPane.QUESTION_MESSAGE, null, 
				                		new Object[]{this.messageSource.getString("gui.yes"), this.messageSource.getString("gui.no")}, 
				                		this.messageSource.getString("gui.yes"));	
		            			
		            		}                
		            		
		            		if (res == JOptionPane.YES_OPTION) {
					        	FileOutputStream fos = new FileOutputStream(out);
					        	logger.info("Zapisovani souboru s verejnym klicem do umisteni:" + out.getAbsolutePath());
					        	SignerContainer.getInstance().getPublicKeyService().writePublicKey(keyPair.getPublic(), fos);
					        	
					        	// The stream is closed here because the same file is read back
					        	// below to compute the fingerprint.
					        	CommunicationUtils.closeQuietly(fos);
					        	
					        	// Vytvorim otisk publickey
					        	File finger;
					        	// A trailing ".pub" is replaced. For example, "/keys/jan.key.pub"
					        	// gives "/keys/jan.key.sha256", and "/keys/export" gives
					        	// "/keys/export.sha256".
					        	if (out.getAbsolutePath().endsWith(".pub")){
					        		String outPath = out.getAbsolutePath();
					        		finger = new File(outPath.substring(0, outPath.length() - ".pub".length()) + ".sha256");
					        	} else {
					        		finger = new File(out.getAbsolutePath() + ".sha256");
					        	}
					        	
					        	FileOutputStream fosFinger = new FileOutputStream(finger);
					        	
					        	// The digest covers the bytes of the file as written to disk, not
					        	// the key object, so it matches a hash taken of the exported file
					        	// itself.
					        	FileInputStream fis = new FileInputStream(out);
					        	byte [] publicKeyFile = IOUtils.toByteArray(fis);
					        	CommunicationUtils.closeQuietly(fis);
					        	String fgp = Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(publicKeyFile));
					        	
					        	logger.info("Zapisovani souboru s otiskem verejneho klice do umisteni:" + finger.getAbsolutePath());
					        	// The line holds 64 lowercase hex characters, a space, and only
					        	// the chosen file's name without its directory, for example "<hex>
					        	// jan.key.pub".
					        	StringBuilder sb = new StringBuilder(fgp)
					        		.append(" ")
					        		.append(exportPublicKeyFileChooser.getSelectedFile().getName());
					        	
					        	// getBytes uses the platform default charset for the hex and the
					        	// file name.
					        	fosFinger.write(sb.toString().getBytes());
					        	fosFinger.flush();
					        	
					        	CommunicationUtils.closeQuietly(fosFinger);
					        	
					        	// The public key path fills placeholder {0} of the message and the
					        	// fingerprint path fills {1}.
					        	JOptionPane.showMessageDialog(this.parent, MessageFormat.format(this.messageSource.getString("gui.export.suceess.message"),
					        		out.getAbsolutePath(), finger.getAbsolutePath()), this.messageSource.getString("gui.export.success.title"), JOptionPane.INFORMATION_MESSAGE);
					        }
		            	} else {
		            		logger.info("Uzivatel nevybral umisteni pro export verejneho klice");
		            	}
		            }
                } else {
                	logger.info("Uzivatel zrusil zadavani hesla pro nacteni soukromeho klice kvuli exportu verejne casti");
                	return;
                }
			} catch (FileNotFoundException e1) {
				// Thrown when FileOutputStream or FileInputStream cannot open its file, for
				// example a target in a directory that cannot be written.
				logger.info("Zobrazeni dialogoveho okna s informacemi o problemu pri zapisu do souboru", e1);
				JOptionPane.showMessageDialog(this.parent, this.messageSource.getString("gui.publickey.save.error.notexist"));
			} catch (Exception e2) {
				// Any other failure, including one from loadKey or MessageDigest, is logged at
				// warn level and shown with the key load description.
				logger.warn("Zobrazeni dialogoveho okna s informaci o nemoznosti nacteni soukromeho klice",e2);
				JOptionPane.showMessageDialog(this.parent, this.messageSource.getString("gui.privatekey.load.error.description"));
          	}
		} else {
			logger.info("Zvolen export klice ale, neexistuje zadny profil.");
			SignerContainer.getInstance().showNoCurrentProfileMessage(this.parent);
		}
	}
	
	
	/**
	 * Null when the container holds no config; otherwise the config's selected user profile, which
	 * may itself be null.
	 */
	private SignerConfig.Profile getCurrentProfile(){
		return SignerContainer.getInstance().getSignerConfig() != null ? SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile() : null;
	}

}
