/*
 * Runs a background polling loop: every ten seconds, while connected, it sends a WatchdogRequest
 * over the container's socket and reacts to the reply. A missing reply is treated as a lost link,
 * so it shows an error dialog, disconnects and refreshes the GUI. An Error reply is only logged,
 * and a WatchdogResponse can trigger exit, order loading or a wakeup. The loop then checks the key
 * expiration validator and clears the key pair on timeout. All shared state lives in the
 * SignerContainer singleton and the Main window passed in.
 */
package cz.tordara.signer.client.action;

import cz.tordara.signer.client.SignerContainer;
import cz.tordara.signer.client.gui.Main;
import cz.tordara.signer.client.service.communication.CommunicationService;
import cz.tordara.signer.client.service.communication.CommunicationServiceException;
import cz.tordara.signer.common.xml.client.WatchdogRequest;
import cz.tordara.signer.common.xml.server.ServerResponse;
import cz.tordara.signer.common.xml.server.WatchdogResponse;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchdogThread extends Thread {

    /**
     * Owning thread; interrupting it also stops this loop at the next condition check, though
     * possibly only after the current ten-second sleep.
     */
    private Thread parent;
    /**
     * Window that is refreshed after state changes, and exited or woken up on server command.
     */
    private Main main;
    private Logger log = LoggerFactory.getLogger(WatchdogThread.class);

    public WatchdogThread(Thread parent, Main main) {
        this.parent = parent;
        this.main = main;
    }

    @Override
    public void run() {
        while (!parent.isInterrupted() && !isInterrupted()) {

            try {
                // When not connected nothing is sent and the loop just sleeps.
                if (SignerContainer.getInstance().isConnected()) {
                    CommunicationService communicationService = SignerContainer.getInstance().getCommunicationService();
                    ResourceBundle messageSource = SignerContainer.getInstance().getMessageSource();

                    //send request and receive response
                    ServerResponse response = null;
                    try {
                        // A CommunicationServiceException leaves response null, so a failed
                        // request is handled below exactly like a lost connection.
                        response = communicationService.request(SignerContainer.getInstance().getSocket(),
                                new WatchdogRequest());
                    } catch (CommunicationServiceException e) {
                        //ignore this illegal situation
                        log.warn("Zachycena vyjimka pri komunikaci watchdogu "+e.getMessage());
                    }

                    if( response == null ){
                        log.info("Doslo k nevyzadanemu odpojeni od serveru");
                        //connection problem
                        log.info("Zobrazeni dialogoveho okna o odpojeni od serveru");
                        // The modal dialog blocks this loop until the user closes it.
                        JOptionPane.showMessageDialog(null, messageSource.getString("gui.connection.error.disconnected"),
                                messageSource.getString("gui.error"), JOptionPane.ERROR_MESSAGE );
                        if (SignerContainer.getInstance().getSocket() != null) {
                            SignerContainer.getInstance().disconnect();
                        }
                        main.refresh();
                    } else if( response instanceof cz.tordara.signer.common.xml.server.Error ){
                        //ignoruj chyby
                        log.warn("Odpoved na watchdog typu ERROR: "
                                + ((cz.tordara.signer.common.xml.server.Error) response).getDescription());
                    } else{
                        // Any reply other than Error must be a WatchdogResponse; another type
                        // throws ClassCastException, which the InterruptedException handler does
                        // not catch, so the thread ends.
                        WatchdogResponse watchdogResponse = (WatchdogResponse) response;
                        if( watchdogResponse.isClose() ){
                            log.info("Od serveru obdrzen prikaz na uzavreni podpisovacky");
                            // No return follows, so if exit returns, the remaining flags and the
                            // key check still run.
                            main.exit();
                        }
                        // Orders are fetched only when the server reports some, none are held
                        // locally and the key has not expired, so repeated flags do not reload a
                        // list already present.
                        if( watchdogResponse.isAvailableOrder() && !SignerContainer.getInstance().hasOrders() &&
                            !SignerContainer.getInstance().isKeyExpirated()){
                            //zobrazuj jen pokud zadny zname nemame
                            log.info("Od serveru obdrzen prikaz na provedni dotazu pro ziskani seznamu pokynu");
                            SignerContainer.getInstance().loadOrders();
                            main.refresh();
                        }
                        if( watchdogResponse.isWakeup() ){
                            //pozadavek na powerup
                            main.wakeup();
                        }
                    }

                    //check key expirator
                    //kontroluj key expirated jen pokud uzivatel neprovedl odhlaseni ze
                    //strany klienta parvz nastaveni keypair na null
                    if( !SignerContainer.getInstance().isKeyExpirated() ) {
                        if( SignerContainer.getInstance().getKeyExpirationValidator().isKeyExpirated() ){
                            log.info("Vyprsel time-out komunikace bez aktivity");
                            SignerContainer.getInstance().setKeyPair(null);
                            // The window is refreshed before the modal dialog opens, so it is
                            // already updated while the message is shown.
                            main.refresh();
                            log.info("Zobrazeni dialogoveho okna o vyprseni timeout komunikace");
                            JOptionPane.showMessageDialog(null, messageSource.getString("gui.connection.info.timeout"),
                                messageSource.getString("gui.info"), JOptionPane.INFORMATION_MESSAGE );
                        }
                    }

                }
                //sleep after each request
                Thread.sleep(10000);

            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupted status when it throws, so interrupt() below
                // sets it again and the loop condition can end the loop.
                log.info("Doslo k interuptu ve watchdog vlaknu",e);
                //exit
                interrupt();
            }
        }
    }
}
