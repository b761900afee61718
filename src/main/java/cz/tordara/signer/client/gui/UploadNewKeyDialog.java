package cz.tordara.signer.client.gui;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.action.DisposeActionListener;
import cz.tordara.signer.client.action.OpenFileActionListener;
import cz.tordara.signer.client.action.UploadNewKeyActionListener;
import cz.tordara.signer.client.gui.pic.FioImages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialog pro vytvoreni noveho klice a jeho nahrani na server: heslo ke stavajicimu klici, heslo
 * k novemu klici (dvakrat) a umisteni souboru noveho klice.
 */
public class UploadNewKeyDialog extends JDialog implements RefreshableWindow {

	private static final long serialVersionUID = 1L;

	private Main parent;

	private JPasswordField passwordToOldKeyTextField = new JPasswordField();
	private JPasswordField passwordToNewKeyTextField = new JPasswordField();
	private JPasswordField passwordToNewKeyTextField2 = new JPasswordField();
	private JTextField chooseFileLocation = new JTextField();
	private JButton chooseFileButton;
	private JButton uploadButton;
	private JButton cancelButton;
	private JProgressBar progressBar = new JProgressBar();

	public UploadNewKeyDialog(Main parent) {
		super(parent);
		this.parent = parent;
		ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();

		JPanel mainPanel = new JPanel(new GridBagLayout());
		// One constraints object is reused for every cell, so each add sees whatever earlier steps
		// left set; anchor, gridwidth and fill carry over unless reset.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 10, 3, 10);
		c.anchor = GridBagConstraints.WEST;
		addRow(mainPanel, c, 0, messageSource.getString("gui.uploadNewKeyDialog.oldPassword"), passwordToOldKeyTextField);
		addRow(mainPanel, c, 1, messageSource.getString("gui.uploadNewKeyDialog.newPassword"), passwordToNewKeyTextField);
		addRow(mainPanel, c, 2, messageSource.getString("gui.uploadNewKeyDialog.newPassword2"), passwordToNewKeyTextField2);
		addRow(mainPanel, c, 3, messageSource.getString("gui.uploadNewKeyDialog.file"), chooseFileLocation);
		// The location is filled in only through the file chooser.
		chooseFileLocation.setEditable(false);

		// The button goes to column 2 of the file row, because gridy is still 3 from the last
		// addRow. The weightx and fill values that addRow left are reset below.
		chooseFileButton = new JButton(new ImageIcon(FioImages.getImage("pic/16_archive.png", getClass())));
		chooseFileButton.setToolTipText(messageSource.getString("gui.uploadNewKeyDialog.chooseFile.tooltip"));
		c.gridx = 2;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		mainPanel.add(chooseFileButton, c);

		progressBar.setIndeterminate(true);
		progressBar.setVisible(false);
		c.gridx = 0;
		c.gridy = 4;
		// Spans all three columns; the button panel below keeps this gridwidth.
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(progressBar, c);

		JPanel buttonPanel = new JPanel(new ButtonLayout(10, ButtonLayout.HORIZONTAL, ButtonLayout.CENTER, ButtonLayout.CENTER));
		uploadButton = new JButton(messageSource.getString("gui.uploadNewKeyDialog.upload"));
		uploadButton.setIcon(new ImageIcon(FioImages.getImage("pic/16_upload.png", getClass())));
		cancelButton = new JButton(messageSource.getString("gui.uploadNewKeyDialog.cancel"));
		cancelButton.setIcon(new ImageIcon(FioImages.getImage("pic/16_close.png", getClass())));
		buttonPanel.add(uploadButton);
		buttonPanel.add(cancelButton);
		c.gridy = 5;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		mainPanel.add(buttonPanel, c);

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setApproveButtonText(messageSource.getString("gui.initialsetup.save"));
		// The save dialog opens with a default key file name taken from the message bundle.
		fileChooser.setSelectedFile(new File(messageSource.getString("gui.initialsetup.keyname")));
		fileChooser.setFileFilter(new FileNameExtensionFilter("XML", "xml"));

		chooseFileButton.addActionListener(new OpenFileActionListener(this, fileChooser, chooseFileLocation, ".xml", null));
		uploadButton.addActionListener(new UploadNewKeyActionListener(this));
		cancelButton.addActionListener(new DisposeActionListener(this));

		add(mainPanel);
		setTitle(messageSource.getString("gui.uploadNewKeyDialog.title"));
		setMinimumSize(new Dimension(450, 250));
		pack();
		// Fixed at the packed size, which pack keeps at no less than the 450 by 250 minimum.
		setResizable(false);
		// The caller positions the dialog and then shows it; being modal, that call blocks.
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * The label in column 0 keeps its size, and the field in column 1 takes all spare width. This
	 * leaves c at column 1 with weightx 1 and horizontal fill.
	 */
	private void addRow(JPanel panel, GridBagConstraints c, int row, String label, JTextField field) {
		c.gridx = 0;
		c.gridy = row;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, c);
	}

	/**
	 * Passing false locks every input while the upload runs and shows the progress bar.
	 */
	public void enabled(boolean enabled) {
		passwordToOldKeyTextField.setEnabled(enabled);
		passwordToNewKeyTextField.setEnabled(enabled);
		passwordToNewKeyTextField2.setEnabled(enabled);
		chooseFileButton.setEnabled(enabled);
		uploadButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		progressBar.setVisible(!enabled);
		// While locked, closing the window does nothing, so the dialog cannot be disposed during
		// the upload. Unlocking restores disposal on close.
		setDefaultCloseOperation(enabled ? DISPOSE_ON_CLOSE : DO_NOTHING_ON_CLOSE);
	}

	/**
	 * The upload changes the connection and the profile's key, which the main window shows.
	 */
	@Override
	public void refresh() {
		parent.refresh();
	}

	public JPasswordField getPasswordToOldKeyTextField() {
		return passwordToOldKeyTextField;
	}

	public JPasswordField getPasswordToNewKeyTextField() {
		return passwordToNewKeyTextField;
	}

	public JPasswordField getPasswordToNewKeyTextField2() {
		return passwordToNewKeyTextField2;
	}

	public JTextField getChooseFileLocation() {
		return chooseFileLocation;
	}
}
