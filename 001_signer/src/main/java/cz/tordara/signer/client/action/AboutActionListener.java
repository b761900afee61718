package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.gui.pic.FioImages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the "About" dialog with the application version, the current year and the running Java
 * version.
 */
public class AboutActionListener implements ActionListener {

  private Main mainFrame;

  private Logger logger = LoggerFactory.getLogger(getClass());

  public AboutActionListener(Main mainFrame) {
    this.mainFrame = mainFrame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    logger.info("Uzivatel kliknul na tlacitko \"O aplikaci\"");
    ImageIcon icon = new ImageIcon(FioImages.getImage("pic/logo.png", this.getClass()));
    ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();
    // Taken when the dialog opens, so a long-running session shows the year of the click, not of
    // the start.
    String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    String title = messageSource.getString("gui.about.title");
    // Arguments fill placeholders {0} version, {1} year, {2} Java version, so the bundle text must
    // keep that order; the version is null when the manifest has no Implementation-Version.
    String content = MessageFormat.format(messageSource.getString("gui.about.text"),
            Main.class.getPackage().getImplementationVersion(),
            year,
            System.getProperty("java.version")
    );
    logger.info("Zobrazeni dialogoveho okna \"O aplikaci\"");
    // Message type -1 is JOptionPane.PLAIN_MESSAGE, so the custom icon is the only image shown.
    JOptionPane.showMessageDialog(mainFrame, new JLabel(content), title, -1, icon);
  }

}
