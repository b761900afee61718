package cz.tordara.signer.client.gui;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.action.DisposeActionListener;
import cz.tordara.signer.client.action.OpenFileActionListener;
import cz.tordara.signer.client.action.RemoveProfileActionListener;
import cz.tordara.signer.client.config.ProxyType;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.pic.FioImages;
import cz.tordara.signer.client.service.config.ConfigServiceException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Konfiguracni dialogove okno.
 */
public class ConfigDialog extends JDialog implements RefreshableWindow {
	private static final long serialVersionUID = 1L;
	
	/** Logovac teto tridy. */
	private static final Logger logger = LoggerFactory.getLogger(ConfigDialog.class);
	
	/** Objekt konfigurace, ktery se bude naplnovat hodnotami z GUI. */
	private SignerConfig signerConfig;
	
	/** Rodicovske okno. */
	private Main parent;
	
	/** Textove pole pro zadani IP adresy/hostname a portu proxy serveru (IP_ADDRESS:PORT). */
	private JTextField proxyField;
	/** Radio button nastaveni, ze se nema pouzit proxy server. */
	private JRadioButton noProxyRadio;
	/** Radio button nastaveni, ze se jedna o HTTP proxy. */
	private JRadioButton httpProxyRadio;
	/** Radio button nastaveni, ze se jedna o SOCKS proxy. */
	private JRadioButton socksProxyRadio;
	/** Radio button nastaveni, ze se jedna o SOCKS proxy s autentizaci. */
	private JRadioButton socksAuthProxyRadio;
	/** Skupina radio buttonu typu proxy. */
	private ButtonGroup proxyButtonGroup;
	
	/** Combo box, ze ktereho uzivatel vybere profil (username). */
	private JComboBox usernameComboBox;
	/** Textove pole se zadanou cestou k soukromemu klici. */
	private JTextField privateKeyField;
	/** Tlacitko pro vytvoreni noveho profilu uzivatele. */
	private JButton newProfileButton;
	/** Tlacitko pro odstraneni existujiciho profilu uzivatele z konfigurace. */
	private JButton removeProfileButton;
	/** Tlacitko pro otevreni dialogoveho okna pro vyber souboru s klicem. */
	private JButton openFileButton;
	
	/** Tlacitko pro ulozeni konfigurace. */
	private JButton okButton;
	/** Tlacitko pro zruseni akce konfigurace (dojde k zavreni konfiguracniho okna). */
	private JButton cancelButton;
	
	/** Dialogove okno pro vyber certifikatu (souboru xml/key). */
	private JFileChooser certChooser;
	/** Jazykove zdroje. */
	private ResourceBundle messageSource;
	
	/**
	 * Konstruktor konfiguracniho okna.
	 * @param parent Rodicovske okno.
	 */
	public ConfigDialog(Main parent) {
		super(parent);
		this.parent = parent;
		this.messageSource = SignerContainer.getInstance().getMessageSource();
		
		if (SignerContainer.getInstance().getSignerConfig() != null) {
			// The dialog edits a copy, so Cancel or closing the window leaves the container's
			// active configuration untouched; only the OK button publishes the edited copy.
			this.signerConfig = SignerContainer.getInstance().getSignerConfig().copyMe();
		} else {
			// With no configuration loaded yet, an empty one is edited instead, so every handler
			// below can assume signerConfig is never null.
			this.signerConfig = SignerContainer.getInstance().getNewEmptyConfig();
		}
		
		// Vytvoreni GUI konfiguracniho okna
		createGUI();
		// Predvyplneni hodnot
		fillValuesFromConfig();
		// Svazani udalosti s akcemi okna
		bindActionListeners();
		
		setTitle(messageSource.getString("gui.config.windowTitle"));
		// Nastaveni minimalni velikosti okna
		setMinimumSize(new Dimension(500, 300));
		// Naplneni jmen u comboBoxu - tj. profilu uzivatele
		refresh();
		pack();
		// Nastaveni nezmenitelnosti velikosti okna
		setResizable(false);
		
		// Modal is set while the dialog is still hidden; the caller makes it visible and then
		// blocks until it is disposed.
		setModal(true);
		setVisible(false);
	}
	
