/*
 * Opens the log viewer for a log file in the user's home folder, or shows an error dialog when
 * that file cannot be used.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.LogDialog;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.service.FileFromHomeFolderLoaderUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class LogActionListener implements ActionListener {
    private Main parent;
    /**
     * Folder and file name are passed to the home folder lookup on every click, so the file is
     * looked up again each time.
     */
    private String folderName;
    private String logFileName;

    public LogActionListener(Main parent, String folderName, String logFileName) {
        this.parent = parent;
        this.folderName = folderName;
        this.logFileName = logFileName;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        File logFile = FileFromHomeFolderLoaderUtil.getFileFromHomeDirectory(folderName, logFileName);

        // A null result, a missing file and an unreadable file all show the same "file not found"
        // error instead of opening the dialog.
        if (logFile == null || !logFile.exists() || !logFile.canRead()) {
            final ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();
            JOptionPane.showMessageDialog(parent, messageSource.getString("gui.logDialog.fileNotFound"), messageSource.getString("gui.error"), JOptionPane.ERROR_MESSAGE);
        } else {
            // The LogDialog is given the resolved file and the main window as its parent.
            new LogDialog(parent, logFile);
        }
    }
}
