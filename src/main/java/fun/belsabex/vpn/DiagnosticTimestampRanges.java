/*
 * Finds bracketed timestamps that start a line and returns each one's [start, end) range, brackets
 * included.
 */
package fun.belsabex.vpn;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DiagnosticTimestampRanges {
    /**
     * Multiline mode anchors at each line start. It matches a date followed by T or a space and up
     * to 40 more chars, or an H:MM clock time with optional seconds and up to 12 more chars.
     */
    private static final Pattern TIMESTAMP = Pattern.compile(
            "(?m)^\\[(?:\\d{4}-\\d{2}-\\d{2}[T ][^\\]\\r\\n]{0,40}|\\d{1,2}:\\d{2}(?::\\d{2})?[^\\]\\r\\n]{0,12})\\]");

    static List<int[]> in(String text) {
        List<int[]> ranges = new ArrayList<>();
        Matcher matcher = TIMESTAMP.matcher(text);
        while (matcher.find()) ranges.add(new int[]{matcher.start(), matcher.end()});
        return ranges;
    }
}
