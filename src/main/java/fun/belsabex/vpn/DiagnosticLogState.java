/*
 * Holds the diagnostics screen state: the reading-follow policy, the chosen journal, a saved
 * reading anchor and a length-capped text snapshot. Resets clear the reader along with the
 * snapshot and anchor.
 */
package fun.belsabex.vpn;

final class DiagnosticLogState {
    static final int MAX_SNAPSHOT_CHARS = 1_116_160;
    final DiagnosticLogPolicy reading = new DiagnosticLogPolicy();
    String failureCode = "";
    boolean initialized;
    boolean expanded;
    /**
     * Starts at -1 until a journal is selected.
     */
    int journal = -1;
    int readingAnchor = -1;
    int anchorScreenY;
    private String snapshot = "";

    void failure(String code) {
        // Keeps only codes of up to 96 letters, digits, dots, underscores or hyphens, and stores
        // "" otherwise.
        failureCode = code != null && code.matches("[a-zA-Z0-9._-]{0,96}") ? code : "";
    }

    String snapshot() { return snapshot; }

    void updateSnapshot(String value) { snapshot = bounded(value); }

    void reenter() {
        expanded = false;
        resetReader();
    }

    void resetReader() {
        reading.reset(false);
        snapshot = "";
        readingAnchor = -1;
    }

    void select(int newJournal) {
        journal = newJournal;
        resetReader();
    }

    static String bounded(String value) {
        if (value == null) return "";
        if (value.length() <= MAX_SNAPSHOT_CHARS) return value;
        String marker = "diagnostics.display-cap; earlier-lines-omitted=true\n";
        // Keeps the newest tail and puts a marker first, so the result is exactly
        // MAX_SNAPSHOT_CHARS long.
        return marker + value.substring(value.length() - (MAX_SNAPSHOT_CHARS - marker.length()));
    }
}
