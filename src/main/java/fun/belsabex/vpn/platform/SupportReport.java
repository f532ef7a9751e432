/*
 * Builds and checks the JSON exchanged with the diagnostic support endpoint. create validates the
 * request id and version and scrubs the raw log of credentials, links, addresses and the module's
 * own support error lines. It then shortens the log to head and tail when too large and serialises
 * six fields within a size cap. readReceipt parses a raw HTTP/1.x response strictly, reading the
 * status line and headers through line and the body by Content-Length. It then hands the body to
 * receipt, which accepts only a two-field reply carrying a report code. Every failure is an
 * IOException with a short support.* message.
 */
package fun.belsabex.vpn.platform;

import fun.belsabex.vpn.core.DiagnosticHistory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Bounded scrubber and one-shot client for diagnostic support reports. */
public final class SupportReport {
    public static final String HOST = "sub.vendor.example";
    public static final String PATH = "/support/v1/reports";
    /**
     * Byte caps: MAX_LOG applies to the UTF-8 scrubbed log, and MAX_BODY to the whole JSON body;
     * SupportPending also uses MAX_BODY to bound what it reads back.
     */
    public static final int MAX_LOG = 262_144;
    public static final int MAX_BODY = 524_288;
    private SupportReport() { }

    public static String scrub(String raw) {
        // Each pass runs on the previous one's output. Lines naming private fields are dropped
        // entirely, and scheme URLs become [url]. Values after token- or password-like keys become
        // [private] while $1 keeps the key. Then e-mail addresses are replaced, and so are dotted
        // IPv4 quads that touch no word character or dot.
        String value = raw
                .replaceAll("(?im)^.*(?:authorization|cookie|privatekey|private_key|"
                        + "subscription[-_ ]?url|installation[-_ ]?id|hwid)[\"']?\\s*[=:].*$",
                        "[private field removed]")
                .replaceAll("(?i)(?:https?|vless|vmess|trojan|ss|subvost)://[^\\s<>\"']+", "[url]")
                .replaceAll("(?i)([\"']?(?:token|password|passwd|secret|uuid|api[-_]?key|"
                        + "access[-_]?key)[\"']?\\s*[:=]\\s*)(?:\"[^\"\\n]*\"|'[^'\\n]*'|[^\\s;,]+)",
                        "$1[private]")
                .replaceAll("\\b[\\w.+-]+@[\\w.-]+\\.[a-zA-Z]{2,}\\b", "[email]")
                .replaceAll("(?<![\\w.])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![\\w.])", "[ip]");
        // Candidates need two or more colons, but only those with at least three colons or a "::"
        // are replaced: "12:34:56" has two colons and survives as a time, while "fe80::1" becomes
        // [ip].
        Matcher matcher = Pattern.compile(
                "(?i)(?<![\\w:])\\[?(?:[0-9a-f]{0,4}:){2,}[0-9a-f:.]*(?:%[a-z0-9_-]+)?\\]?"
                        + "(?![\\w:])").matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String match = matcher.group();
            int colons = 0;
            for (char current : match.toCharArray()) if (current == ':') colons++;
            if (colons >= 3 || match.contains("::")) match = "[ip]";
            // quoteReplacement keeps any $ or backslash inside a kept match literal.
            matcher.appendReplacement(result, Matcher.quoteReplacement(match));
        }
        matcher.appendTail(result);
        // Drops every line that mentions a support.* code, then strips control characters other
        // than tab, line feed and carriage return, before the DiagnosticHistory pass.
        return DiagnosticHistory.redact(result.toString()
                .replaceAll("(?m)^.*support\\.[a-z.-]+.*(?:\\r?\\n|$)", "")
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
    }

