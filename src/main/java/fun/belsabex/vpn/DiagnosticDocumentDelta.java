/*
 * Computes a short list of edits that turn an old document into a new one, then uses them to carry
 * positions, cursors and selections from the old text into the new text. The constructor tries
 * four shapes in order: a plain append, a long line-aligned block shared by both texts, a tail of
 * the old text that starts the new remainder, and finally one replacement between a common prefix
 * and suffix. Every edit is in old-text coordinates, and edits are added in ascending order of
 * start. position applies the length changes of these edits. anchor and selection refine that
 * estimate by searching the new text when the point falls inside a replaced range.
 */
package fun.belsabex.vpn;

import java.util.ArrayList;
import java.util.List;

final class DiagnosticDocumentDelta {
    /**
     * Limits how far past the common prefix a line may start and still be used as an anchor probe.
     */
    private static final int ANCHOR_WINDOW = 8192;
    /**
     * Number of line starts after the prefix that are tried as anchor probes.
     */
    private static final int MAX_ANCHOR_CHANGES = 16;
    /**
     * Length of each probe and the minimum shared run that the anchor and overlap cases accept.
     */
    private static final int MIN_PATCH_MATCH = 64;

    /**
     * Replaces old characters [start, end) with replacement; start equal to end is a pure
     * insertion.
     */
    static final class Edit {
        final int start;
        final int end;
        final String replacement;

