/*
 * Turns user-entered site lines into immutable, normalized rules and converts each rule into a
 * prefixed match string. parse trims the text and rejects whitespace, control characters and
 * backslashes. It then tries wildcard masks, http or https URLs (reduced to their host), IP
 * networks with a prefix length, bare IP addresses, and finally IDNA-normalized host names, in
 * that order. validated re-parses each stored rule from its editable text and requires an
 * identical result. merge appends new lines from a text block to such a validated list, with a cap
 * of 128 rules. Failures throw IllegalArgumentException with a "site." message key.
 */
package fun.belsabex.vpn.core;

import java.util.Objects;

import java.net.IDN;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** A validated address selector. */
public final class SiteRule {
    /**
     * DOMAIN comes from a dotted name when parse is asked to match children; HOST comes from exact
     * names, one-label names and "=" lines; WILDCARD comes from any text with "*"; IP comes from
     * addresses and networks.
     */
    public enum Kind { DOMAIN, HOST, WILDCARD, IP }

    public final Kind kind;
    /**
     * Normalized text: a lowercase ASCII name or mask, or a formatted address with an optional
     * "/prefix".
     */
    public final String value;
    /**
     * Not part of id(), but part of equals().
     */
    public final boolean enabled;

    /**
     * Private, so instances come only from parse and enabled(), and value is always in parse's
     * normalized form.
     */
    private SiteRule(Kind kind, String value, boolean enabled) {
        this.kind = kind;
        this.value = value;
        this.enabled = enabled;
    }

    /** Returns a copy with a new enabled state. */
    public SiteRule enabled(boolean value) {
        // this.value is needed because the parameter named value shadows the field.
        return new SiteRule(kind, this.value, value);
    }

    /** Returns the identity of this rule, independent of its enabled state. */
    public String id() {
        // For example "HOST:example.com". merge and validated use this to find duplicates, so
        // enabled and disabled copies of one rule collide.
        return kind.name() + ":" + value;
    }

    /** Returns the text representation needed to edit this rule. */
    public String editable() {
        // The "=" prefix makes a dotted HOST re-parse as HOST rather than DOMAIN, for example
        // "=a.example.com". Other kinds round-trip as their bare value.
        return kind == Kind.HOST ? "=" + value : value;
    }

    @Override public boolean equals(Object other) {
        return other instanceof SiteRule && kind == ((SiteRule) other).kind
                && value.equals(((SiteRule) other).value)
                && enabled == ((SiteRule) other).enabled;
    }

    @Override public int hashCode() {
        return Objects.hash(kind, value, enabled);
    }