	/**
	 * Nabindovani akci na GUI komponenty.
	 */
	private void bindActionListeners() {
		
		// COMBO, KTERE UZIVATELE SVAZI SE SOUKROMYM KLICEM
		usernameComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Profiles are matched by exact username, so the last matching profile wins if two
				// share a name. An empty combo (selected item null) matches nothing and leaves the
				// key field as it was.
				for (SignerConfig.Profile profile : signerConfig.getProfiles()) {
					if (profile.getUsername().equals(usernameComboBox.getSelectedItem())) {
						privateKeyField.setText(profile.getCertLocation());
						signerConfig.setLastProfile(profile.getUsername());
					}
				}
			}
		});
		
		// STORNOVACI TLACITKO
		cancelButton.addActionListener(new DisposeActionListener(this));
		
		// NASTAVENI TYPU PROXY SERVERU
		noProxyRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Choosing no proxy clears the stored value at once, so a previously typed address
				// is not kept in the configuration.
				signerConfig.setProxyType(ProxyType.NONE);
				signerConfig.setProxyValue("");
				proxyField.setText("");
				proxyField.setEditable(false);
			}
		});
		httpProxyRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				signerConfig.setProxyType(ProxyType.HTTP);
				proxyField.setEditable(true);
			}
		});
		socksProxyRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				signerConfig.setProxyType(ProxyType.SOCKS);
				proxyField.setEditable(true);
			}
		});
		socksAuthProxyRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				signerConfig.setProxyType(ProxyType.SOCKS_AUTH);
				proxyField.setEditable(true);
			}
		});
		
		// ZOBRAZENI DIALOGOVEHO OKNA, KDE SE VYBERE SOUBOR S KLICEM K PROFILU
		openFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Swing calls a button's listeners in reverse order of adding, so this runs after
				// the file chooser listener added below and stores the path just chosen. Nothing
				// is stored when no profile is selected.
				SignerConfig.Profile p = signerConfig.getProfileByName((String)usernameComboBox.getSelectedItem());
				if (p != null) {
					p.setCertLocation(privateKeyField.getText());
				}
			}
		});
		openFileButton.addActionListener(new OpenFileActionListener(this, certChooser, privateKeyField, null, null));
		
		// TLACITKO PRO VYTVORENI NOVEHO PROFILU
		newProfileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("Uzivatel stisknul tlacitko pro pridani noveho profilu");
				// Zobrazeni dialogu pro pridani noveho profilu
				logger.info("Zobrazeni formulare pro tvorbu noveho profilu");
				// The new profile dialog works on the same edited copy, so a profile added there
				// is saved only when OK is pressed here.
				new NewProfileDialog(ConfigDialog.this, signerConfig, null, false);
			}
		});
		
		// PODBINDOVANI AKCE PRO ODSTRANENI PROFILU
		removeProfileButton.addActionListener(new RemoveProfileActionListener(this, signerConfig));
		
		// AKCE STISNUTI ULOZIT TLACITKA
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("Uzivatel stisknul tlacitko pro ulozeni konfigurace");
				try {
					// Ulozeni proxy adresy
					signerConfig.setProxyValue(proxyField.getText());
					
					// Ulozeni konfigurace
					SignerContainer.getInstance().getConfigService().saveConfig(signerConfig);
					// Odpojeni
					SignerContainer.getInstance().disconnect();
					
					// Nastaveni konfigurace v container
					SignerContainer.getInstance().setSignerConfig(signerConfig);
					// Refreshnuti rodicovskeho okna
					parent.refresh();
				} catch (ConfigServiceException e1) {
					logger.info("Zobrazeni dialogoveho okna o problemech pri ukladani konfigurace.");
					JOptionPane.showMessageDialog(
							ConfigDialog.this, 
							SignerContainer.getInstance().getMessageSource().getString("gui.config.save.error.description"), 
							SignerContainer.getInstance().getMessageSource().getString("gui.config.save.error.title"), 
							JOptionPane.ERROR_MESSAGE);
				}
				logger.info("Uzavreni okna konfigurace");
				// The dialog is disposed after both success and failure, so after an error message
				// the user's edits are lost.
				dispose();
			}
		});
	}
	
	@Override
	public void refresh() {
		// Called by child dialogs and actions after they change the profile list, so the whole
		// form is rebuilt from signerConfig.
		fillValuesFromConfig();
	}

	/**
	 * Metoda pro predvyplneni hodnot do GUI z dodane konfigurace.
	 */
	public void fillValuesFromConfig() {
		logger.info("Inicializace predvyplnovani hodnot konfiguracniho okna");
		
		// Provadim pro jistotu explicitne
		noProxyRadio.setSelected(true);
		// Only the NONE branch turns editing off again, so every other type leaves the proxy field
		// editable.
		proxyField.setEditable(true);
		
		// Jsem-li to schopen (konfigurace), tak predvyplnim hodnoty z ni
		if (signerConfig != null) {
			
			// Predvyplneni hostname a portu proxy serveru
			proxyField.setText(signerConfig.getProxyValue());
			
			// Predvyplneni nastaveni, jestli se ma pouzit proxy server
			switch (signerConfig.getProxyType()) {
			case HTTP:
				httpProxyRadio.setSelected(true);
				break;
			case SOCKS:
				socksProxyRadio.setSelected(true);
				break;
			case SOCKS_AUTH:
				socksAuthProxyRadio.setSelected(true);
				break;
			// setSelected does not fire action listeners, so the field has to be locked here and
			// not only in the radio handler.
			case NONE:
				noProxyRadio.setSelected(true);
				proxyField.setEditable(false);
				break;
			default:
				logger.warn("Neznamy typ proxy: " + signerConfig.getProxyType() + ". Nastavuji defaultne bez pouziti proxy.");
				noProxyRadio.setSelected(true);
				break;
			}
			
			// Predvyplneni cesty k soukromemu klici
			privateKeyField.setText("");
			if (signerConfig.getProfiles() != null) {
				// A fresh model replaces the old one on every refresh, so removed profiles
				// disappear and no entry is listed twice.
				DefaultComboBoxModel model = new DefaultComboBoxModel();
				for (SignerConfig.Profile profile : signerConfig.getProfiles()) {
					model.addElement(profile.getUsername());
					if (profile.getUsername().equals(signerConfig.getLastProfile())) {
						// If lastProfile names no existing profile, the model keeps its default
						// selection, the first added item, while the key field stays empty.
						model.setSelectedItem(profile.getUsername());
						privateKeyField.setText(profile.getCertLocation());
					}
				}
				// The new model is set on the combo box, which fires its action listener, so the
				// profile's key path and lastProfile are written again from the current selection.
				usernameComboBox.setModel(model);
				usernameComboBox.repaint();
				
				// Povoleni pouziti moznosti otevrit soubor s klicem k profilu, pokud jsou nejake profily definovany
				if (!signerConfig.getProfiles().isEmpty()) {
					openFileButton.setEnabled(true);
					openFileButton.repaint();
				} else {
					openFileButton.setEnabled(false);
					openFileButton.repaint();
				}
			}
			
		}
	}
	
	/**
	 * Metoda pro vytvoreni GUI konfiguracniho okna.
	 */
	private void createGUI() {
		// One constraints object is reused for every component, so each block below sets all the
		// fields it relies on; anchor and padding otherwise carry over from the previous add.
		GridBagConstraints c = new GridBagConstraints();
		JPanel mainPanel = new JPanel(new GridBagLayout());
		
		JPanel keyPanel = new JPanel(new GridBagLayout());
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 3, 10);
		c.gridwidth = 1;
		c.gridheight = 1;
		mainPanel.add(keyPanel, c);
		
		JPanel serverPanel = new JPanel(new GridBagLayout());
		serverPanel.setBorder(BorderFactory.createEtchedBorder());
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 3, 10);
		c.ipadx = 20;
		c.ipady = 20;
		// Internal padding of 20 px makes the proxy panel 20 px wider and taller than its
		// preferred size.
		mainPanel.add(serverPanel, c);
		
		// Button row: 10 px gap, laid out horizontally and centred both ways.
		JPanel buttonPanel = new JPanel(new ButtonLayout(10, ButtonLayout.HORIZONTAL, ButtonLayout.CENTER, ButtonLayout.CENTER));
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		mainPanel.add(buttonPanel, c);
		
		// HOSTNAME PROXY SERVERU A JEHO PORT (IP_ADDRESS:PORT)
		JLabel proxyLabel = new JLabel(messageSource.getString("gui.config.proxyLabel"));
		
		c.gridx = 0;
		// The proxy row starts at gridy 1; row 0 of serverPanel stays empty.
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 10, 0, 10);
		c.ipadx = 0;
		c.ipady = 2;
		serverPanel.add(proxyLabel, c);
		
		proxyField = new JTextField();
		
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.weightx = 0.5;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 6, 13, 6);
		c.ipadx = 120;
		c.ipady = 2;
		serverPanel.add(proxyField, c);
		
		// NASTAVENI TYPU PROXY SERVERU
		noProxyRadio = new JRadioButton(messageSource.getString("gui.config.noProxyRadio"));
		httpProxyRadio = new JRadioButton(messageSource.getString("gui.config.httpProxyRadio"));
		socksProxyRadio = new JRadioButton(messageSource.getString("gui.config.socksProxyRadio"));
		socksAuthProxyRadio = new JRadioButton(messageSource.getString("gui.config.socksAuthProxyRadio"));
		proxyButtonGroup = new ButtonGroup();
		proxyButtonGroup.add(noProxyRadio);
		proxyButtonGroup.add(httpProxyRadio);
		proxyButtonGroup.add(socksProxyRadio);
		proxyButtonGroup.add(socksAuthProxyRadio);
		// GridBagLayout with default constraints lays the four radio buttons out in one row.
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new GridBagLayout());
		radioPanel.add(noProxyRadio);
		radioPanel.add(httpProxyRadio);
		radioPanel.add(socksProxyRadio);
		radioPanel.add(socksAuthProxyRadio);
		
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 4;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 10);
		c.ipadx = 0;
		c.ipady = 2;
		serverPanel.add(radioPanel, c);
		
		// JMENO POUZIVATELE:
		keyPanel.setBorder(BorderFactory.createEtchedBorder());
		JLabel usernameLabel = new JLabel(messageSource.getString("gui.config.usernameLabel"));
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 10, 0, 10);
		c.ipadx = 0;
		c.ipady = 0;
		keyPanel.add(usernameLabel, c);
		
		usernameComboBox = new JComboBox(new DefaultComboBoxModel());
		
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.ipadx = 0;
		c.ipady = 0;
		keyPanel.add(usernameComboBox, c);
		
		newProfileButton = new JButton(new ImageIcon(FioImages.getImage("pic/16_account.png", getClass())));
		// setSize has no lasting effect here, because GridBagLayout sizes the button from its
		// preferred size.
		newProfileButton.setSize(new Dimension(10, 10));
		newProfileButton.setToolTipText(messageSource.getString("gui.config.newProfileButton"));
		
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 3, 3, 3);
		c.ipadx = 0;
		c.ipady = 0;
		keyPanel.add(newProfileButton, c);
		
		removeProfileButton = new JButton(new ImageIcon(FioImages.getImage("pic/16_trash_2.png", getClass())));
		removeProfileButton.setToolTipText(messageSource.getString("gui.config.removeProfileButton"));
		
		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 3, 3, 10);
		c.ipadx = 0;
		c.ipady = 0;
		keyPanel.add(removeProfileButton, c);
		
		// CESTA K PRIVATNIMU KLICI:
		JLabel privateKeyLabel = new JLabel(messageSource.getString("gui.config.privateKeyLabel"));
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 10, 0, 10);
		c.ipadx = 0;
		c.ipady = 0;
		keyPanel.add(privateKeyLabel, c);
		
		privateKeyField = new JTextField();
		// The path can only be set through the file chooser; the user cannot type it.
		privateKeyField.setEnabled(false);
		privateKeyField.setEditable(false);
		
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.ipadx = 0;
		c.ipady = 0;
		keyPanel.add(privateKeyField, c);
		
		openFileButton = new JButton(new ImageIcon(FioImages.getImage("pic/16_archive.png", getClass())));
		openFileButton.setToolTipText(messageSource.getString("gui.config.openFileButton"));
		// Deaktivovan dokud neni v konfiguraci definovan nejaky profil
		openFileButton.setEnabled(false);
		
		c.gridx = 3;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 3, 3, 10);
		c.ipadx = 0;
		c.ipady = 0;
		keyPanel.add(openFileButton, c);
		
		// TLACITKA OK A ZRUSIT:
		okButton = new JButton(messageSource.getString("gui.config.okButton"));
		okButton.setIcon(new ImageIcon(FioImages.getImage("pic/16_save.png", getClass())));
		cancelButton = new JButton(messageSource.getString("gui.config.cancelButton"));
		cancelButton.setIcon(new ImageIcon(FioImages.getImage("pic/16_close.png", getClass())));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		certChooser = new JFileChooser();
		certChooser.setApproveButtonText(messageSource.getString("gui.config.openfile.load"));
		certChooser.setAcceptAllFileFilterUsed(true);
		// Files ending in .xml or .key are shown first, and the "all files" option stays
		// available.
		certChooser.setFileFilter(new FileNameExtensionFilter("XML, KEY", "xml", "key"));
		
		add(mainPanel);
	}
	
	
	
	/**
	 * @return the usernameComboBox
	 */
	public JComboBox getUsernameComboBox() {
		return usernameComboBox;
	}

	/**
	 * @return the proxyField
	 */
	public JTextField getProxyField() {
		return proxyField;
	}

	/**
	 * @return the privateKeyField
	 */
	public JTextField getPrivateKeyField() {
		return privateKeyField;
	}

	/**
	 * @return the noProxyRadio
	 */
	public JRadioButton getNoProxyRadio() {
		return noProxyRadio;
	}

	/**
	 * @return the certChooser
	 */
	public JFileChooser getCertChooser() {
		return certChooser;
	}

	
}
