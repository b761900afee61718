/*
 * Starts a signing run for a given action when the container is connected, has orders and the key
 * is not expired, and then refreshes the channel's last-use timestamp.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.workers.SignerWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignActionListener implements ActionListener {
    private Main parent;
    /**
     * Action label handed to SignerWorker and written to the log.
     */
    private String action;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public SignActionListener(Main parent, String action) {
        this.parent = parent;
        this.action = action;
    }

    public void actionPerformed(ActionEvent e) {
    		logger.info("Uzivatel kliknul na podepisovaci tlacitko s akci " + action);
    		
        if (SignerContainer.getInstance().isConnected() && SignerContainer.getInstance().hasOrders() && !SignerContainer.getInstance().isKeyExpirated()) {
            // The signing flag is set before parent.refresh(), so the refreshed window already
            // sees signing in progress.
            SignerContainer.getInstance().setSigningInProcess(true);

            parent.refresh();
            logger.info("Inicializace akce podepisovani");
            new SignerWorker(parent, action).execute();
            
            logger.info("Obnovuji timestamp posledniho pouziti komunikacniho kanalu");
			// The last-use timestamp is updated only on this path, right after the worker is
			// started.
			SignerContainer.getInstance().getKeyExpirationValidator().updateTimestampOfLastUse();
        } else {
        		// When any condition fails, the click is only logged and nothing else happens.
        		logger.warn("Uzivateli se podarilo kliknou na podepisovaci tlaciko s akci " + action + " aniz by mel nacteny nejaky pokyn k podpisu ci vytvoren komunikacni kanal.");
        }
    }

}
