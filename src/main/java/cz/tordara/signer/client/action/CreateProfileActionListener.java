/*
 * Validates the new-profile dialog and creates a profile in one of two ways chosen by the radio
 * buttons: from an existing key file or with a newly generated key. All validation errors are
 * collected in one list and shown together by showErrors, which also re-enables the OK button. For
 * an existing key, saveConfig runs later on the event queue; for a new key, a
 * CertificateGeneratorWorker is started and given this listener and the dialog. saveConfig adds
 * the profile, persists the config only when the owner is the main window, refreshes the owner and
 * closes the dialog.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.NewProfileDialog;
import cz.tordara.signer.client.gui.RefreshableWindow;
import cz.tordara.signer.client.service.config.ConfigServiceException;
import cz.tordara.signer.client.validation.PasswordValidationResult;
import cz.tordara.signer.client.validation.PasswordValidator;
import cz.tordara.signer.client.workers.CertificateGeneratorWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateProfileActionListener implements ActionListener {

  private NewProfileDialog parent;

  /**
   * Config being edited; the duplicate-name check reads its profile list, and saveConfig appends
   * to that list.
   */
  private SignerConfig signerConfig;

  private ResourceBundle messageSource;

  private Logger logger = LoggerFactory.getLogger(getClass());

  public CreateProfileActionListener(NewProfileDialog parent, SignerConfig signerConfig) {
    this.parent = parent;
    this.messageSource = SignerContainer.getInstance().getMessageSource();
    this.signerConfig = signerConfig;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    logger.info("Uzivatel stisknul tlacitko pro zalozeni noveho profilu ve formulari pridani profilu");

    List<String> errorMessages = new ArrayList<String>();

    // A name with leading or trailing whitespace is rejected like an empty one, e.g. " alice"
    // differs from its trim and fails, so names saved here carry no such spaces.
    if (parent.getUsernameField().getText().isEmpty()
            || !parent.getUsernameField().getText().equals(parent.getUsernameField().getText().trim())) {
      logger.info("Zvolene jmeno profilu je prazdne");
      errorMessages.add(messageSource.getString("gui.initialsetup.error.username"));
    } else {
      // The comparison is exact and case-sensitive; each matching stored profile adds the message
      // again.
      for (SignerConfig.Profile p : signerConfig.getProfiles()) {
        if (p.getUsername().equals(parent.getUsernameField().getText())) {
          logger.info("Zvolene jmeno profilu jiz existuje");
          errorMessages.add(messageSource.getString("gui.initialsetup.error.usedprofile"));
        }
      }
    }

    String fileLocation = null;
    if (parent.getOpenKeyRadio().isSelected()) {
      fileLocation = parent.getLocationOpenCertField().getText();
      logger.info("Uzivatel ma zvoleno zalozeni profilu s existujicim klicem");
      // Only existence is checked, so a directory passes here; ConnectionActionListener rejects
      // non-files later when it loads the key.
      if (!new File(fileLocation).exists()) {
        logger.info("Soubor se soukromym klicem neexistuje");
        errorMessages.add(messageSource.getString("gui.initialsetup.error.file"));
      }
      // Name errors and the file error appear in one dialog, and no profile is created if there
      // are any.
      if (showErrors(errorMessages)) {
        return;
      }

      // OK is disabled while saveConfig waits on the event queue; saveConfig disposes the dialog
      // when it runs.
      parent.okEnabling(false);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // The location is read again from the field at run time rather than taken from
          // fileLocation.
          saveConfig(parent.getLocationOpenCertField().getText());
        }
      });

    } else if (parent.getNewKeyRadio().isSelected()) {
      logger.info("Uzivatel ma zvolenu tvorbu noveho profilu s novym klicem");
      // Every failed password rule comes back as a message and joins the name errors in one list.
      PasswordValidator validator = new PasswordValidator(messageSource);
      PasswordValidationResult result = validator.validate(String.valueOf(parent.getPasswordField1().getPassword()),
              String.valueOf(parent.getPasswordField2().getPassword()));
      if (!result.isValid()) {
        for (String error : result.getErrorMessages()) {
          logger.info("Validace hesla:" + error);
          errorMessages.add(error);
        }
      }
      // Only emptiness is checked here; an existing file is handled by the overwrite prompt below.
      if (parent.getLocationSaveCertField().getText().isEmpty()) {
        logger.info("Nebyla zadana cesta k souboru pro ulozeni noveho klice");
        errorMessages.add(messageSource.getString("gui.initialsetup.error.nofilelocation"));
      }
      if (showErrors(errorMessages)) {
        return;
      }

      File out = new File(parent.getLocationSaveCertField().getText());
      if (out.exists()) {
        logger.info("Zobrazeni upozorneni na existenci souboru a dotazani zda-li ma byt soubor prepsan");
        // The custom Yes button is index 0, which equals OK_OPTION, so only Yes continues; No
        // (index 1) or closing the dialog (CLOSED_OPTION, -1) returns without generating a key.
        if (JOptionPane.showOptionDialog(parent,
                messageSource.getString("gui.overidefile"),
                messageSource.getString("gui.info"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[] {messageSource.getString("gui.yes"), messageSource.getString("gui.no")},
                messageSource.getString("gui.yes"))
                != JOptionPane.OK_OPTION) {
          logger.info("Uzivatel zamitnul prepsani souboru");
          return;
        }
      }
      // The worker is started with the output file, the first password field, this listener and
      // the dialog, and then OK is disabled.
      new CertificateGeneratorWorker(out, new String(parent.getPasswordField1().getPassword()), this, parent).execute();
      parent.okEnabling(false);
    }

  }

  /**
   * Returns true when there are errors, so the caller stops; the dialog lists each message
   * separately, and OK is re-enabled so the user can correct the form.
   */
  private boolean showErrors(List<String> errors) {
    if (errors != null && !errors.isEmpty()) {
      logger.info("Zobrazeni dialogoveho okna s validacnima chybama pri tvorbe noveho profilu.");
      JOptionPane.showOptionDialog(parent,
              errors.toArray(),
              messageSource.getString("gui.error"),
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.ERROR_MESSAGE,
              null,
              new String[] {messageSource.getString("gui.initialsetup.ok")},
              messageSource.getString("gui.initialsetup.ok"));
      parent.okEnabling(true);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Creates the profile from the dialog's current name field and the given key location, and marks
   * it as the last profile even if the later save fails.
   */
  public void saveConfig(String fileLocation) {
    signerConfig.getProfiles().add(new SignerConfig.Profile(parent.getUsernameField().getText(), fileLocation));
    signerConfig.setLastProfile(parent.getUsernameField().getText());
    // Saving and refreshing happen only when the dialog's owner is a RefreshableWindow, but the
    // dialog is disposed either way.
    if (RefreshableWindow.class.isAssignableFrom(parent.getParent().getClass())) {
      // Only when the owner is the main window is the config installed in the container and saved
      // through the config service; other refreshable owners are only refreshed.
      if (Main.class.isAssignableFrom(parent.getParent().getClass())) {
        SignerContainer.getInstance().setSignerConfig(signerConfig);

        try {
          SignerContainer.getInstance().getConfigService().saveConfig(signerConfig);
        } catch (ConfigServiceException e1) {
          logger.info("Zobrazeni dialogoveho okna s informacemi o problemu ulozeni uzivatelske konfigurace.");
          // A save failure is shown but not rethrown, so the profile stays in memory and the
          // window still refreshes and closes.
          JOptionPane.showOptionDialog(parent,
                  messageSource.getString("gui.config.save.error.description"),
                  messageSource.getString("gui.config.save.error.title"),
                  JOptionPane.DEFAULT_OPTION,
                  JOptionPane.ERROR_MESSAGE,
                  null,
                  new String[] {messageSource.getString("gui.initialsetup.ok")},
                  messageSource.getString("gui.initialsetup.ok"));
        }
      }

      ((RefreshableWindow) parent.getParent()).refresh();
    }
    parent.dispose();
  }
}
