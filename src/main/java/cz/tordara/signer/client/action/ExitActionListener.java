/*
 * Shuts the application down from the exit action in a fixed order: disconnect the shared
 * container, dispose the main window, interrupt the watchdog thread, save the configuration, then
 * call System.exit.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.service.config.ConfigServiceException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExitActionListener implements ActionListener {

  private Main parent;

  private Logger logger = LoggerFactory.getLogger(getClass());

  public ExitActionListener(Main parent) {
    this.parent = parent;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    logger.info("Uzivatel stisknul tlacitko pro ukonceni aplikace");
    disconnectAndCloseWindow();
  }

  public void disconnectAndCloseWindow() {
    SignerContainer container = SignerContainer.getInstance();
    // odpojeni od serveru
    container.disconnect();

    // Disposes only while the window still has native resources, so running this after the window
    // is closed skips that step.
    if (parent.isDisplayable()) {
      logger.info("Uzavirani hlavniho okna aplikace");
      // uzavreni okna
      parent.dispose();
    }

    // ukonceni watchdog vlakna
    if (parent.getWatchdogThread() != null && !parent.getWatchdogThread().isInterrupted()) {
      // Skipped when there is no watchdog thread or it is already flagged as interrupted.
      logger.info("Ukoncovani watchdog vlakna");
      parent.getWatchdogThread().interrupt();
    }

    // A save failure shows a dialog parented to the already disposed window, and the exit still
    // follows.
    try {
      container.saveConfig();
    } catch (ConfigServiceException e1) {
      logger.info("Zobrazeni dialogoveho okna o problemech pri ukladani konfiguracniho souboru.");
      JOptionPane.showMessageDialog(parent,
              container.getMessageSource().getString("gui.config.save.error.description"),
              container.getMessageSource().getString("gui.config.save.error.title"),
              JOptionPane.ERROR_MESSAGE);
    }

    // ukonceni aplikace
    logger.info("Konec behu aplikace");
    // Exits with status 0 even when saving the config failed.
    System.exit(0);
  }
}
