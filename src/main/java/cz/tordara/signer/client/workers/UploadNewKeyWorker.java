/*
 * Replaces the user's key pair by generating a new RSA pair, saving its private key to a file and
 * asking the server to accept the new public key. The exchange uses two requests over the
 * container's socket. First comes a renew request carrying the new public key, its signature made
 * with the old private key and the old key's digest. Then, after the user agrees in a dialog, a
 * confirmation carries the old key's signature over a message the server returned. On success the
 * selected profile points at the new file; every exit re-enables the dialog, disconnects and
 * refreshes it.
 */
package cz.tordara.signer.client.workers;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.config.SignerConfig;
import cz.tordara.signer.client.gui.UploadNewKeyDialog;
import cz.tordara.signer.client.service.communication.CommunicationService;
import cz.tordara.signer.client.service.communication.CommunicationServiceException;
import cz.tordara.signer.client.service.communication.CommunicationUtils;
import cz.tordara.signer.client.service.config.ConfigService;
import cz.tordara.signer.client.service.config.ConfigServiceException;
import cz.tordara.signer.client.service.key.generator.KeyPairGenerator;
import cz.tordara.signer.client.service.key.generator.KeyPairGeneratorException;
import cz.tordara.signer.common.constant.Status;
import cz.tordara.signer.common.privatekey.PrivateKeyService;
import cz.tordara.signer.common.publickey.PublicKeyService;
import cz.tordara.signer.common.service.SignatureService;
import cz.tordara.signer.common.xml.client.RenewCertificateConfirmationRequest;
import cz.tordara.signer.common.xml.client.RenewCertificateRequest;
import cz.tordara.signer.common.xml.server.RenewCertificateConfirmationResponse;
import cz.tordara.signer.common.xml.server.RenewCertificateResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadNewKeyWorker extends SwingWorker<Void, Void> {

	private UploadNewKeyDialog parent;
	private Logger logger = LoggerFactory.getLogger(UploadNewKeyWorker.class);
	/**
	 * Key pair the server currently holds; its digest is sent in both requests, and its private
	 * key signs the new public key and the server's message.
	 */
	private KeyPair oldKeyPair;
	/**
	 * Destination for the new private key; it is deleted when the user declines or the
	 * confirmation fails.
	 */
	private File fileToSave;

	public UploadNewKeyWorker(UploadNewKeyDialog parent, KeyPair oldKeyPair, File fileToSave) {
		this.parent = parent;
		this.oldKeyPair = oldKeyPair;
		this.fileToSave = fileToSave;
	}

	@Override
	protected Void doInBackground() throws Exception {
		// All services come from the SignerContainer singleton, and both requests use the socket
		// it holds after connecting.
		CommunicationService communicationService = SignerContainer.getInstance().getCommunicationService();
		ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();
		KeyPairGenerator keyPairGenerator = SignerContainer.getInstance().getKeyPairGenerator();
		SignatureService signatureService = SignerContainer.getInstance().getSignatureService();
		PublicKeyService publicKeyService = SignerContainer.getInstance().getPublicKeyService();
		PrivateKeyService privateKeyService = SignerContainer.getInstance().getPrivateKeyService();
		ConfigService configService = SignerContainer.getInstance().getConfigService();

		try {
			// create message digest of old public key
			String messageDigestOldPublicKey = signatureService.messageDigestCalc(oldKeyPair.getPublic().getEncoded());
			// A null digest stops the flow before any connection is made or key generated.
			if (messageDigestOldPublicKey == null) {
				logger.error("Nepodarilo se vytvorit otisk stareho verejneho klice.");
				logger.info("Zobrazeni dialogoveho okna o vyskytu neocekavane udalosti pri nahravani noveho verejneho klice na server.");
				JOptionPane.showMessageDialog(parent, messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.enexpectedError"), messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.enexpectedError.title"), JOptionPane.ERROR_MESSAGE);
				parent.enabled(true);
				return null;
			}

			// connect to server if not connected
			if (!SignerContainer.getInstance().isConnected()) {
				// A connection is opened with the old key pair only when none exists; an already
				// open connection is reused, yet the finally block disconnects it either way.
				try {
					SignerContainer.getInstance().connect(oldKeyPair);
				} catch (CommunicationServiceException e) {
					logger.error("Nepodarilo se spojit se serverem: ", e);
					logger.info("Zobrazeni dialogoveho okna o problemu pripojeni k serveru pri nahravani noveho verejneho klice. Popis problemu:" + e.getDescription());
					JOptionPane.showMessageDialog(parent, e.getDescription(), messageSource.getString(
							"gui.uploadNewKeyDialog.uploadAction.connectionError.title"), JOptionPane.ERROR_MESSAGE);
					parent.enabled(true);
					return null;
				}
			}

			KeyPair newKeyPair;
			try {
				// A generation failure is reported with the same unexpected-error dialog as a
				// missing digest.
				newKeyPair = keyPairGenerator.generateRSAKeyPair();
			} catch (KeyPairGeneratorException e) {
				logger.warn("Nezdarilo se vygenerovat novy par klicu.", e);
				logger.info("Zobrazeni dialogoveho okna o problemu pri generovani noveho paru klicu u akce nahravani noveho verejneho klice.");
				JOptionPane.showMessageDialog(parent, messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.enexpectedError"), messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.enexpectedError.title"), JOptionPane.ERROR_MESSAGE);
				parent.enabled(true);
				return null;
			}

			// create signature of new public key
			ByteArrayOutputStream osNewPublicKey = new ByteArrayOutputStream();
			// The new public key is serialized into memory so the exact same bytes are both signed
			// and sent in the renew request.
			publicKeyService.writePublicKey(newKeyPair.getPublic(), osNewPublicKey);
			byte[] newPublicKeyInPEM = osNewPublicKey.toByteArray();
			CommunicationUtils.closeQuietly(osNewPublicKey);

			byte[] signatureOfNewKey;
			try {
				logger.info("Vytvareni podpisu noveho verejneho klice");
				// Signed with the old private key; the digest of the old public key travels
				// alongside it in the same request.
				signatureOfNewKey = signatureService.sign(newPublicKeyInPEM, oldKeyPair.getPrivate());
			} catch (Exception e) {
				logger.error("Nepodarilo se vytvorit podpis noveho verejneho klice: " + e.getMessage());
				logger.info("Zobrazeni dialogoveho okna s informaci o problemu podpisu noveho klice");
				JOptionPane.showMessageDialog(parent, messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.signingKeyError"), messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.signingKeyError.title"), JOptionPane.ERROR_MESSAGE);
				parent.enabled(true);
				return null;
			}

			// ulozeni noveho soukromeho klice do souboru
			FileOutputStream os = null;
			try {
				// The key is written before the server has accepted it, and later failures or a
				// decline delete the file; FileUtils.openOutputStream creates missing parent
				// directories.
				os = FileUtils.openOutputStream(fileToSave);
				logger.info("Ukladani noveho soukromeho klice do souboru " + fileToSave);
				// The password comes from the dialog's new-key field; a failure here returns with
				// only a log entry and no dialog.
				privateKeyService.writePrivateKey((RSAPrivateCrtKey) newKeyPair.getPrivate(), new String(parent
						.getPasswordToNewKeyTextField().getPassword()), os);
			} catch (Exception e) {
				logger.warn("Nastal problem pri ukladani noveho soukromeho klice do souboru " +fileToSave.getAbsolutePath(), e);
				parent.enabled(true);
				return null;
			} finally {
				CommunicationUtils.closeQuietly(os);
			}

			// Left null when the request throws CommunicationServiceException, so that path shows
			// the server's description and then also reaches the failure dialog below.
			RenewCertificateResponse response = null;
			// send request for renew certificate
			try {
				RenewCertificateRequest request = new RenewCertificateRequest(newPublicKeyInPEM, signatureOfNewKey,
						messageDigestOldPublicKey);
				logger.info("Zasilani inicializacniho requestu pro nahrani noveho verejneho klice do DB");
				// The cast assumes a RenewCertificateResponse; any other reply type throws
				// ClassCastException, which the generic catch handles.
				response = (RenewCertificateResponse) communicationService.request(SignerContainer.getInstance().getSocket(),
						request);
			} catch (CommunicationServiceException e) {
				logger.info("Zobrazeni dialogoveho okna s textem Error response serveru pri nahravani noveho verejneho klice. Popis:" + e.getDescription());
				JOptionPane.showMessageDialog(parent, e.getDescription());
			}catch (Exception e) {
				logger.error("Pri nahravani klice na server doslo k chybe: ", e);
				logger.info("Zobrazeni dialogoveho okna s informaci o chybe pri nahravani noveho verejneho klice.");
				JOptionPane.showMessageDialog(parent, messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.uploadingError"), messageSource.getString(
						"gui.uploadNewKeyDialog.uploadAction.uploadingError.title"), JOptionPane.ERROR_MESSAGE);
				parent.enabled(true);
				return null;
			}

			// On this path the saved key file stays on disk; the finally block re-enables the
			// dialog.
			if (response == null || !(response.getStatus().equals(Status.OK.toString())))  {
				logger.info("Zobrazeni dialogoveho okna s informaci o neuspesnem nahranem klici na server.");
				JOptionPane.showMessageDialog(parent, messageSource.getString("gui.uploadNewKeyDialog.uploadFail.descripton"), messageSource.getString("gui.uploadNewKeyDialog.uploadFail.title"), JOptionPane.INFORMATION_MESSAGE);
				return null;
			}

			// show dialogBox for message to signing

			Object[] options = { messageSource.getString("gui.uploadNewKeyDialog.uploadAction.uploadingMessageSign.agree"), messageSource
					.getString("gui.uploadNewKeyDialog.uploadAction.uploadingMessageSign.disagree") };

			// The server's message is decoded as UTF-8 and inserted into the localized text with
			// MessageFormat, so the user sees what will be signed before agreeing.
			int choose = JOptionPane.showOptionDialog(parent,
					MessageFormat.format(messageSource
							.getString("gui.uploadNewKeyDialog.uploadAction.uploadingMessageSign.content"),
							new String(response.getUploadKeyMessageToSign(), "UTF-8")),
					messageSource.getString("gui.uploadNewKeyDialog.uploadAction.uploadingMessageSign.title"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
					messageSource.getString("gui.uploadNewKeyDialog.uploadAction.uploadingMessageSign.agree"));

			// The agree option is first in options, so choosing it returns 0, which equals
			// YES_OPTION; the other option or closing the window returns a different value, and
			// the new key file is deleted.
			if (choose != JOptionPane.YES_OPTION) {
				fileToSave.delete();
				parent.dispose();
				return null;
			}

			// The raw message bytes, not the decoded text, are signed with the old private key; an
			// exception here leaves doInBackground after the finally block runs.
			byte[] messageSign = signatureService.sign(response.getUploadKeyMessageToSign(), oldKeyPair.getPrivate());

			// send request to confirm upload new key
			RenewCertificateConfirmationRequest renewCertificateConfirmationRequest = 
					new RenewCertificateConfirmationRequest(messageSign, messageDigestOldPublicKey);
			RenewCertificateConfirmationResponse renewCertificateConfirmationResponse;
			
			// Only CommunicationServiceException is caught here; other exceptions, including a
			// failed cast, leave doInBackground.
			try {
				renewCertificateConfirmationResponse = (RenewCertificateConfirmationResponse) communicationService
						.request(SignerContainer.getInstance().getSocket(), renewCertificateConfirmationRequest);
			} catch (CommunicationServiceException e) {
				logger.info("Zobrazeni dialogoveho okna s textem Error response serveru pri nahravani noveho verejneho klice. Popis:" + e.getDescription());
				JOptionPane.showMessageDialog(parent, e.getDescription());
				// A communication error at confirmation also deletes the new key file and closes
				// the dialog.
				fileToSave.delete();
				parent.dispose();
				return null;
			}
			
			// The check uses endsWith, so any status ending in the OK text is accepted; no reply
			// counts as a failure.
			if(renewCertificateConfirmationResponse == null || !renewCertificateConfirmationResponse.status.endsWith(Status.OK.toString())){
				logger.info("Zobrazeni dialogoveho okna s informaci o neuspesnem nahranem klici na server.");
				JOptionPane.showMessageDialog(parent, messageSource.getString("gui.uploadNewKeyDialog.uploadFail.descripton"), messageSource.getString("gui.uploadNewKeyDialog.uploadFail.title"), JOptionPane.INFORMATION_MESSAGE);
				fileToSave.delete();
				parent.dispose();
				return null;
			} else {
				logger.info("Verejny klic byl na server nahran uspesne");
				// The selected profile's certificate location now points at the new file and the
				// whole config is saved; a save failure only shows a dialog, and the success
				// dialog still follows.
				SignerConfig signerConfig = SignerContainer.getInstance().getSignerConfig();
				signerConfig.getSelectedUserProfile().setCertLocation(fileToSave.getAbsolutePath());

				try {
					configService.saveConfig(signerConfig);
				} catch (ConfigServiceException e) {
					logger.info("Zobrazeni dialogoveho okna s informaci o problemu pri ukladani konfigurace obsahujici cestu k novemu klici.");

					JOptionPane.showMessageDialog(parent, messageSource.getString(
							"gui.uploadNewKeyDialog.uploadAction.savingKeyError"), messageSource.getString(
							"gui.uploadNewKeyDialog.uploadAction.savingKeyError.description"), JOptionPane.ERROR_MESSAGE);
				}
				
				
				parent.enabled(true);
				logger.info("Zobrazeni dialogoveho okna s informaci o uspesnem nahranem klici na server.");
				JOptionPane.showMessageDialog(parent, messageSource.getString(
						"gui.uploadNewKeyDialog.uploadSuccess.descripton"), messageSource.getString(
						"gui.uploadNewKeyDialog.uploadSuccess.title"), JOptionPane.INFORMATION_MESSAGE);
				parent.dispose();
			}

		} finally {
			// Runs on every exit, including exceptions and the early returns that already
			// re-enabled the dialog, so the connection is closed and the dialog refreshed whatever
			// the outcome.
			parent.enabled(true);
			SignerContainer.getInstance().disconnect();
			parent.refresh();
		}
		return null;
	}
}
