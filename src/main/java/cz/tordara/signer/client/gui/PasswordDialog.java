/*
 * Shows a modal prompt for the keystore password of the currently selected profile, using a
 * password field supplied by the caller. showPasswordDialog builds the dialog, and its constructor
 * lays it out and makes it visible. Because the dialog is modal, that call blocks until OK or
 * Cancel disposes it, and only then is the recorded button code returned. The typed password stays
 * in the caller's field, so the caller can read it from there.
 */
package cz.tordara.signer.client.gui;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog {

	private static final long serialVersionUID = -326158459715922694L;

	private ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();

	private JPasswordField passwordField;
	/**
	 * Set to JOptionPane.OK_OPTION or CANCEL_OPTION by the two buttons.
	 */
	private int returnedType;
	private char[] keystorePasswordChars;

	public char[] getKeystorePassword() {
		return keystorePasswordChars;
	}

	public int getReturnedType() {
		return returnedType;
	}

	/**
	 * Returns only after the dialog has closed, since the modal setVisible in the constructor
	 * blocks until then.
	 */
	public static int showPasswordDialog(Frame parent, JPasswordField passwordField) {
		PasswordDialog dialog = new PasswordDialog(parent, passwordField);
		return dialog.getReturnedType();
	}

	private PasswordDialog(Frame parent, JPasswordField passwordField) {
		super(parent, true /* modal */);
		this.passwordField = passwordField;
		initComponents();
	}

	/**
	 * Reads the selected profile from the container's config on each call; a selected profile must
	 * exist when the dialog is built.
	 */
	private SignerConfig.Profile getCurrentProfile() {
		return SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile();
	}

	private void initComponents() {

		setLayout(new BorderLayout());

		JPanel mainPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		mainPanel.setLayout(new GridBagLayout());

		add(mainPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		GridBagConstraints c = new GridBagConstraints();

		// keystore label
		JLabel labelKeystore = new JLabel(MessageFormat.format(
				messageSource.getString("gui.privatekey.password.description"), getCurrentProfile().getUsername(),
				getCurrentProfile().getCertLocation()));

		// The label text is the description pattern with the username as argument 0 and the
		// certificate location as argument 1.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.SOUTH;
		c.insets = new Insets(10, 10, 0, 10);
		c.gridwidth = 1;
		c.gridheight = 1;
		mainPanel.add(labelKeystore, c);

		// keystore password field
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(10, 10, 0, 10);
		c.gridwidth = 1;
		c.gridheight = 1;
		mainPanel.add(passwordField, c);

		// okButton
		JButton ok = new JButton(messageSource.getString("gui.ok"));
		JButton cancel = new JButton(messageSource.getString("gui.cancel"));
		buttonPanel.add(ok);
		buttonPanel.add(cancel);

		// Each button records its code before dispose, which closes the modal dialog and lets
		// showPasswordDialog return that code.
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				returnedType = JOptionPane.OK_OPTION;
				dispose();
			}
		});

		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				returnedType = JOptionPane.CANCEL_OPTION;
				dispose();
			}
		});

		// set default button
		getRootPane().setDefaultButton(ok);

		// request focus in password field
		passwordField.requestFocus();

		setTitle(messageSource.getString("gui.privatekey.password.title"));
		pack();
		// null centres the dialog on the screen rather than over the parent.
		setLocationRelativeTo(null);
		setResizable(false);
		// Being modal, this blocks until a button disposes the dialog.
		setVisible(true);
	}
}
