/*
 * Lets the user pick a file location with a shared file chooser and writes the chosen absolute
 * path, with the required suffix enforced, into a settings text field.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.service.DatestampUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Akce jeji ucelem je zobrazit vyberovy dialog a soubor ktery si uzivatel vybral umistnit do nastavovaci obrazovky.
 */
public class OpenFileActionListener implements ActionListener {
	
	private Component parent;
	private JFileChooser fileChooser;
	/**
	 * Text field that receives the final path.
	 */
	private JTextField location;
	/**
	 * Ending added to the chosen path when it is missing; null disables that check.
	 */
	private String suffix;
	/**
	 * Optional field whose text seeds a suggested file name.
	 */
	private JTextField predefineFileName;
	
	private Logger logger = LoggerFactory.getLogger(OpenFileActionListener.class);
	

	public OpenFileActionListener(Component parent, JFileChooser fileChooser, JTextField locationCertField, String suffix, JTextField predefineFileName){
		this.parent = parent;
		this.fileChooser = fileChooser;
		this.location = locationCertField;
		this.suffix = suffix;
		this.predefineFileName = predefineFileName;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		logger.info("Uzivatel stisknul tlacitko pro zobrazeni dialogoveho okna na vyber umisteni souboru.");			
		if (predefineFileName != null && predefineFileName.getText() != null && ! predefineFileName.getText().isEmpty()) {
			// With the text "jan" and suffix ".key", the suggestion is "jan_<datestamp>.key",
			// where the datestamp comes from DatestampUtil.
			fileChooser.setSelectedFile(new File(predefineFileName.getText() + "_" + DatestampUtil.generateDatestamp() + suffix));
		}
		logger.info("Zobrazeni dialogoveho okna pro vyber umisteni souboru.");			
		int result = fileChooser.showOpenDialog(this.parent);
		if (result == JFileChooser.APPROVE_OPTION){
			String fileLocation = fileChooser.getSelectedFile().getAbsolutePath();
			// Only the path is lowercased, so "C:\keys\a.KEY" with suffix ".key" is kept, while
			// "C:\keys\a" becomes "C:\keys\a.key".
			if(suffix != null && ! fileLocation.toLowerCase().endsWith(suffix)){
				fileLocation += suffix;
			}
			// The adjusted file is stored back in the chooser, so the next time it opens it starts
			// from this path.
			fileChooser.setSelectedFile(new File(fileLocation));
			location.setText(fileChooser.getSelectedFile().getAbsolutePath());
			logger.info("Uzivatel potvrdil dialogove okno pro vyber souboru s umistenim " + fileLocation); 
		}
	}
}
