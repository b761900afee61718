/*
 * Shows a modal "about" dialog when the action fires. It loads a logo icon, reads a title and a
 * text template from the container's resource bundle, and fills the template with the version
 * constant, the current year and the running Java version. The dialog is shown over the main
 * frame.
 */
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

public class AboutActionListener implements ActionListener {
    /**
     * Parent component of the dialog, so the dialog is positioned relative to the main window.
     */
    private Main mainFrame;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public AboutActionListener(Main mainFrame) {
        this.mainFrame = mainFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        logger.info("Uzivatel kliknul na tlacitko \"O aplikaci\"");
        ImageIcon icon = new ImageIcon(FioImages.getImage("pic/logo.png", getClass()));
        ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();
        // The year is converted to a String first, so MessageFormat inserts it as plain text. A
        // number would get grouping separators, such as 2,024 in some locales.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String title = messageSource.getString("gui.about.title");
        // Placeholders in the template: {0} is the version, {1} the year and {2} the Java version.
        String content = MessageFormat.format(messageSource.getString("gui.about.text"), Main.VERSION, year, System.getProperty("java.version"));
        logger.info("Zobrazeni dialogoveho okna \"O aplikaci\"");
        // PLAIN_MESSAGE with an explicit icon shows the logo instead of a look-and-feel message
        // icon.
        JOptionPane.showMessageDialog(mainFrame, new JLabel(content),
                title, JOptionPane.PLAIN_MESSAGE, icon);
    }
}
