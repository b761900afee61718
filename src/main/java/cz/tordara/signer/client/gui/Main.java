/*
 * Builds and runs the signer's main window: a menu bar and a toolbar wired to shared action
 * listeners, a table of pending orders above a text area that shows the selected order's full
 * text, and sign and discard buttons. Startup runs on the Swing event thread in a fixed order:
 * check the Java key-length policy (the process exits if it is limited), read configuration and
 * messages, choose the starting profile from JVM properties, build the window, maybe start
 * connecting, then start a watchdog thread. Connection state, the order list, key expiry and the
 * profile configuration all live in the SignerContainer singleton. refresh() reads that state
 * again to redraw the profile combo, the connect controls, the table and which signing controls
 * are usable.
 */
package cz.tordara.signer.client.gui;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.action.AboutActionListener;
import cz.tordara.signer.client.action.ConnectionActionListener;
import cz.tordara.signer.client.action.DisablerActionListener;
import cz.tordara.signer.client.action.ExitActionListener;
import cz.tordara.signer.client.action.ExportPublicKeyActionListener;
import cz.tordara.signer.client.action.LogActionListener;
import cz.tordara.signer.client.action.SettingsActionListener;
import cz.tordara.signer.client.action.SignActionListener;
import cz.tordara.signer.client.action.UploadNewKeyDialogActionListener;
import cz.tordara.signer.client.action.WatchdogThread;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.pic.FioImages;
import cz.tordara.signer.common.xml.server.OrderListResponse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends JFrame implements RefreshableWindow {

	private static final long serialVersionUID = -437220459611062724L;

	/**
	 * Sentinel username. When jnlp.dogenkey is "YES" it is prefilled and locked in the new-profile
	 * dialog, a stored profile still carrying it is renamed to the jnlp.login value at startup,
	 * and a selected profile with this name blocks auto-connect.
	 */
	private static final String predefineUsernameString = "~~~@@@~~~";

	private static Logger log = LoggerFactory.getLogger(Main.class);
	
	private ResourceBundle messageSource; 
	/**
	 * Assigned in main only after init() returns, so it is null while the window is being built.
	 */
	private WatchdogThread watchdogThread;

	private ExitActionListener exitActionListener;
	private AboutActionListener aboutActionListener;
	private SettingsActionListener settingsActionListener;
	private ExportPublicKeyActionListener exportPublicKeyActionListener;
	private ConnectionActionListener connectionActionListener;
	private SignActionListener signActionListener;
	private LogActionListener logActionListener;
	/**
	 * The same listener class as signing, built with the "discard" mode string instead of "sign".
	 */
	private SignActionListener discardActionListener;
	private UploadNewKeyDialogActionListener uploadNewKeyDialogActionListener;
	
	/**
	 * Controls are created eagerly as fields so that redrawButtons and signComponentEnabling can
	 * change them long after construction.
	 */
	private JMenuItem connectMenu = new JMenuItem();
	private JMenuItem exportPublicKeyMenu = new JMenuItem();
	private JMenuItem settingsMenu = new JMenuItem();
	private JMenuItem newKeyPairMenu = new JMenuItem();
	private JMenuItem exitMenu = new JMenuItem();
	private JMenuItem logMenu = new JMenuItem();
	private JMenuItem infoMenu = new JMenuItem();

	private JToggleButton connectButton = new JToggleButton();
	private JButton exportButton = new JButton();
	private JButton keyPairButton = new JButton();
	private JButton settingButton = new JButton();
	private JButton aboutButton = new JButton();
	private JButton exitButton = new JButton();
	private JButton signButton = new JButton();
	private JButton discardButton = new JButton();
	/**
	 * Lists profile usernames. redrawProfileCombo replaces its whole model on every refresh.
	 */
	private JComboBox profilesCombo = new JComboBox();

	private JTable table;
	/**
	 * Row i is meant to match element i of the container's order list; the table's click handler
	 * and loadTable's first-row selection both rely on this.
	 */
	private DefaultTableModel tableModel;
	private JTextArea orderArea;
	
	/**
	 * Filled by config() and handed to LogActionListener in init(), so config() has to run before
	 * init().
	 */
	private String folderName;
	private String logFileName;
	
	public static final String VERSION = "5.0.0";

	private static final String envInstallUrl = "https://downloads.example/apps/jce_env.php";

	public static void main(String[] args) {
		try {
			// The look and feel must be set before any component exists. If it fails, only a
			// warning is logged and the default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.warn("Potize pri nastaveni systemoveho Look&Feel : " + e.getMessage());
		}

		// All construction happens on the event thread. The key check comes first and reads the
		// container directly, while config() must precede init() because the GUI code uses
		// messageSource.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				log.info("Spustena aplikace Signer v. " + VERSION);
				Main main = new Main();
				main.javaKeySizeSupportValidation();
				main.config();
				main.init();
				
				// The watchdog gets the event-dispatch thread and the finished window, and it is
				// started last so it never sees a half-built frame.
				WatchdogThread wd = new WatchdogThread(Thread.currentThread(), main);
				main.watchdogThread = wd;
				wd.start();
			}
		});
	}
	
	/**
	 * Cipher.getMaxAllowedKeyLength returns Integer.MAX_VALUE under an unrestricted policy, so any
	 * smaller value, such as 128, counts as limited. In that case an error dialog with a clickable
	 * install link is shown and the process exits with -1. An unknown algorithm name also exits
	 * with -1.
	 */
	private void javaKeySizeSupportValidation() {
		try {
			if (Cipher.getMaxAllowedKeyLength(SignerContainer.getInstance().getCryptography())<Integer.MAX_VALUE) {
				String message = SignerContainer.getInstance().getMessageSource().getString("gui.main.error.unlimitedKey.message");
				String title = SignerContainer.getInstance().getMessageSource().getString("gui.main.error.unlimitedKey.title");
				// A JLabel renders the HTML anchor but does not follow it, so the mouse listener
				// below does the navigation, and the hand cursor signals that the label can be
				// clicked.
				JLabel url = new JLabel("<html><body><a href=\"" + envInstallUrl + "\">"+envInstallUrl+"</a></body></html>");
				url.setCursor(new Cursor(Cursor.HAND_CURSOR));
			    url.addMouseListener(new MouseAdapter() {
			        @Override
					public void mouseClicked(MouseEvent e) {
			        	
			            try {
			                // The process ends with status 0 right after the address is handed to
			                // the browser. If browse or the URI throws, the exit is skipped, a
			                // warning is logged, and the dialog stays open.
			                Desktop desktop = Desktop.getDesktop();
			                desktop.browse(new URI(envInstallUrl));
			                System.exit(0);
			            }catch(IOException e1) {
			            	log.warn("Zachycena IOException", e1);
			            }catch(URISyntaxException e1) {
			            	log.warn("Nepodarilo se instancovat URL.", e1);
			            }catch(Exception e1) {
			            	log.warn("Obecna Exception pri vytvareni odkazu pro instalaci prostredi", e1);
			            }
			            
			            super.mouseClicked(e);
			        }

					
			    });
				
			    // The message and the link label go in as an Object array, so the dialog stacks
			    // them. The dialog is modal, and once it closes without a click the process exits
			    // with -1.
			    JOptionPane.showMessageDialog(this, new Object[]{message, url}, title, JOptionPane.ERROR_MESSAGE);
			    log.warn("Neni nastavena podpora klicu neomezene delky v prostredi java.");
			    System.exit(-1);
		    }
		}catch(NoSuchAlgorithmException e) {
			log.warn("Nepodarilo se nacist maximalni povolenou delku sifrovani v jave.", e);
			System.exit(-1);
		}
	}
	
	public void config() {
		folderName = SignerContainer.getInstance().getConfigProperties().getString("config.foldername");
		logFileName = SignerContainer.getInstance().getConfigProperties().getString("config.logfile");
		messageSource = SignerContainer.getInstance().getMessageSource();
	}

	/**
	 * Creates every listener first, because the menu and toolbar attach these same instances. It
	 * then resolves the starting profile, builds the window, and last decides whether to press
	 * connect automatically.
	 */
	public void init() {
		
		aboutActionListener = new AboutActionListener(this);
		exitActionListener = new ExitActionListener(this);
		settingsActionListener = new SettingsActionListener(this);
		exportPublicKeyActionListener = new ExportPublicKeyActionListener(this);
		connectionActionListener = new ConnectionActionListener(this);
		signActionListener = new SignActionListener(this, "sign");
		discardActionListener = new SignActionListener(this, "discard");
		uploadNewKeyDialogActionListener = new UploadNewKeyDialogActionListener(this);
		logActionListener = new LogActionListener(this, folderName, logFileName);

		String predefineUsername = null;
		boolean lockUsernameField = false;
		
		// Example: with dogenkey "YES" and no login, the sentinel name is prefilled and locked. If
		// jnlp.login is also set, the login wins and the field is unlocked.
		String jnlpProperty = System.getProperty("jnlp.login");
		if ("YES".equals(System.getProperty("jnlp.dogenkey"))) {
			predefineUsername = predefineUsernameString;
			lockUsernameField = true;
			log.info("Podpisovac spusten s parametrem fiosign.dogenkey");
		}
		if (jnlpProperty != null) {
			predefineUsername = jnlpProperty;
			lockUsernameField = false;
		}
		
		// pokud je aplikace spustena pres webstart, a byl predan parametr s loginem, snazim se ho najit v configu
		if (getConfig()!=null) {
			// Three outcomes: a profile named like the login becomes the last profile; otherwise a
			// profile still carrying the sentinel name is renamed to the login and selected;
			// otherwise the configured selection is left as it is.
			if (jnlpProperty != null) {
				log.info("Podpisovac spusten pres webstart. Nalezena promena fiosign.login=" + jnlpProperty);
				SignerConfig.Profile fromWebStart = getConfig().getProfileByName(jnlpProperty);
				if (fromWebStart != null) {
					log.info("Nastaveni defaultniho profilu na profil ziskany pres WebStart");
					getConfig().setLastProfile(fromWebStart.getUsername());
				}else {
					SignerConfig.Profile generatedProfile = getConfig().getProfileByName(predefineUsernameString);
					if (generatedProfile != null) {
						generatedProfile.setUsername(jnlpProperty);
						getConfig().setLastProfile(jnlpProperty);
					} else {
						log.info("Profil ziskany pres WebStart neexistuje v uzivatelske konfiguraci aplikace. Defaultni profil ponechan z konfigurace. Profil=" + getConfig().getSelectedUserProfile());
					}
				}
			}else {
				log.info("Podpisovacka spustena mimo WebStart. Defaultni profil ponechan z konfigurace. Profil=" + getConfig().getSelectedUserProfile());
			}
		}
		
		createAndShowGUI();

		// Auto-connect needs an existing config, a selected profile, and a username other than the
		// sentinel. With no config at all, the new-profile dialog opens, using the prefilled name
		// and lock flag from above.
		boolean tryConnect = true;
		if (getConfig() == null) {
			log.info("Neexistuje uzivatelska konfigurace");
			tryConnect = false;
			
			log.info("Zobrazuji okno pro pridani uzivatelskeho profilu");
			new NewProfileDialog(this, null, predefineUsername, lockUsernameField);
		} else {
			if (getCurrentProfile() == null) {
				log.info("Neexistuje defaultni profil");
				tryConnect = false;
			} else {
				if (predefineUsernameString.equals(getCurrentProfile().getUsername())) {
					log.info("Defaultni profil je nastaven na " + predefineUsernameString);
					tryConnect = false;
				}
			}
		}
		
		if (tryConnect) {
			log.info("Otevreni okna pro navazani spojeni se serverem pod profilem " + getCurrentProfile());
			// doClick fires connectionActionListener exactly as a user press of the toggle button
			// would.
			connectButton.doClick();
		}
	}

	private void createAndShowGUI() {

		log.info("Start vykreslovani hlavniho okna");

		setLayout(new BorderLayout());

		// JFrame notifies window listeners before it applies the default close operation, so the
		// disconnect runs before EXIT_ON_CLOSE ends the process.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				exitActionListener.disconnectAndCloseWindow();
			}
		});
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		setTitle(messageSource.getString("gui.main.title"));
		setIconImage(FioImages.getImage("pic/icon.png", this.getClass()));

		// Order matters here. initContentPanel replaces the frame's content pane, and the toolbar
		// is then added to the north of that new pane. Adding it earlier would put it on a pane
		// that gets thrown away.
		initMenu(this);
		
		JPanel contentPanel = initContentPanel(this);
		
		initToolBar(contentPanel);

		// pack() lays out the components, then setSize overrides the packed size with a fixed
		// 900×600 start.
		pack();
		setSize(900, 600);
		setMinimumSize(new Dimension(640, 480));
		setLocationRelativeTo(null);
		setVisible(true);

		log.info("Hlavni okno vykresleno");
	}

	/**
	 * Menu labels reuse the toolbar tooltip message keys. Each item shares its listener instance
	 * with the matching toolbar button, so both routes behave the same.
	 */
	private JMenuBar initMenu(JFrame container) {

		JMenuBar menuBar = new JMenuBar();
		container.setJMenuBar(menuBar);

		JMenu menu = new JMenu(messageSource.getString("gui.main.menu.main"));
		JMenu about = new JMenu(messageSource.getString("gui.main.menu.info"));

		menuBar.add(menu);
		menuBar.add(about);

		connectMenu.setText(messageSource.getString("gui.main.button.tooltip.connect"));
		exportPublicKeyMenu.setText(messageSource.getString("gui.main.button.tooltip.export"));
		settingsMenu.setText(messageSource.getString("gui.main.button.tooltip.setting"));
		newKeyPairMenu.setText(messageSource.getString("gui.main.button.tooltip.keypair"));
		exitMenu.setText(messageSource.getString("gui.main.button.tooltip.exit"));
		logMenu.setText(messageSource.getString("gui.main.button.tooltip.log"));
		infoMenu.setText(messageSource.getString("gui.main.button.tooltip.about"));

		connectMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_unlock.png", this.getClass())));
		exportPublicKeyMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_upload.png", this.getClass())));
		settingsMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_settings.png", this.getClass())));
		newKeyPairMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_key.png", this.getClass())));
		exitMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_logout.png", this.getClass())));
		logMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_copy.png", this.getClass())));
		infoMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_info.png", this.getClass())));

		menu.add(connectMenu);
		menu.add(exportPublicKeyMenu);
		menu.add(newKeyPairMenu);
		menu.add(settingsMenu);
		menu.add(exitMenu);

		about.add(logMenu);
		about.add(infoMenu);

		connectMenu.addActionListener(connectionActionListener);
		exportPublicKeyMenu.addActionListener(exportPublicKeyActionListener);
		settingsMenu.addActionListener(settingsActionListener);
		infoMenu.addActionListener(aboutActionListener);
		exitMenu.addActionListener(exitActionListener);
		logMenu.addActionListener(logActionListener);
		newKeyPairMenu.addActionListener(uploadNewKeyDialogActionListener);

		return menuBar;
	}

	private JPanel initContentPanel(JFrame container) {
		
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		container.setContentPane(contentPane);
		
		JPanel center = new JPanel();
		JPanel buttonsPanel = new JPanel();
		
		String[] tableHeaders = new String[] { 
				messageSource.getString("gui.table.order.header.date"),
				messageSource.getString("gui.table.order.header.type"), 
				messageSource.getString("gui.table.order.header.source"),
				messageSource.getString("gui.table.order.header.amount"), 
				messageSource.getString("gui.table.order.header.currency"), 
				messageSource.getString("gui.table.order.header.account"),
				messageSource.getString("gui.table.order.header.bankcode"),
				messageSource.getString("gui.table.order.header.vs")};

		orderArea = new JTextArea();
		orderArea.setFont(new Font("Monospaced", Font.BOLD, 12));
		orderArea.setEditable(false);

		// Overriding isCellEditable makes every cell read-only. A double click then only selects a
		// row.
		table = new JTable() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int rowIndex, int vColIndex) {
				return false;
			}
		};

		tableModel = new DefaultTableModel(null, tableHeaders);
		table.setModel(tableModel);
		table.setVisible(true);
		// Shows the full text of the clicked order. The bounds check skips clicks when the table
		// and the container's list are out of step, or when no row is selected (index -1).
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent me) {
				List<OrderListResponse.Order> orderList = SignerContainer.getInstance().getOrderList();
				int i = table.getSelectedRow();
				if (orderList != null && i >= 0 && i < orderList.size()) {
					orderArea.setText(orderList.get(i).getValue());
				}
			}
		});
		
		// Indices follow the header order: 0 date, 1 type, 3 amount, 4 currency, 6 bank code.
		// Columns 2, 5 and 7 keep the default width.
		table.getColumnModel().getColumn(0).setPreferredWidth(70);
		table.getColumnModel().getColumn(1).setPreferredWidth(140);
		table.getColumnModel().getColumn(3).setPreferredWidth(70);
		table.getColumnModel().getColumn(4).setPreferredWidth(30);
		table.getColumnModel().getColumn(6).setPreferredWidth(40);
		
		JScrollPane tableScroll = new JScrollPane(table);
		// The small minimum height lets the split divider shrink the table to 50 pixels in favour
		// of the text area.
		tableScroll.setMinimumSize(new Dimension(0, 50));
		tableScroll.setPreferredSize(new Dimension(800, 120));
		
		JScrollPane textScroll = new JScrollPane(orderArea);

		center.setLayout(new BorderLayout(0, 0));
		center.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, textScroll), BorderLayout.CENTER);

		signButton.setIcon(new ImageIcon(FioImages.getImage("pic/64_edit.png", this.getClass())));
		discardButton.setIcon(new ImageIcon(FioImages.getImage("pic/64_trash.png", this.getClass())));

		signButton.setBackground(new Color(143, 190, 0));
		discardButton.setBackground(new Color(206, 73, 0));

		signButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.sign"));
		discardButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.discard"));

		signButton.addActionListener(signActionListener);
		discardButton.addActionListener(discardActionListener);

		// Both buttons start disabled and are only switched later through signComponentEnabling
		// during refresh().
		signButton.setEnabled(false);
		discardButton.setEnabled(false);

		signButton.setFocusPainted(false);
		discardButton.setFocusPainted(false);

		buttonsPanel.add(signButton);
		buttonsPanel.add(discardButton);
		
		contentPane.add(center, BorderLayout.CENTER);
		contentPane.add(buttonsPanel, BorderLayout.SOUTH);
		
		return contentPane;
	}

	private JToolBar initToolBar(JPanel parent) {

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		parent.add(toolBar, BorderLayout.NORTH);

		// connectButton gets its listener further down, after the profile combo is set up.
		exportButton.addActionListener(exportPublicKeyActionListener);
		exitButton.addActionListener(exitActionListener);
		settingButton.addActionListener(settingsActionListener);
		aboutButton.addActionListener(aboutActionListener);
		keyPairButton.addActionListener(uploadNewKeyDialogActionListener);
		
		connectButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_unlock.png", this.getClass())));
		exportButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_upload.png", this.getClass())));
		keyPairButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_key.png", this.getClass())));
		settingButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_settings.png", this.getClass())));
		aboutButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_info.png", this.getClass())));
		exitButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_logout.png", this.getClass())));
		
		connectButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.connect"));
		exportButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.export"));
		keyPairButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.keypair"));
		settingButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.setting"));
		aboutButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.about"));
		exitButton.setToolTipText(messageSource.getString("gui.main.exit"));

		connectButton.setFocusPainted(false);
		exportButton.setFocusPainted(false);
		keyPairButton.setFocusPainted(false);
		settingButton.setFocusPainted(false);
		aboutButton.setFocusPainted(false);
		exitButton.setFocusPainted(false);

		// The combo is filled before its listener is registered, so this first fill cannot trigger
		// a profile switch.
		redrawProfileCombo();
		profilesCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing happens when the chosen name equals the stored last profile. A real
				// change stores the new name, drops the current connection and redraws everything
				// for the new profile.
				if (!profilesCombo.getSelectedItem().equals(SignerContainer.getInstance().getSignerConfig().getLastProfile())) {
					SignerContainer.getInstance().getSignerConfig().setLastProfile((String) profilesCombo.getSelectedItem());
					SignerContainer.getInstance().disconnect();
					refresh();
				}
			}
		});

		connectButton.addActionListener(connectionActionListener);
		toolBar.add(connectButton);
		toolBar.add(exportButton);
		toolBar.add(keyPairButton);
		toolBar.add(settingButton);
		toolBar.add(aboutButton);
		toolBar.add(exitButton);
		toolBar.add(profilesCombo);

		return toolBar;
	}

	@Override
	public void refresh() {
		
		log.info("Obnoveni hlavniho okna (prekresleni prvku)");
		
		redrawProfileCombo();
		redrawButtons();
		loadTable(SignerContainer.getInstance().getOrderList());
		signComponentEnabling();
	}
	
	private void redrawProfileCombo() {
		
		// A fresh model is built on each call. If no username matches the current profile,
		// DefaultComboBoxModel keeps its first added element selected, and with no config the
		// combo is empty.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		
		if (getConfig() != null && getConfig().getProfiles() != null) {
			for (SignerConfig.Profile p : getConfig().getProfiles()) {
				model.addElement(p.getUsername());
				if (getCurrentProfile() != null && getCurrentProfile().getUsername().equals(p.getUsername())) {
					model.setSelectedItem(p.getUsername());
				}
			}
		}
		
		profilesCombo.setModel(model);
		profilesCombo.repaint();
	}
	
	/**
	 * Three states: not connected shows the unlock icon and connect text, unselected. Connected
	 * with an expired key shows the expired icon and text, unselected. Connected with a valid key
	 * shows the lock icon and disconnect text, selected.
	 */
	private void redrawButtons() {
		if (!SignerContainer.getInstance().isConnected()) {
			connectMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_unlock.png", this.getClass())));
			connectButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_unlock.png", this.getClass())));
			connectMenu.setText(messageSource.getString("gui.main.button.tooltip.connect"));
			connectButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.connect"));
			connectButton.setSelected(false);
		} else {
			if (SignerContainer.getInstance().isKeyExpirated()) {
				connectButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_expired.png", this.getClass())));
				connectButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.expired"));
				connectMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_expired.png", this.getClass())));
				connectMenu.setText(messageSource.getString("gui.main.button.tooltip.expired"));
				connectButton.setSelected(false);
			} else {
				connectButton.setIcon(new ImageIcon(FioImages.getImage("pic/24_lock.png", this.getClass())));
				connectButton.setToolTipText(messageSource.getString("gui.main.button.tooltip.disconnect"));
				connectMenu.setIcon(new ImageIcon(FioImages.getImage("pic/16_lock.png", this.getClass())));
				connectMenu.setText(messageSource.getString("gui.main.button.tooltip.disconnect"));
				connectButton.setSelected(true);
			}
		}
	}
	
	private void signComponentEnabling() {
		
		Component[] component = { 
				signButton, 
				discardButton, 
				orderArea, 
				table };
		
		// Only when all four conditions hold is the group passed as the second argument. Otherwise
		// it goes as the first, for example while a signing is running or when the order list is
		// empty.
		if (SignerContainer.getInstance().isConnected() 
				&& !SignerContainer.getInstance().isKeyExpirated() 
				&& SignerContainer.getInstance().hasOrders() 
				&& !SignerContainer.getInstance().isSigningInProcess()) {
			
			DisablerActionListener.disablingStatic(null, component);
		} else {
			DisablerActionListener.disablingStatic(component, null);
		}
	}

	/**
	 * Clears the table and then parses each order's text into one row. The text is split into
	 * lines, and each line is matched by a fixed label prefix. The cell takes everything after the
	 * first colon, leading space included: "Měna: CZK" gives " CZK". A label that never appears
	 * leaves its cell as "".
	 */
	public void loadTable(List<OrderListResponse.Order> orderList) {
		
		log.info("Prekreslovani tabulky pokynu");
		
		// The row count is read once, and row 0 is removed that many times, because each removal
		// shifts the remaining rows up.
		int pocetRadku = table.getRowCount();
		for (int i = 0; i < pocetRadku; i++) {
			tableModel.removeRow(0);
		}

		orderArea.setText(null);
		table.repaint();
		orderArea.repaint();

		if (orderList != null) {

			log.info("Tabulka pokynu naplnovana prvky");
			
			for (OrderListResponse.Order o : orderList) {

				String datum = "";
				String typ = "";
				String mnozstvi = "";
				String ucet_zdroj = "";
				String mena = "";
				String ucet = "";
				String banka = "";
				String vs = "";

				// Only "\n" is a separator, so a trailing "\r" would stay at the end of the parsed
				// value.
				String cells[] = o.getValue().split("\n");

				for (int i = 0; i < cells.length; i++) {
					if (cells[i].startsWith("Datum")) {
						// If a line has the label but no colon, indexOf gives -1 and substring(0)
						// keeps the whole line, label included.
						datum = cells[i].substring(cells[i].indexOf(':') + 1);
					}
					if (cells[i].startsWith("Typ pokynu")) {
						typ = cells[i].substring(cells[i].indexOf(':') + 1);
					}
					if (cells[i].startsWith("Množství")) {
						mnozstvi = cells[i].substring(cells[i].indexOf(':') + 1);
					}
					if (cells[i].startsWith("Zdrojový účet")) {
						ucet_zdroj = cells[i].substring(cells[i].indexOf(':') + 1);
					}
					if (cells[i].startsWith("Měna")) {
						mena = cells[i].substring(cells[i].indexOf(':') + 1);
					}
					if (cells[i].startsWith("Na účet")) {
						ucet = cells[i].substring(cells[i].indexOf(':') + 1);
					}
					if (cells[i].startsWith("Kód banky")) {
						banka = cells[i].substring(cells[i].indexOf(':') + 1);
					}
					if (cells[i].startsWith("Variabilní symbol")) {
						vs = cells[i].substring(cells[i].indexOf(':') + 1);
					}
				}

				// The cell order matches the headers. The source account is parsed under its own
				// label but placed in the third column, ahead of the amount.
				tableModel.addRow(new Object[] { datum, typ, ucet_zdroj, mnozstvi, mena, ucet, banka, vs });
			}
		}

		// With a non-empty list, the first row is selected and its text is shown, so the text area
		// matches the highlighted row right after every reload.
		if (tableModel.getColumnCount() > 0 && orderList != null && !orderList.isEmpty()) {
			table.setRowSelectionInterval(0, 0);
			orderArea.setText(orderList.get(0).getValue());
		} else {
			orderArea.setText(null);
		}

		table.repaint();
	}

	/**
	 * Re-runs the connect action when the session is still connected but the key has expired, the
	 * same as a user press of connect.
	 */
	public void wakeup() {
		if (SignerContainer.getInstance().isConnected() && SignerContainer.getInstance().isKeyExpirated()) {
			connectButton.doClick();
		}
	}

	public void exit() {
		exitActionListener.disconnectAndCloseWindow();
	}

	public WatchdogThread getWatchdogThread() {
		return watchdogThread;
	}
	
	private SignerConfig.Profile getCurrentProfile() {
		// Returns null when there is no configuration, matching the null checks on getConfig() in
		// init and redrawProfileCombo.
		return SignerContainer.getInstance().getSignerConfig() != null ? SignerContainer.getInstance().getSignerConfig().getSelectedUserProfile() : null;
	}
	
	private SignerConfig getConfig() {
		return SignerContainer.getInstance().getSignerConfig();
	}
}
