/*
 * Builds and shows a modal dialog that collects a username plus either a password pair and a save
 * location for a new key, or an existing key file to open. The constructor lays out the controls
 * with initGUI and only then wires listeners to them, because the listener setup depends on the
 * components initGUI creates. The OK button hands this dialog and a config to
 * CreateProfileActionListener. The getters expose the live input components, and okEnabling locks
 * or unlocks the form for other code to use. Showing the dialog blocks the constructor until the
 * dialog closes.
 */
package cz.tordara.signer.client.gui;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.action.CreateProfileActionListener;
import cz.tordara.signer.client.action.DisablerActionListener;
import cz.tordara.signer.client.action.DisposeActionListener;
import cz.tordara.signer.client.action.OpenFileActionListener;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.pic.FioImages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class NewProfileDialog extends JDialog {

	private static final long serialVersionUID = -8588833921359645778L;
	/**
	 * Kept so that getParent can return the owner typed as a Window; it is also the window the
	 * dialog is centred over.
	 */
	private Window parent;

	// resources
	private ResourceBundle messageSource;

	private JPanel mainPanel;
	private JTextField usernameField = new JTextField();
	private JTextField locationSaveCertField = new JTextField();
	private JTextField locationOpenCertField = new JTextField();
	private JPasswordField passwordField1 = new JPasswordField();
	private JPasswordField passwordField2 = new JPasswordField();

	private JRadioButton openKeyRadio = new JRadioButton();
	private JRadioButton newKeyRadio = new JRadioButton();

	private JButton openCertButton = new JButton();
	private JButton saveCertButton = new JButton();
	/**
	 * okButton and cancelButton stay null until initGUI creates them, so nothing may touch them
	 * before that call.
	 */
	private JButton okButton;
	private JButton cancelButton;

	private JProgressBar progressBar = new JProgressBar();
	private JFileChooser openCertFileChooser = new JFileChooser();
	private JFileChooser saveCertFileChooser = new JFileChooser();

	public NewProfileDialog(Window parent, SignerConfig signerConfig, String predefineUsername,
			boolean lockUsernameField) {
		super(parent);
		this.parent = parent;

		this.messageSource = SignerContainer.getInstance().getMessageSource();

		// A null signerConfig is replaced by a fresh empty config from the container, so the
		// listener below always receives a config.
		SignerConfig config = signerConfig != null ? signerConfig : SignerContainer.getInstance().getNewEmptyConfig();

		// initGUI must run before the wiring below because it replaces the saveCertButton and
		// openCertButton created by the field initialisers with new icon buttons. Arrays or
		// listeners built earlier would point at buttons that are never shown.
		initGUI();

		// Selecting the new-key radio passes DisablerActionListener the open-file controls as its
		// first array and the save button and both password fields as its second. The open-key
		// radio gets the mirrored lists, so each mode toggles the other's controls.
		Component[] componentToEnableForNewKey = { saveCertButton, passwordField1, passwordField2 };
		Component[] componentToDisableForNewKey = { openCertButton, locationOpenCertField };
		newKeyRadio.addActionListener(
				new DisablerActionListener(componentToDisableForNewKey, componentToEnableForNewKey));

		Component[] componentToEnableForOpenKey = { openCertButton };
		Component[] componentToDisableForOpenKey = { saveCertButton, passwordField1, passwordField2 };
		openKeyRadio.addActionListener(
				new DisablerActionListener(componentToDisableForOpenKey, componentToEnableForOpenKey));

		// The open chooser writes into the open-location field with no extra arguments, while the
		// save chooser also receives the ".xml" extension and the username field.
		openCertButton.addActionListener(
				new OpenFileActionListener(this, openCertFileChooser, locationOpenCertField, null, null));
		saveCertButton.addActionListener(
				new OpenFileActionListener(this, saveCertFileChooser, locationSaveCertField, ".xml", usernameField));

		// lockUsernameField only has an effect when a username is given; with a null name the
		// field stays empty and editable.
		if (predefineUsername != null) {
			usernameField.setText(predefineUsername);

			if (lockUsernameField) {
				usernameField.setEnabled(false);
				usernameField.setEditable(false);
			}
		}

		// The same config instance, either the caller's or the empty fallback, goes to the
		// profile-creation listener together with this dialog.
		okButton.addActionListener(new CreateProfileActionListener(this, config));
		cancelButton.addActionListener(new DisposeActionListener(this));

		// set dialog properties
		setTitle(messageSource.getString("gui.initialsetup.title"));
		// pack below sizes the window to its preferred size, but a window is not allowed to be
		// smaller than this minimum, so the dialog is at least 450 by 375.
		setMinimumSize(new Dimension(450, 375));
		setResizable(false);

		// set layout
		pack();

		// center to parent
		Point parentLoc = parent.getLocationOnScreen();
		// Places the dialog's centre over the parent's centre, using the packed dialog size.
		// Example: parent at x=100, width 800, dialog width 450 gives x = 100 + 400 - 225 = 275.
		setLocation(parentLoc.x + parent.getWidth() / 2 - getSize().width / 2,
				parentLoc.y + parent.getHeight() / 2 - getSize().height / 2);

		// Being modal, the setVisible call below blocks until the dialog is closed.
		setModal(true);

		setVisible(true);
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initGUI() {

		// One constraints object is reused for every add. GridBagLayout copies it at each add, so
		// later changes never affect components already placed. Any field that is not reset
		// carries over to the next component, for example the weights and fill set here reaching
		// the user panel's label and field.
		GridBagConstraints c = new GridBagConstraints();

		// The main panel stacks five rows in one column: the user panel, certificate panel,
		// separator, progress panel and button panel, at gridy 0 to 4.
		mainPanel = new JPanel(new GridBagLayout());

		JPanel userPanel = new JPanel(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 0, 10);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = 1;
		c.gridheight = 1;
		mainPanel.add(userPanel, c);

		JPanel certPanel = new JPanel(new GridBagLayout());
		c.gridy = 1;
		mainPanel.add(certPanel, c);
		c.gridy = 2;
		mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL), c);

		JPanel progressPanel = new JPanel(new GridBagLayout());
		c.gridy = 3;
		c.insets = new Insets(0, 10, 0, 10);
		mainPanel.add(progressPanel, c);

		JPanel buttonPanel = new JPanel(
				new ButtonLayout(10, ButtonLayout.HORIZONTAL, ButtonLayout.CENTER, ButtonLayout.CENTER));
		c.insets = new Insets(5, 10, 5, 10);
		c.gridy = 4;
		mainPanel.add(buttonPanel, c);

		// username label
		JLabel usernameLabel = new JLabel(messageSource.getString("gui.initialsetup.username"));
		// gridy restarts at 0 because each sub-panel has its own grid.
		c.gridy = 0;
		c.insets = new Insets(2, 10, 2, 10);
		userPanel.add(usernameLabel, c);

		// username fields panel
		c.gridy = 1;
		userPanel.add(usernameField, c);

		// Both location fields are read-only and disabled; the constructor gives them to the
		// file-chooser listeners as their targets.
		locationOpenCertField.setEditable(false);
		locationOpenCertField.setEnabled(false);
		locationSaveCertField.setEditable(false);
		locationSaveCertField.setEnabled(false);

		// radio buttons group
		ButtonGroup bgroup = new ButtonGroup();
		// The group lets only one of the two radios be selected at a time.
		bgroup.add(newKeyRadio);
		bgroup.add(openKeyRadio);

		// newKeyRadio
		c.gridx = 0;
		c.gridy = 0;
		// Spanning three columns places the radio across the label, field and button columns of
		// the rows beneath it.
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 10, 0, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(newKeyRadio, c);

		// password1Label
		JLabel pwd = new JLabel(messageSource.getString("gui.initialsetup.password"));
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		// The 30-pixel left inset indents the labels under their radio button.
		c.insets = new Insets(2, 30, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(pwd, c);

		// passwordField1
		c.gridx = 1;
		c.gridy = 1;
		// The password fields span columns 1 and 2, so they reach as far right as the file field
		// and button pair below them.
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(passwordField1, c);

		// password2Label
		JLabel pwd2 = new JLabel(messageSource.getString("gui.initialsetup.password2"));
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 30, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(pwd2, c);

		// passwordField2
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(passwordField2, c);

		// save file Label
		JLabel file = new JLabel(messageSource.getString("gui.initialsetup.file"));
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 30, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(file, c);

		// locationSaveCertField
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		// weightx 1 on the middle column lets the location field take the extra width, while the
		// label and button keep their preferred size.
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 2, 0);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(locationSaveCertField, c);

		// saveCertButton
		saveCertButton = new JButton(new ImageIcon(FioImages.getImage("pic/16_archive.png", getClass())));
		saveCertButton.setToolTipText(messageSource.getString("gui.initialsetup.key.new.tooltip"));
		c.gridx = 2;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 10, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(saveCertButton, c);

		// openKeyRadio
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		// The larger top inset separates the open-key group from the new-key rows above it.
		c.insets = new Insets(10, 10, 0, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(openKeyRadio, c);

		// file choose label
		JLabel file2 = new JLabel(messageSource.getString("gui.initialsetup.file"));
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 30, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(file2, c);

		// openFileField
		c.gridx = 1;
		c.gridy = 5;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(2, 0, 2, 0);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(locationOpenCertField, c);

		// fileChooseButton
		openCertButton = new JButton(new ImageIcon(FioImages.getImage("pic/16_archive.png", getClass())));
		openCertButton.setToolTipText(messageSource.getString("gui.initialsetup.key.open.tooltip"));
		c.gridx = 2;
		c.gridy = 5;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 10, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		certPanel.add(openCertButton, c);

		// progressBar
		progressBar.setVisible(false);
		progressBar.setIndeterminate(true);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 10, 2, 10);
		c.ipadx = 0;
		c.ipady = 0;
		progressPanel.add(progressBar, c);

		// set choosing file dialogs
		openCertFileChooser.setApproveButtonText(messageSource.getString("gui.initialsetup.load"));
		// The accept-all filter stays available next to the XML/KEY filter, which is set as the
		// current filter.
		openCertFileChooser.setAcceptAllFileFilterUsed(true);
		openCertFileChooser.setFileFilter(new FileNameExtensionFilter("XML, KEY", "xml", "key"));

		saveCertFileChooser.setApproveButtonText(messageSource.getString("gui.initialsetup.save"));
		// Preselects a default file name read from the message bundle.
		saveCertFileChooser.setSelectedFile(new File(messageSource.getString("gui.initialsetup.keyname")));
		saveCertFileChooser.setFileFilter(new FileNameExtensionFilter("XML", "xml"));

		// setSelected fires no action event, so DisablerActionListener does not run for this
		// initial choice. The open button is therefore disabled by hand to match new-key mode.
		newKeyRadio.setSelected(true);
		newKeyRadio.setText(messageSource.getString("gui.initialsetup.createkey"));
		openKeyRadio.setText(messageSource.getString("gui.initialsetup.openkey"));
		openCertButton.setEnabled(false);

		// okButton
		okButton = new JButton(messageSource.getString("gui.initialsetup.ok.title"));
		okButton.setToolTipText(messageSource.getString("gui.initialsetup.ok.tooltip"));

		// cancelButton
		cancelButton = new JButton(messageSource.getString("gui.initialsetup.cancel.title"));
		cancelButton.setToolTipText(messageSource.getString("gui.initialsetup.cancel.tooltip"));

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		// Adds the assembled panel to the dialog's content pane.
		add(mainPanel);
	}

	/**
	 * true restores new-key mode and reselects its radio, setting each control directly because
	 * setSelected fires no listener. false disables the username and password fields, the radios
	 * and both buttons, and shows the progress bar. The close operation follows the same switch:
	 * DISPOSE_ON_CLOSE when enabled and DO_NOTHING_ON_CLOSE while locked, so the window cannot be
	 * closed while it is locked.
	 */
	public void okEnabling(boolean enabled) {
		if (enabled) {
			passwordField1.setEnabled(true);
			passwordField1.setEditable(true);
			passwordField2.setEditable(true);
			passwordField2.setEnabled(true);
			usernameField.setEnabled(true);
			usernameField.setEditable(true);
			openCertButton.setEnabled(false);
			saveCertButton.setEnabled(true);

			newKeyRadio.setEnabled(true);
			newKeyRadio.setSelected(true);
			openKeyRadio.setEnabled(true);

			okButton.setEnabled(true);
			cancelButton.setEnabled(true);
			progressBar.setVisible(false);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		} else {
			passwordField1.setEnabled(false);
			passwordField1.setEditable(false);
			passwordField2.setEditable(false);
			passwordField2.setEnabled(false);
			usernameField.setEnabled(false);
			usernameField.setEditable(false);
			openCertButton.setEnabled(false);
			saveCertButton.setEnabled(false);

			newKeyRadio.setEnabled(false);
			openKeyRadio.setEnabled(false);

			okButton.setEnabled(false);
			cancelButton.setEnabled(false);
			progressBar.setVisible(true);

			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}
	}

	/**
	 * Overrides Component.getParent to return the owner window given to the constructor, typed as
	 * Window.
	 */
	@Override
	public Window getParent() {
		return parent;
	}

	public ResourceBundle getMessageSource() {
		return messageSource;
	}

	/**
	 * Each getter returns the live component itself, so callers read the current input and can
	 * change the control directly.
	 */
	public JTextField getUsernameField() {
		return usernameField;
	}

	public JTextField getLocationSaveCertField() {
		return locationSaveCertField;
	}

	public JTextField getLocationOpenCertField() {
		return locationOpenCertField;
	}

	public JPasswordField getPasswordField1() {
		return passwordField1;
	}
	
	public JPasswordField getPasswordField2() {
		return passwordField2;
	}

	public JRadioButton getOpenKeyRadio() {
		return openKeyRadio;
	}

	public JRadioButton getNewKeyRadio() {
		return newKeyRadio;
	}
}
