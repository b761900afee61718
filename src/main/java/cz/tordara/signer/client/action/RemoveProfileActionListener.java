/*
 * Removes every profile whose username equals the item selected in the config dialog's username
 * combo box, then picks a new last profile and asks the dialog to fill its values from the changed
 * config.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.ConfigDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveProfileActionListener implements ActionListener {
    private ConfigDialog parent;
    private SignerConfig signerConfig;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public RemoveProfileActionListener(ConfigDialog parent, SignerConfig signerConfig) {
        this.parent = parent;
        this.signerConfig = signerConfig;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    		logger.info("Uzivatel kliknul na tlacitko odebrat profil");
        if (signerConfig != null && signerConfig.getProfiles() != null 
        		&& !signerConfig.getProfiles().isEmpty()) {
            
            // The iterator's remove is used so profiles can be deleted while walking the list;
            // removing through the list itself inside this loop would break the iteration.
            Iterator<SignerConfig.Profile> iter = signerConfig.getProfiles().iterator();
            
            while(iter.hasNext()) {
            	// Every matching profile is removed, not just the first, so duplicate usernames
            	// all disappear.
            	if(iter.next().getUsername().equals(parent.getUsernameComboBox().getSelectedItem()))
            	{
            		logger.info("Profil byl odebran");
            		iter.remove();
            	}
            }

            // The first remaining profile becomes the last profile, or null when none are left.
            // This runs even when nothing matched.
            if(!signerConfig.getProfiles().isEmpty())
            	signerConfig.setLastProfile(signerConfig.getProfiles().get(0).getUsername());
            else
            	signerConfig.setLastProfile(null);
            
        	parent.fillValuesFromConfig();
        }
        else
        	logger.info("V uzivatelske konfiguraci neexistuje zadny profil");
    }
}