    public static byte[] create(String rawLog, String version, String requestId) throws Exception {
        // The request id must come back unchanged from a round trip through UUID, so only
        // canonical lowercase form passes; the version must look like "1.2.3" or "1.2.3 (45)".
        if (!UUID.fromString(requestId).toString().equals(requestId)
                || !version.matches("[0-9]{1,4}(?:\\.[0-9]{1,4}){1,3}(?: \\([0-9]{1,8}\\))?"))
            throw new IOException("support.format");
        String log = scrub(rawLog);
        // A log that scrubs down to whitespace only is refused rather than uploaded empty.
        if (log.trim().isEmpty()) throw new IOException("support.empty");
        byte[] encoded = log.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_LOG) {
            // Keep the head and tail of the log, cut on UTF-8 character boundaries.
            int head = 24_576; while ((encoded[head] & 0xC0) == 0x80) head--;
            // For a 300,000-byte log, tailStart begins at 300,000 − (262,144 − 100 − 24,576) =
            // 62,532, keeping at most 24,576 + 237,468 = 262,044 bytes and leaving 100 for the
            // marker line.
            int tailStart = encoded.length - (MAX_LOG - 100 - head);
            while ((encoded[tailStart] & 0xC0) == 0x80) tailStart++;
            log = new String(encoded, 0, head, StandardCharsets.UTF_8)
                    + "\n[older events omitted for upload]\n"
                    + new String(encoded, tailStart, encoded.length - tailStart, StandardCharsets.UTF_8);
        }
        byte[] body = new JSONObject()
                .put("schema", 1).put("request_id", requestId)
                .put("platform", "android").put("version", version)
                .put("consent", "manual").put("log", log)
                .toString().getBytes(StandardCharsets.UTF_8);
        // JSON escaping can make the body larger than the log alone, so the cap is checked after
        // serialising.
        if (body.length > MAX_BODY) throw new IOException("support.size");
        return body;
    }

    public static String receipt(int status, byte[] body) throws Exception {
        if (status == 429) throw new IOException("support.rate-limited");
        if (status != 200 && status != 201) throw new IOException("support.unavailable");
        if (body.length > 2048) throw new IOException("support.format");
        JSONObject value = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String code = value.optString("report_id");
        // The reply must have exactly two fields: a report_id of "SV-" plus twenty uppercase hex
        // digits, and retention_days equal to 7; a missing retention_days reads as 0 and fails.
        if (value.length() != 2 || !code.matches("SV-[0-9A-F]{20}")
                || value.optInt("retention_days", 0) != 7) throw new IOException("support.format");
        return code;
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Each line is capped at 4096 bytes and must be printable ASCII ending in CR LF; a bare LF
        // is below 0x20 and so rejected, and end of stream throws EOFException.
        while (output.size() < 4096) {
            int value = input.read();
            if (value < 0) throw new EOFException();
            if (value == '\r') {
                if (input.read() != '\n') throw new IOException("support.format");
                return output.toString("US-ASCII");
            }
            if (value < 0x20 || value > 0x7E) throw new IOException("support.format");
            output.write(value);
        }
        throw new IOException("support.format");
    }

    public static String readReceipt(InputStream input) throws Exception {
        String first = line(input);
        if (!first.matches("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?"))
            throw new IOException("support.format");
        // After "HTTP/1.x " the three status digits sit at indexes 9 to 11.
        int status = Integer.parseInt(first.substring(9, 12));
        Map<String, String> headers = new HashMap<>();
        int total = first.length();
        for (;;) {
            String current = line(input); total += current.length();
            // The running total counts the status line and all header text, without line endings,
            // against a 16,384 cap.
            if (total > 16_384) throw new IOException("support.format");
            if (current.isEmpty()) break;
            int colon = current.indexOf(':');
            if (colon < 1) throw new IOException("support.format");
            String name = current.substring(0, colon).toLowerCase(Locale.ROOT);
            // Names are compared lower-cased, so a repeated header is rejected whatever its case.
            if (headers.containsKey(name)) throw new IOException("support.format");
            headers.put(name, current.substring(colon + 1).trim());
        }
        if (status == 429) throw new IOException("support.rate-limited");
        if (status != 200 && status != 201) throw new IOException("support.unavailable");
        String length = headers.get("content-length");
        // The body must be uncompressed, not chunked, typed exactly application/json, and carry a
        // Content-Length of one to four digits that then must lie between 1 and 2048.
        if (headers.containsKey("transfer-encoding") || headers.containsKey("content-encoding")
                || !"application/json".equals(headers.get("content-type"))
                || length == null || !length.matches("[0-9]{1,4}"))
            throw new IOException("support.format");
        int size = Integer.parseInt(length);
        if (size < 1 || size > 2048) throw new IOException("support.format");
        byte[] body = new byte[size];
        // read may return fewer bytes than asked, so this loops until exactly size bytes arrive;
        // an early end of stream throws.
        for (int offset = 0, r; offset < body.length; offset += r) {
            r = input.read(body, offset, body.length - offset);
            if (r < 0) throw new EOFException();
        }
        return receipt(status, body);
    }
}
