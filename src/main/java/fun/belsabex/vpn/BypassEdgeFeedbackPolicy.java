package fun.belsabex.vpn;

final class BypassEdgeFeedbackPolicy {
    private BypassEdgeFeedbackPolicy() {}

    /**
     * The edge glow acknowledges only a switch from off to on that was saved while the screen is
     * in front; turning bypass off, or a setting that did not change, shows nothing.
     */
    static boolean shouldAcknowledge(
            boolean wasEnabled, boolean enabled, boolean saved, boolean resumed) {
        return !wasEnabled && enabled && saved && resumed;
    }
}
