/*
 * Reads a semicolon-separated header of key=value non-negative integers into usage and limit
 * values, plus an optional separate reset-time header. A malformed main header yields null rather
 * than an exception. hasUpcomingReset compares the reset time with a caller-supplied current time
 * and the expiry.
 */
package fun.belsabex.vpn.core;

import java.util.HashMap;
import java.util.Map;

/** Account usage and limits parsed from subscription response headers. */
public final class SubscriptionMetadata {
    public final long uploaded;
    public final long downloaded;
    public final long total;
    /**
     * Zero when the header has no "expire" key.
     */
    public final long expiresAt;
    /**
     * Null when the reset header is absent, invalid or zero.
     */
    public final Long resetsAt;

    private SubscriptionMetadata(long uploaded, long downloaded,
                                 long total, long expiresAt, Long resetsAt) {
        this.uploaded = uploaded;
        this.downloaded = downloaded;
        this.total = total;
        this.expiresAt = expiresAt;
        this.resetsAt = resetsAt;
    }

    /** Parses the structured response header, or returns null when absent/invalid. */
    public static SubscriptionMetadata parse(String header, String resetHeader) {
        if (header == null || header.length() > 2048) {
            return null;
        }
        Map<String, Long> values = new HashMap<>();
        try {
            for (String item : header.split(";")) {
                String[] parts = item.trim().split("=", -1);
                // Each item needs exactly one "=", and a repeated key rejects the whole header. An
                // empty item, as in "a=1;;b=2", also fails. Unknown keys are kept but ignored,
                // though their values must still be numeric.
                if (parts.length != 2 || values.containsKey(parts[0])) {
                    return null;
                }
                values.put(parts[0], positive(parts[1]));
            }
            if (!values.containsKey("upload") || !values.containsKey("download")
                    || !values.containsKey("total")) {
                return null;
            }
            Long reset = null;
            if (resetHeader != null) {
                try {
                    // A bad reset header is dropped without discarding the main values.
                    long seconds = positive(resetHeader.trim());
                    if (seconds > 0) {
                        reset = seconds;
                    }
                } catch (IllegalArgumentException ignored) {
                    // An invalid reset time is ignored.
                }
            }
            return new SubscriptionMetadata(values.get("upload"), values.get("download"),
                    values.get("total"), values.containsKey("expire")
                    ? values.get("expire") : 0, reset);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * Accepts 1 to 19 digits, so zero is allowed. A 19-digit value above Long.MAX_VALUE makes
     * parseLong throw NumberFormatException, which callers catch as IllegalArgumentException.
     */
    private static long positive(String value) {
        if (!value.matches("[0-9]{1,19}")) {
            throw new IllegalArgumentException("metadata.number");
        }
        return Long.parseLong(value);
    }

    /** Returns whether a reset is due after {@code now} and not after expiry. */
    public boolean hasUpcomingReset(long now) {
        // For example, total 100, reset 2000 and now 1000 give true with no expiry, but false if
        // expiresAt is 1500. A total of 0 never reports a reset.
        return total > 0 && resetsAt != null && resetsAt > now
                && (expiresAt == 0 || resetsAt <= expiresAt);
    }
}
