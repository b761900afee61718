package cz.tordara.signer.client.gui;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.pic.FioImages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog pro zobrazeni obsahu zadaneho souboru s logem.
 */
public class LogDialog extends JDialog {
	
	/**
	 * ID serializace.
	 */
	private static final long serialVersionUID = 6338082192374265763L;
	
	/** Textova oblast, kde bude zobrazen obsah souboru s logem. */
	private JTextArea textArea;
	
	/** Vyskakovaci menu pri kliknuti pravym tlacitkem mysi na textArea komponentu. */
	private JPopupMenu popupMenu;
	
	/** Polozka vyskakovaciho menu, kterou se spusti kopirovani celeho textu v textove oblasti. */
	private JMenuItem copy;
	
	/** Tlacitko zavreni tohoto dialogoveho okna. */
	private JButton closeButton;
	
	/** Logger. */
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Konstruktor dialogoveho okna.
	 * @param parent Rodicovske okno.
	 * @param logFile Soubor, ktery se ma zobrazit.
	 */
	public LogDialog(Main parent, File logFile) {
		super(parent);

		// Vytvoreni GUI
		createGUI(logFile, SignerContainer.getInstance().getMessageSource());

		// Registrovani akci
		bindActionListeners();

		// Nacteni logu
		loadLog(logFile, SignerContainer.getInstance().getMessageSource());

		// Vycentrovani okna
		Point parentLoc = parent.getLocationOnScreen();
		// getSize is read before pack, so centring uses the 800 x 600 set in createGUI; pack may
		// then change the size but not the position.
		setLocation(parentLoc.x + (parent.getWidth() / 2) - (getSize().width / 2), 
				parentLoc.y + (parent.getHeight() / 2) - (getSize().height / 2));

		pack();

		setModal(true);
		// Modal and visible: the constructor blocks here until the dialog is closed.
		setVisible(true);
	}

	/**
	 * Vytvoreni GUI komponent.
	 * @param logFile Soubor, ktery se ma zobrazit.
	 * @param messageSource Jazykove zdroje.
	 */
	private void createGUI(File logFile, ResourceBundle messageSource) {
		setTitle(messageSource.getString("gui.logDialog.windowTitle"));

		setSize(new Dimension(800, 600));
		setMinimumSize(new Dimension(640, 480));

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Tridy pro umistovani komponent do mrizky
		setLayout(new GridBagLayout());
		GridBagConstraints cons = new GridBagConstraints();

		// Ramecek s textovou oblasti pro vypis logovaciho souboru
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 1;
		cons.weighty = 1;
		cons.fill = GridBagConstraints.BOTH;
		cons.insets = new Insets(5, 5, 5, 5);
		cons.gridwidth = 1;
		cons.gridheight = 1;

		// Oblast pro vypis obsahu souboru
		textArea = new JTextArea();
		textArea.setFont(new Font(Font.SERIF, Font.PLAIN, 12));
		textArea.setLineWrap(false);
		textArea.setEditable(false);

		// Scrollovaci lista
		JScrollPane areaScrollPane = new JScrollPane(textArea);
		// The preferred size is what pack uses, so it sets the opening size of the window, not the
		// earlier setSize.
		areaScrollPane.setPreferredSize(new Dimension(800, 560));

		// Hranice
		areaScrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder(
								logFile != null ? logFile.getAbsolutePath() : ""),
								BorderFactory.createEmptyBorder(5, 5, 5, 5)),
								areaScrollPane.getBorder()));

		add(areaScrollPane, cons);

		// Tlacitko zavreni okna
		closeButton = new JButton(messageSource.getString("gui.logDialog.close"));

		cons.gridy = 1;
		cons.fill = GridBagConstraints.NONE;
		cons.anchor = GridBagConstraints.EAST;
		cons.insets = new Insets(0, 0, 5, 5);
		add(closeButton, cons);

		// Vyskakovaci okno pri kliku pravym tlacitkem mysi na oblast s logem
		popupMenu= new JPopupMenu();

		// Kopie celeho logu
		copy = new JMenuItem(messageSource.getString("gui.logDialog.copy"));
		copy.setIcon(new ImageIcon(FioImages.getImage("pic/16_copy.png", getClass())));
		popupMenu.add(copy);
	}

	/**
	 * Metoda pro svazani akci s komponentami GUI.
	 */
	private void bindActionListeners() {
		// Obsluha prichazejicich udalosti od mysi v textove oblasti.
		textArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// Pokud se jedna o pravy klik, tak zobrazim vyskakovaci menu
				if (SwingUtilities.isRightMouseButton(me)) {
					// Kopirovani celeho logu. Je mozne jej provest pouze v pripade, ze
					// byl log nacten
					if (textArea.getText() == null || textArea.getText().isEmpty()) {
						copy.setEnabled(false);
					} else {
						copy.setEnabled(true);
					}
					// Zobrazeni kontextoveho menu u mysi
					popupMenu.show(textArea, me.getX(), me.getY());
				}
			}
		});
		
		// Akce polozky vyskakovaciho menu, ktera provede kopirovani celeho
		// logu do schranky.
		copy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The whole text is copied regardless of any selection. With a null owner, no
				// callback runs when another program takes over the clipboard.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(textArea.getText()), null);
			}
		});

		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

	}

	/**
	 * Nacteni logovaciho souboru.
	 * @param logFile Soubor s logem.
	 * @param messageSource Jazykove zdroje.
	 */
	private void loadLog(File logFile, ResourceBundle messageSource) {
		try (FileInputStream fis = new FileInputStream(logFile)) {
			// The file is read whole into memory and decoded as UTF-8. Any failure, including a
			// null file, leaves the text area empty and shows an error dialog, yet the log window
			// still opens.
			textArea.setText(IOUtils.toString(fis, "UTF-8"));
		} catch (Exception e) {
			logger.warn("Nelze otevrit soubor s logem pro nahled", e);
			logger.info("Zobrazeni dialogoveho s inforamci o problemu nacitani logovaciho souboru");
			JOptionPane.showMessageDialog(
					this, 
					messageSource.getString("gui.logDialog.fileNotFound"),
					messageSource.getString("gui.error"), 
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
