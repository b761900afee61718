/*
 * Opens the settings dialog centred over the main window.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.gui.ConfigDialog;
import cz.tordara.signer.client.gui.Main;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsActionListener extends AbstractAction {
	private static final long serialVersionUID = 1L;
	
    private Main parent;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public SettingsActionListener(Main parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    		logger.info("Uzivatel stisknul tlacitko nastaveni.");
        ConfigDialog configDialog = new ConfigDialog(parent);

        Point location = parent.getLocation();
        // Centre of the parent minus half the dialog size. For example, a parent at x=100 with
        // width 800 and a dialog 400 wide gives x = 100 + 400 - 200 = 300.
        configDialog.setLocation(location.x + parent.getWidth() / 2 - configDialog.getSize().width / 2, location.y + parent.getHeight() / 2 - configDialog.getSize().height / 2);
        logger.info("Zobrazeni obrazovky nastaveni");
        // The position is set before the dialog becomes visible.
        configDialog.setVisible(true);
    }

}
