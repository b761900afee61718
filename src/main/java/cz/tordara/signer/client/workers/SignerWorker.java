/*
 * Sends one sign request per loaded order to the server, either signing each order value with the
 * current key pair or passing the action through without a signature. Orders are processed in list
 * order over the socket held by SignerContainer. The first FAIL status, missing reply, error reply
 * or exception shows a dialog and stops the loop. Orders are reloaded only when every request
 * succeeds; on every exit the signing-in-process flag is cleared and the main window refreshed.
 */
package cz.tordara.signer.client.workers;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.service.communication.CommunicationService;
import cz.tordara.signer.client.service.communication.CommunicationServiceException;
import cz.tordara.signer.common.constant.Status;
import cz.tordara.signer.common.service.SignatureService;
import cz.tordara.signer.common.xml.client.OrderSignRequest;
import cz.tordara.signer.common.xml.server.OrderListResponse;
import cz.tordara.signer.common.xml.server.OrderSignResponse;
import cz.tordara.signer.common.xml.server.ServerResponse;

import java.security.KeyPair;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerWorker extends SwingWorker<Void, Void> {

	private Main parent;
	/**
	 * Action name sent with every request; only "sign" triggers signing.
	 */
	private String action;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	public SignerWorker(Main parent, String action) {
		this.parent = parent;
		this.action = action;
	}

	@Override
	protected Void doInBackground() throws Exception {
		ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();
		CommunicationService communicationService = SignerContainer.getInstance().getCommunicationService();
		SignatureService signatureService = SignerContainer.getInstance().getSignatureService();
		
		try {

			for (OrderListResponse.Order o : SignerContainer.getInstance().getOrderList()) {
				OrderSignRequest orderSignRequest = null;
				
					logger.info("Tvorba podepisovaciho pokynu za pomoci noveho klice");
					byte[] signature = null;
					String fingerprint = null;
					// For any other action the signature and fingerprint stay null in the request;
					// for "sign" the order value is encoded as UTF-8 and the fingerprint is the
					// digest of the encoded public key.
					if("sign".equals(action)) {
						signature = signatureService.sign(o.getValue().getBytes("utf-8"), this.getKeyPair().getPrivate());
						fingerprint = signatureService.messageDigestCalc(this.getKeyPair().getPublic().getEncoded());
					}
					orderSignRequest = new OrderSignRequest(o.getId(), action, signature, fingerprint);
					
				logger.info("Zaslani podepisovaciho pozadavku na server s akci " + action);
				ServerResponse response = communicationService.request(SignerContainer.getInstance().getSocket(), orderSignRequest);
				// Three outcomes: an OrderSignResponse stops the loop only when its status is
				// FAIL, a null reply disconnects the container, and any other reply is cast to the
				// server Error type to read its description.
				if (response instanceof OrderSignResponse) {
					OrderSignResponse res = (OrderSignResponse)response;
					if (res.getStatus().equals(Status.FAIL.toString())) {
						logger.info("Obdrzeni odpovedi o neuspechu podepisovani a zobrazeni dialogoveho okna s touto informaci.");

						JOptionPane.showMessageDialog(parent, messageSource.getString("gui.sign.fail"),
								messageSource.getString("gui.error"), JOptionPane.ERROR_MESSAGE);
						// Returning here skips the remaining orders and the reload, but the
						// finally block still runs.
						return null;
					}
				} else if (response == null) {
					logger.info("Neobrdzena zadna odpoved od serveru.");
					JOptionPane.showMessageDialog(parent, messageSource.getString(
							"gui.connection.error.disconnected"), messageSource.getString("gui.error"), JOptionPane.ERROR_MESSAGE);
					SignerContainer.getInstance().disconnect();
					return null;
				} else {
					logger.info("Od serveru obdrzena odpoved typu Error. Popis="+((cz.tordara.signer.common.xml.server.Error)response).getDescription());
							
					logger.info("Zobrazeni dialogoveho okna s Error informaci obdrzenou od serveru.");

					JOptionPane.showMessageDialog(parent, ((cz.tordara.signer.common.xml.server.Error)response).getDescription(), messageSource.getString("gui.error"), JOptionPane.ERROR_MESSAGE);
					return null;
				}
			}

			// Reached only after every order got a non-failing OrderSignResponse.
			SignerContainer.getInstance().loadOrders();

		} catch (CommunicationServiceException e1) {
			JOptionPane.showMessageDialog(parent, e1.getDescription(),
					messageSource.getString("gui.connection.error.title"), JOptionPane.ERROR_MESSAGE);
			logger.warn("Exception v SignerWorkeru", e1);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(parent, messageSource.getString("gui.privatekey.sign.error"),
					messageSource.getString("gui.error"), JOptionPane.ERROR_MESSAGE);
			logger.warn("Exception v SignerWorkeru", e1);
		} finally {
			// Runs on the early returns too, so the flag is reset however the loop ends.
			SignerContainer.getInstance().setSigningInProcess(false);
			parent.refresh();
		}

		return null;
	}

	private KeyPair getKeyPair() {
		return SignerContainer.getInstance().getKeyPair(); 
	}
}
