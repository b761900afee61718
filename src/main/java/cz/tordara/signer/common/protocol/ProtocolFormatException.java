/*
 * Checked exception that carries one Message constant. getMessage returns that constant's fixed
 * text, so every failure of the same kind reports the same wording.
 */
package cz.tordara.signer.common.protocol;

public class ProtocolFormatException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the class keeps a
     * compatible shape.
     */
    private static final long serialVersionUID = -7714532439089294139L;
    public enum Message {
        MISSING_STX ("Chybi znak STX (0x02) zacatku protokolu."),
        TOO_BIG_MESSAGE("Velikost zpravy uvedena v hlavicce protokolu je vetsi nez maximalni nakonfigurovana velikost"),
        MISSING_ETX ("Chybi ukoncovaci znak ETX (0x03) protokolu"),
        REACH_END_WITHOUT_FOOTER ("Dosazen konec stramu bez ukoncovaci paticky"),
        UNKNOWN ("NEZNAMA CHYBA SPRACOVANI PROTOKOLU");
        private String message;
        private Message (String message){
            this.message = message;
        }
        public String getMessage() {
            return message;
        }
    };
    private Message message;
    /**
     * A null passed here makes getMessage throw NullPointerException.
     */
    public ProtocolFormatException(Message message) {
        this.message = message;
    }
    @Override
    public String getMessage() {
        return this.message.getMessage();
    }
}