        Edit(int start, int end, String replacement) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
        }
    }

    final int oldLength;
    final int newLength;
    final List<Edit> edits = new ArrayList<>();

    DiagnosticDocumentDelta(String oldText, String newText) {
        oldLength = oldText.length();
        newLength = newText.length();
        // Equal texts also take this branch and produce no edits.
        if (newText.startsWith(oldText)) {
            if (newLength != oldLength) {
                edits.add(new Edit(oldLength, oldLength, newText.substring(oldLength)));
            }
            return;
        }
        int prefix = 0;
        int maximumPrefix = Math.min(oldLength, newLength);
        while (prefix < maximumPrefix && oldText.charAt(prefix) == newText.charAt(prefix)) prefix++;
        // Backs off one char so the prefix never ends between the halves of a surrogate pair.
        if (prefix > 0 && prefix < oldLength && Character.isHighSurrogate(oldText.charAt(prefix - 1))) prefix--;
        int anchorOffset = -1;
        int anchorReplacement = -1;
        int anchorLength = 0;
        int cursor = prefix;
        // Each round probes the 64 characters after the next newline, searches for them in the new
        // text from the prefix onward, and then extends any hit backward and forward into a
        // maximal shared run. The longest run is kept.
        for (int changes = 0; changes < MAX_ANCHOR_CHANGES; changes++) {
            while (cursor < oldLength && oldText.charAt(cursor) != '\n') cursor++;
            int start = cursor + 1;
            int end = start + MIN_PATCH_MATCH;
            if (end > oldLength || start - prefix > ANCHOR_WINDOW) break;
            int match = newText.indexOf(oldText.substring(start, end), prefix);
            if (match >= 0) {
                int old = start;
                int next = match;
                while (old > prefix && next > prefix && oldText.charAt(old - 1) == newText.charAt(next - 1)) {
                    old--;
                    next--;
                }
                // If the backward extension stopped on a low surrogate, step past it so the run
                // starts on a whole code point.
                if (old < oldLength && Character.isLowSurrogate(oldText.charAt(old))) {
                    old++;
                    next++;
                }
                int length = 0;
                while (old + length < oldLength && next + length < newLength
                        && oldText.charAt(old + length) == newText.charAt(next + length)) length++;
                if (length > 0 && old + length < oldLength && Character.isHighSurrogate(oldText.charAt(old + length - 1))) {
                    length--;
                }
                if (length > anchorLength) {
                    anchorOffset = old;
                    anchorReplacement = next;
                    anchorLength = length;
                }
                // Stops early once the run covers half of the shorter remainder: with prefix 0,
                // old length 1000 and new length 900, a run of 450 ends the search.
                if (length >= Math.min(oldLength - prefix, newLength - prefix) / 2) break;
            }
            cursor = start;
        }
        // An accepted anchor yields at most two edits, one replacing the text before the run and
        // one replacing the text after it.
        if (anchorLength >= MIN_PATCH_MATCH && anchorLength >= Math.min(oldLength - prefix, newLength - prefix) / 2) {
            if (anchorOffset > prefix || anchorReplacement > prefix) {
                edits.add(new Edit(prefix, anchorOffset, newText.substring(prefix, anchorReplacement)));
            }
            int oldSuffix = anchorOffset + anchorLength;
            int newSuffix = anchorReplacement + anchorLength;
            if (oldSuffix < oldLength || newSuffix < newLength) {
                edits.add(new Edit(oldSuffix, oldLength, newText.substring(newSuffix)));
            }
            return;
        }
        // KMP failure table over the new text after the prefix. The scan below uses it to find the
        // longest tail of the old text that equals the start of that remainder, as when lines are
        // dropped from the front and others appended.
        int window = newLength - prefix;
        int[] failure = new int[Math.max(0, window)];
        for (int index = 1; index < failure.length; index++) {
            int matched = failure[index - 1];
            while (matched > 0 && newText.charAt(prefix + index) != newText.charAt(prefix + matched)) {
                matched = failure[matched - 1];
            }
            if (newText.charAt(prefix + index) == newText.charAt(prefix + matched)) matched++;
            failure[index] = matched;
        }
        int overlap = 0;
        for (int index = prefix; index < oldLength; index++) {
            char old = oldText.charAt(index);
            // A full-window match (overlap equal to window) also falls back through the table, so
            // the scan can keep matching to the end of the old text.
            while (overlap > 0 && (overlap == window || old != newText.charAt(prefix + overlap))) {
                overlap = failure[overlap - 1];
            }
            if (overlap < window && old == newText.charAt(prefix + overlap)) overlap++;
        }
        if (overlap >= MIN_PATCH_MATCH) {
            // Example with prefix 0: old length 1000 and overlap 700 give deleted 300. That is
            // edit [0,300) to "". If window is 800, new.substring(700) is then inserted at 1000.
            int deleted = oldLength - prefix - overlap;
            if (deleted > 0) edits.add(new Edit(prefix, prefix + deleted, ""));
            if (overlap < window) edits.add(new Edit(oldLength, oldLength, newText.substring(prefix + overlap)));
            return;
        }
        int suffix = 0;
        // Bounded so that the suffix never reuses characters already counted in the prefix.
        int boundedSuffix = Math.min(oldLength - prefix, window);
        while (suffix < boundedSuffix && oldText.charAt(oldLength - suffix - 1) == newText.charAt(newLength - suffix - 1)) suffix++;
        if (suffix > 0 && suffix < oldLength - prefix && Character.isLowSurrogate(oldText.charAt(oldLength - suffix))) suffix--;
        edits.add(new Edit(prefix, oldLength - suffix, newText.substring(prefix, newLength - suffix)));
    }

    /**
     * Clamps the position, then sums the length changes of edits that end before it. A position
     * inside a replaced range moves to that edit's start. Example: edit [10,20) to "abc" maps 15
     * to 10, 20 to 13 and 25 to 18.
     */
    int position(int oldPosition) {
        int position = Math.min(Math.max(0, oldPosition), oldLength);
        int delta = 0;
        for (Edit edit : edits) {
            // An insertion at the document end keeps positions at that end before it.
            boolean beforeEnd = position <= edit.end
                    && (position < edit.end || (edit.end <= edit.start && edit.start >= oldLength));
            if (!beforeEnd) {
                delta += edit.replacement.length() - (edit.end - edit.start);
            } else if (position >= edit.start) {
                delta += edit.start - position;
            }
        }
        return Math.min(Math.max(0, position + delta), newLength);
    }

    /**
     * Finds the occurrence of needle whose start is closest to expected, with ties going to the
     * earlier one. For expected 50, hits at 40 and 60 return 40. Returns -1 for an empty or absent
     * needle.
     */
    private static int nearest(String needle, String text, int expected) {
        if (needle.isEmpty()) return -1;
        int bounded = Math.min(Math.max(0, expected), text.length());
        int before = text.lastIndexOf(needle, bounded);
        int after = text.indexOf(needle, bounded);
        return before < 0 || (after >= 0 && bounded - before > after - bounded) ? after : before;
    }

    /**
     * Offset just after the last newline before offset; for offset 0 the lookup returns -1, giving
     * 0.
     */
    private static int lineStart(String text, int offset) {
        return text.lastIndexOf('\n', Math.max(-1, offset - 1)) + 1;
    }

    /**
     * The end includes the newline itself, or is the text length on the last line.
     */
    private static int lineEnd(String text, int offset) {
        int newline = text.indexOf('\n', offset);
        return newline < 0 ? text.length() : newline + 1;
    }

    /**
     * Uses the position mapping unless the point lies inside a replaced (non-empty) range. In that
     * case it finds the whole old line, including its newline, nearest the estimated line start in
     * the new text and keeps the same column. If the line is gone, it falls back to the estimate.
     */
    int anchor(int oldPosition, String oldText, String newText) {
        int old = Math.min(Math.max(0, oldPosition), oldText.length());
        int estimate = position(old);
        boolean changed = false;
        for (Edit edit : edits) if (edit.end > edit.start && old >= edit.start && old < edit.end) changed = true;
        if (!changed || oldText.isEmpty()) return estimate;
        // A position at the very end is looked up through the last character so its line can still
        // be found.
        int oldIndex = Math.min(old, oldText.length() - 1);
        int start = lineStart(oldText, oldIndex);
        int end = lineEnd(oldText, oldIndex);
        int local = Math.max(0, Math.min(old, oldText.length()) - start);
        int newLineStart = nearest(oldText.substring(start, end), newText,
                Math.max(0, estimate - local));
        return newLineStart < 0 ? estimate : Math.min(newText.length(), newLineStart + local);
    }

    /**
     * An empty selection maps like a cursor. A selection no edit touches is shifted intact. One
     * whose start is in a replaced range whose line vanished collapses to the estimate. Otherwise
     * the selected text itself is searched near the estimate.
     */
    int[] selection(int oldStart, int oldEnd, String oldText, String newText) {
        int start = Math.min(Math.max(0, oldStart), oldText.length());
        int end = Math.min(Math.max(start, oldEnd), oldText.length());
        int estimate = anchor(start, oldText, newText);
        if (end == start) return new int[]{estimate, estimate};
        boolean unchanged = true;
        for (Edit edit : edits) {
            boolean overlap = edit.end > edit.start
                    ? Math.max(edit.start, start) < Math.min(edit.end, end)
                    : edit.start > start && edit.start < end;
            if (overlap) unchanged = false;
        }
        // Example: with edit [10,20) to "abc", selection [25,30) becomes [18,23).
        if (unchanged) return new int[]{position(start), end + position(start) - start};
        int oldIndex = Math.min(start, Math.max(0, oldText.length() - 1));
        int lineStart = lineStart(oldText, oldIndex);
        int lineEnd = lineEnd(oldText, oldIndex);
        for (Edit edit : edits) {
            if (edit.end > edit.start && start >= edit.start && start < edit.end
                    && nearest(oldText.substring(lineStart, lineEnd), newText,
                    estimate) < 0) {
                return new int[]{estimate, estimate};
            }
        }
        int mapped = nearest(oldText.substring(start, end), newText, estimate);
        return mapped < 0 ? new int[]{estimate, estimate} : new int[]{mapped, mapped + end - start};
    }
}
