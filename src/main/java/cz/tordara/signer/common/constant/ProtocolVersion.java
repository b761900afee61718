package cz.tordara.signer.common.constant;

/**
 * Verze komunikacniho protokolu; na drate se porovnava textova podoba (toString).
 */
public enum ProtocolVersion {
    VERSION_1_0("1.0");

    private final String version;

    private ProtocolVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the version text, e.g. "1.0" for VERSION_1_0, not the constant name.
     */
    @Override
    public String toString() {
        return version;
    }
}