    /**
     * Parses a domain, host, wildcard domain, IP address, or IP network. Ordinary
     * one-label domains are exact hosts. Lines beginning with {@code =} remain
     * exact even when they contain dots.
     */
    public static SiteRule parse(String text, boolean ordinaryDomainsMatchChildren) {
        // A wildcard match token is not a valid IDNA label, so validate the
        // complete syntax before normalizing ordinary labels individually.
        String input = text == null ? "" : text.trim();
        // Caps input at 2048 UTF-8 bytes, not 2048 chars.
        require(!input.isEmpty() && input.getBytes(StandardCharsets.UTF_8).length <= 2048,
                "address");
        for (int index = 0; index < input.length(); index++) {
            require(!Character.isWhitespace(input.charAt(index))
                    && !Character.isISOControl(input.charAt(index))
                    && input.charAt(index) != '\\', "address");
        }
        // "=" only forces an exact host; a mask that starts with "=" is rejected below.
        boolean exactOnly = input.startsWith("=");
        if (exactOnly) {
            input = input.substring(1);
        }
        if (input.contains("*")) {
            require(!exactOnly && !input.contains("**") && input.length() <= 253, "mask");
            String lower = input.toLowerCase(Locale.ROOT);
            // The -1 limit keeps empty labels, so a doubled or trailing dot produces an empty
            // label that fails the check below.
            String[] labels = lower.split("\\.", -1);
            // At least three labels, with the last two free of "*". So "*.example.com" passes,
            // while "*.com" and "a.*.com" fail.
            require(labels.length >= 3 && !labels[labels.length - 1].contains("*")
                    && !labels[labels.length - 2].contains("*"), "mask");
            for (int label = 0; label < labels.length; label++) {
                // Labels with "*" skip IDNA, which would reject "*". They are already lowercased,
                // but a non-ASCII star label then fails the pattern.
                labels[label] = labels[label].contains("*") ? labels[label] : ascii(labels[label]);
                // Each label is 1 to 63 letters, digits, hyphens or stars, and may not begin or
                // end with a hyphen.
                require(labels[label].matches("[a-z0-9*](?:[a-z0-9*-]{0,61}[a-z0-9*])?"),
                        "mask");
            }
            String normalized = join(labels, ".");
            // Rechecked because punycode conversion can lengthen labels.
            require(normalized.length() <= 253, "mask");
            return new SiteRule(Kind.WILDCARD, normalized, true);
        }
        // This branch only extracts the host; it does not return, so the host falls through to the
        // IP and name checks below. Path and query are discarded.
        if (input.contains("://")) {
            try {
                URI uri = new URI(input);
                String scheme = uri.getScheme();
                // Only http or https are allowed, with no user info.
                require(("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && uri.getRawUserInfo() == null, "address");
                String authority = uri.getRawAuthority();
                require(authority != null && !authority.contains("@")
                        && !authority.contains("%"), "address");
                // Bracketed IPv6 literal: end > 1 requires a non-empty address, and the text after
                // "]" must be empty or a valid port. For example "[::1]:443" gives "::1".
                if (authority.startsWith("[")) {
                    int end = authority.indexOf(']');
                    require(end > 1, "address");
                    checkPort(authority.substring(end + 1));
                    input = authority.substring(1, end);
                } else {
                    // The last colon splits off the port, for example "example.com:8443" gives
                    // "example.com".
                    int colon = authority.lastIndexOf(':');
                    if (colon >= 0) {
                        checkPort(authority.substring(colon));
                        input = authority.substring(0, colon);
                    } else {
                        input = authority;
                    }
                }
            } catch (Exception ignored) {
                // Catches both URISyntaxException and the require failures above, so every URL
                // problem surfaces as site.address.
                throw error("address");
            }
        } else if (input.contains("/")) {
            String[] parts = input.split("/", -1);
            // Exactly one slash and a 1 to 3 digit prefix.
            require(parts.length == 2 && parts[1].matches("[0-9]{1,3}"), "network");
            byte[] address = ip(parts[0]);
            require(address != null, "network");
            int prefix = Integer.parseInt(parts[1]);
            // The prefix must be 1..32 for IPv4 or 1..128 for IPv6; zero is rejected.
            require(prefix > 0 && prefix <= address.length * 8, "network");
            for (int index = 0; index < address.length; index++) {
                int bits = Math.min(8, Math.max(0, prefix - index * 8));
                int mask = 0xff << (8 - bits) & 0xff;
                require((address[index] & 0xff & ~mask) == 0, "network");
            }
            return new SiteRule(Kind.IP,
                    formatIP(address) + "/" + prefix, true);
        }
        if (input.startsWith("[") && input.endsWith("]")) {
            input = input.substring(1, input.length() - 1);
        }
        byte[] address = ip(input);
        if (address != null) {
            return new SiteRule(Kind.IP, formatIP(address), true);
        }
        require(!input.matches("[0-9.]+") && !input.matches(".*[/:@?#%*\\[\\]].*"),
                "address");
        // Drops a single trailing dot of the fully qualified form.
        input = input.endsWith(".") ? input.substring(0, input.length() - 1) : input;
        input = ascii(input).toLowerCase(Locale.ROOT);
        require(input.length() <= 253, "address");
        String[] labels = input.split("\\.", -1);
        for (String label : labels) {
            // Empty labels, for example from "a..b", fail here.
            require(label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"), "address");
        }
        // For example, with the flag set, "example.com" becomes DOMAIN, while "localhost" and
        // "=example.com" stay HOST.
        return new SiteRule(!exactOnly && ordinaryDomainsMatchChildren
                && labels.length > 1 ? Kind.DOMAIN : Kind.HOST, input, true);
    }

    /**
     * The argument includes the leading colon, for example ":443". An empty string means no port.
     * A bare ":" or ":0" fails, as does anything above 65535.
     */
    private static void checkPort(String port) {
        if (port.isEmpty()) {
            return;
        }
        require(port.matches(":[0-9]{1,5}"), "address");
        int value = Integer.parseInt(port.substring(1));
        require(value > 0 && value <= 65535, "address");
    }

    /**
     * STD3 rules admit only letters, digits and hyphens. Any IDNA failure becomes site.address,
     * even inside the mask branch.
     */
    private static String ascii(String value) {
        try {
            return IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES)
                    .toLowerCase(Locale.ROOT);
        } catch (Exception invalid) {
            throw error("address");
        }
    }

    private static String join(String[] values, String delimiter) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) {
                result.append(delimiter);
            }
            result.append(value);
        }
        return result.toString();
    }

    /** Returns a copy after rejecting malformed data. */
    public static List<SiteRule> validated(List<SiteRule> list) {
        // Null or more than 128 rules throws site.limit.
        require(list != null && list.size() <= 128, "limit");
        Set<String> ids = new HashSet<>();
        List<SiteRule> result = new ArrayList<>();
        for (SiteRule rule : list) {
            require(rule != null, "saved");
            // Round-trip check: the rule is re-parsed from editable() with child matching only if
            // it is DOMAIN, its enabled state is copied, and the result must equal the rule. Any
            // non-normalized value or mismatched kind fails.
            require(parse(rule.editable(), rule.kind == Kind.DOMAIN)
                    .enabled(rule.enabled).equals(rule), "saved");
            require(ids.add(rule.id()), "duplicate");
            result.add(rule);
        }
        return result;
    }

    /** Adds non-commented valid lines while preserving existing ordering. */
    public static List<SiteRule> merge(String text,
                                       List<SiteRule> existing,
                                       boolean ordinaryDomainsMatchChildren) {
        // Caps the pasted text at 262144 UTF-8 bytes.
        require(text != null && text.getBytes(StandardCharsets.UTF_8).length <= 262144,
                "limit");
        // Validates existing into a fresh list, so the caller's list is left unchanged.
        List<SiteRule> result = validated(existing);
        Set<String> ids = new HashSet<>();
        for (SiteRule rule : result) {
            ids.add(rule.id());
        }
        // Accepts CRLF, LF or CR line endings.
        for (String line : text.split("\\r\\n|\\n|\\r", -1)) {
            String value = line.trim();
            if (value.isEmpty() || value.startsWith("#")) {
                continue;
            }
            // One invalid line throws and aborts the whole merge, so no partial result is
            // returned.
            SiteRule rule = parse(value, ordinaryDomainsMatchChildren);
            // Lines whose id already exists are skipped silently, and new rules start enabled.
            if (ids.add(rule.id())) {
                result.add(rule);
            }
            // Checked after each added line, so the 129th distinct rule throws site.limit.
            require(result.size() <= 128, "limit");
        }
        return result;
    }

    /**
     * Returns "domain:" or "full:" plus the value, an empty string for IP rules, and an anchored,
     * case-insensitive regex for masks.
     */
    public String xrayDomain() {
        if (kind == Kind.DOMAIN) {
            return "domain:" + value;
        }
        if (kind == Kind.HOST) {
            return "full:" + value;
        }
        if (kind == Kind.IP) {
            return "";
        }
        String[] labels = value.split("\\.");
        // A whole first label of "*" stands for one or more leading labels.
        int fixed = labels[0].equals("*") ? 1 : 0;
        StringBuilder regex = new StringBuilder("regexp:^(?i:");
        if (fixed == 1) {
            // For example "*.example.com" becomes "regexp:^(?i:(?:[a-z0-9-]+\.)+example\.com)$".
            // Fixed labels need no escaping since validation leaves only letters, digits and
            // hyphens.
            regex.append("(?:[a-z0-9-]+\\.)+");
        }
        for (int index = fixed; index < labels.length; index++) {
            if (index > fixed) {
                regex.append("\\.");
            }
            // A whole "*" label elsewhere matches exactly one label, while a partial star matches
            // zero or more characters. For example "cdn*.example.com" gives
            // "cdn[a-z0-9-]*\.example\.com".
            if (labels[index].equals("*")) {
                regex.append("[a-z0-9-]+");
            } else {
                regex.append(labels[index].replace("*", "[a-z0-9-]*"));
            }
        }
        return regex.append(")$").toString();
    }

    /**
     * Returns 4 bytes for IPv4, 16 for IPv6, or null. Text without a colon is only tried as IPv4.
     */
    private static byte[] ip(String value) {
        if (!value.contains(":")) {
            return ipv4(value);
        }
        if (!value.matches("[a-fA-F0-9:.]+")) {
            return null;
        }
        if (value.contains(".")) {
            int split = value.lastIndexOf(':') + 1;
            byte[] ipv4 = ipv4(value.substring(split));
            if (ipv4 == null) {
                return null;
            }
            int left = (ipv4[0] & 0xff) << 8 | ipv4[1] & 0xff;
            int right = (ipv4[2] & 0xff) << 8 | ipv4[3] & 0xff;
            value = value.substring(0, split)
                    + Integer.toHexString(left) + ":" + Integer.toHexString(right);
        }
        int gap = value.indexOf("::");
        // More than one "::" is ambiguous and rejected.
        if (gap >= 0 && value.indexOf("::", gap + 2) >= 0) {
            return null;
        }
        String leftText = gap < 0 ? value : value.substring(0, gap);
        String rightText = gap < 0 ? "" : value.substring(gap + 2);
        String[] left = leftText.isEmpty() ? new String[0] : leftText.split(":", -1);
        String[] right = rightText.isEmpty() ? new String[0] : rightText.split(":", -1);
        int known = left.length + right.length;
        // With "::", fewer than 8 explicit groups are required so the gap fills at least one;
        // without it, exactly 8.
        if (gap >= 0 ? known >= 8 : known != 8) {
            return null;
        }
        byte[] result = new byte[16];
        for (int which = 0; which < 2; which++) {
            String[] groups = which == 0 ? left : right;
            // Right-hand groups are aligned to the end. For example "fe80::1" puts "1" at group 7.
            int start = which == 0 ? 0 : 8 - right.length;
            for (int index = 0; index < groups.length; index++) {
                // Empty groups, for example from a stray leading or trailing colon, fail here.
                if (!groups[index].matches("[a-fA-F0-9]{1,4}")) {
                    return null;
                }
                int word = Integer.parseInt(groups[index], 16);
                int offset = (start + index) * 2;
                result[offset] = (byte) (word >> 8);
                result[offset + 1] = (byte) word;
            }
        }
        return result;
    }

    /**
     * IPv4 is printed dotted. IPv6 is printed in lowercase hex with the longest zero run of two or
     * more groups shown as "::"; among equal runs the first wins because the comparison is strict.
     */
    private static String formatIP(byte[] bytes) {
        if (bytes.length == 4) {
            return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff)
                    + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
        }
        int[] groups = new int[8];
        for (int index = 0; index < groups.length; index++) {
            groups[index] = (bytes[index * 2] & 0xff) << 8
                    | bytes[index * 2 + 1] & 0xff;
        }
        int start = -1;
        // Starting at 1 means a single zero group is never compressed.
        int length = 1;
        for (int index = 0; index < groups.length; index++) {
            if (groups[index] != 0) {
                continue;
            }
            int end = index;
            while (end < groups.length && groups[end] == 0) {
                end++;
            }
            if (end - index > length) {
                start = index;
                length = end - index;
            }
            // Jumps past the run; the loop's increment then skips the non-zero group after it.
            index = end;
        }
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < groups.length; index++) {
            if (index == start) {
                result.append("::");
                index += length - 1;
            } else {
                // Avoids a colon at the start or right after "::". For example
                // 2001,db8,0,0,0,0,0,1 prints "2001:db8::1".
                if (result.length() > 0 && result.charAt(result.length() - 1) != ':') {
                    result.append(':');
                }
                result.append(Integer.toHexString(groups[index]));
            }
        }
        return result.toString();
    }

    private static byte[] ipv4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] result = new byte[4];
        for (int index = 0; index < 4; index++) {
            if (!parts[index].matches("0|[1-9][0-9]{0,2}")) {
                return null;
            }
            int number = Integer.parseInt(parts[index]);
            if (number > 255) {
                return null;
            }
            result[index] = (byte) number;
        }
        return result;
    }

    private static void require(boolean value, String key) {
        if (!value) {
            throw error(key);
        }
    }

    /**
     * Message keys become "site.address", "site.mask", "site.network", "site.limit", "site.saved"
     * or "site.duplicate".
     */
    private static IllegalArgumentException error(String key) {
        return new IllegalArgumentException("site." + key);
    }
}
