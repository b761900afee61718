/*
 * Handles the main window's connect/disconnect button by branching on the state of the shared
 * SignerContainer singleton. When not connected, it asks for the key password and connects. When
 * connected with an expired key, it reloads the key without reconnecting; otherwise it
 * disconnects. Key loading goes through loadKeyWithDialog, which checks the selected profile's key
 * file and asks for the password; its missing-file, failed-load and cancel paths disconnect before
 * returning null. Every outcome ends with the main window refreshed.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.PasswordDialog;
import cz.tordara.signer.client.service.communication.CommunicationServiceException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.KeyPair;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionActionListener implements ActionListener {

  /**
   * Main window that owns every dialog shown here and is refreshed after each press.
   */
  private Main parent;

  private Logger logger = LoggerFactory.getLogger(getClass());

  public ConnectionActionListener(Main parent) {
    this.parent = parent;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    logger.info("Uzivatel stisknul tlacitko pro navazani pripojeni se serverem / odpojeni od serveru.");
    try {
      // The config null check must come first because getCurrentProfile dereferences the config,
      // and loadKeyWithDialog needs the profile for the key location.
      if (SignerContainer.getInstance().getSignerConfig() == null || getCurrentProfile() == null) {
        SignerContainer.getInstance().showNoCurrentProfileMessage(parent);
        return;
      }
      if (SignerContainer.getInstance().isConnected()) {
        logger.info("Podpisovacka je ve stavu Connected");
        // An expired key is replaced in place: the connection stays up, and only the key pair and
        // the expiration validator's last-use timestamp change.
        if (SignerContainer.getInstance().isKeyExpirated()) {
          logger.info("Obnoveni expirovaneho klice");
          KeyPair keyPair = loadKeyWithDialog();
          // A null key means loadKeyWithDialog already informed the user or the user cancelled,
          // and in those cases it also disconnected, so a failed renewal ends the connection.
          if (keyPair != null) {
            SignerContainer.getInstance().setKeyPair(keyPair);
            SignerContainer.getInstance().getKeyExpirationValidator().updateTimestampOfLastUse();
          }
        } else {
          logger.info("Odpojovani od serveru");
          SignerContainer.getInstance().disconnect();
        }
        parent.refresh();
      } else {
        logger.info("Pripojovani na server");
        try {
          KeyPair keyPair = loadKeyWithDialog();
          if (keyPair != null) {
            SignerContainer.getInstance().connect(keyPair);
            // The state is checked again after connect, so a connect that returns without throwing
            // but leaves no connection still shows the generic error dialog.
            if (!SignerContainer.getInstance().isConnected()) {
              logger.info("Zobrazeni dialogoveho okna o problemu navazani spojeni se serverem.");
              JOptionPane.showMessageDialog(parent,
                      SignerContainer.getInstance().getMessageSource().getString("gui.connection.error.description"),
                      SignerContainer.getInstance().getMessageSource().getString("gui.connection.error.title"),
                      JOptionPane.ERROR_MESSAGE
              );
            }
          } else {
            logger.info("Nepodarilo se nacist soukromy klice");
          }
        } catch (CommunicationServiceException e2) {
          // This exception carries its own user-facing description, which is shown under the
          // shared connection error title.
          logger.info("Zobrazeni dialogoveho okna o chybe pripojeni: " + e2.getDescription());
          JOptionPane.showMessageDialog(parent,
                  e2.getDescription(),
                  SignerContainer.getInstance().getMessageSource().getString("gui.connection.error.title"),
                  JOptionPane.ERROR_MESSAGE
          );
        } catch (Exception e2) {
          // Other failures are only logged; the finally block below still refreshes the window.
          logger.info("Zachycena neocekavana vyjimka", e2);
        }
      }
    } catch (Exception e1) {
      logger.info("Zachycena neocekavana vyjimka", e1);
    } finally {
      // Runs on every path, including the early return for a missing profile, so the window always
      // reflects the container's state; in the connected branch this is a second refresh.
      parent.refresh();
    }
  }

  /**
   * Nacte klic uzivatele, při pozadání o heslo zobrazi dialog.
   * 
   * @return nacteny pár klíčů nebo null
   */
  private KeyPair loadKeyWithDialog() {
    // Any exception, including one from getCurrentProfile or the message bundle, is caught at the
    // end and turned into null.
    try {
      KeyPair keyPair = null;

      ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();
      File privateKeyFile = new File(getCurrentProfile().getCertLocation());
      // A missing path or a directory stops here; the disconnect runs first, so a failed renewal
      // while connected also ends the session.
      if (privateKeyFile == null || privateKeyFile.getName() == null || !privateKeyFile.exists()
              || !privateKeyFile.isFile()) {
        SignerContainer.getInstance().disconnect();
        logger.info("Zobrazeni dialogoveho okna s informaci o neexistenci souboru se soukromym klicem v umisteni " + getCurrentProfile().getCertLocation());
        JOptionPane.showMessageDialog(parent,
                messageSource.getString("gui.privatekey.load.error.notexist")
        );
        return null;
      }

      // A null loader means no loader accepts this file; unlike the missing-file case, this path
      // returns without disconnecting.
      if (SignerContainer.getInstance().getKeyPairLoader().getLoaderForKey(privateKeyFile) == null) {
        logger.info("Zobrazeni dialogoveho okna s informaci o nepodporovaném formátu klíče ");
        JOptionPane.showMessageDialog(parent,
                MessageFormat.format(messageSource.getString("gui.privatekey.load.error.notsupported"), privateKeyFile.getAbsolutePath())
        );
        return null;
      }

      JPasswordField passwordField = new JPasswordField();
      logger.info("Zobrazeni dialogoveho okna pro zadani hesla ke klici uzivatele " + getCurrentProfile().getUsername());
      // The dialog fills passwordField; only OK_OPTION counts as confirmation, and any other
      // result is handled as a cancel.
      int result = PasswordDialog.showPasswordDialog(parent, passwordField);

      if (result == JOptionPane.OK_OPTION) {
        logger.info("Uzivatel potvrdil zadani hesla k soukromemu klici");
        try {
          // If loadKey throws, keyPair stays null, so the check below shows the load error dialog.
          keyPair = SignerContainer.getInstance().loadKey(new String(passwordField.getPassword()));
        } catch (Exception ex) {
          SignerContainer.getInstance().disconnect();
          logger.info("Pri nacitani klice zachycena vyjimka, klic muze byt poskozen.", ex);
        }

        // Covers both a thrown exception and loadKey returning null; disconnect may run twice on
        // the exception path.
        if (keyPair == null) {
          SignerContainer.getInstance().disconnect();
          logger.info("Zobrazeni dialogoveho okna o nemoznosti nacteni klice");
          JOptionPane.showMessageDialog(parent,
                  messageSource.getString("gui.privatekey.load.error.description"),
                  messageSource.getString("gui.privatekey.load.error.title"),
                  JOptionPane.ERROR_MESSAGE);
        }
      } else {
        logger.info("Uzivatel zrusil zadavani hesla k soukromemu klici");

        // Cancelling also disconnects, so pressing Cancel while renewing an expired key ends the
        // connection.
        SignerContainer.getInstance().disconnect();
      }
      return keyPair;
    } catch (Exception e) {
      logger.info("Neocekavana vyjimka", e);
      return null;
    }
  }

  /**
   * Aktualne zvoleny uzivatelsky profil.
   * 
   * @return profil uzivatele
   */
  private SignerConfig.Profile getCurrentProfile() {
    // Throws NullPointerException when no signer config is set, which is why actionPerformed
    // checks the config first.
    return SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile();
  }

}
