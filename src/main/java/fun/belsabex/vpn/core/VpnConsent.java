package fun.belsabex.vpn.core;

/** Pure rules for accepting the operating system VPN consent result. */
public final class VpnConsent {
    public enum Outcome {
        GRANTED,
        NOT_GRANTED,
        REVOKED
    }

    private VpnConsent() {
    }

    /** Maps the VPN consent result to an outcome. */
    public static Outcome outcome(boolean consentGranted, boolean revocationDeclared) {
        // A granted consent takes priority, and the revocation flag only distinguishes between
        // refusals.
        if (consentGranted) {
            return Outcome.GRANTED;
        }
        return revocationDeclared ? Outcome.REVOKED : Outcome.NOT_GRANTED;
    }
}
