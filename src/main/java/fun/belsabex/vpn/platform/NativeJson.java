/*
 * Strict JSON reader that turns size-capped UTF-8 bytes into org.json values, plus a serializer
 * with sorted keys. parse decodes bytes with malformed input reported as an error. A single-use
 * instance then walks the text by recursive descent, with offset as the only state shared by
 * value, string, take and space. Limits are enforced along the way: nesting, member and element
 * counts, string length, case-insensitive duplicate names and trailing content all raise "format".
 * canonical writes a value back out with object keys sorted, so input member order does not change
 * the output.
 */
package fun.belsabex.vpn.platform;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeJson {
    private final String text;
    /**
     * Read position into text. Every helper only advances it and never moves it back.
     */
    private int offset;

    private NativeJson(String text) {
        this.text = text;
    }

    /**
     * Same as parse, except that an array or scalar at the top level is rejected.
     */
    public static JSONObject object(byte[] raw, int maxBytes) throws Exception {
        Object value = parse(raw, maxBytes);
        if (!(value instanceof JSONObject)) throw NativePolicy.error("format");
        return (JSONObject) value;
    }

    public static Object parse(byte[] raw, int maxBytes) throws Exception {
        // The cap counts raw bytes before decoding, so multibyte text can reach the limit with
        // fewer characters than maxBytes.
        if (raw.length > maxBytes) throw NativePolicy.error("format");
        String decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw)).toString();
        NativeJson parser = new NativeJson(decoded);
        Object value = parser.value(0);
        parser.space();
        // Trailing whitespace is skipped first, so "{} \n" is accepted while "{} x" or two
        // concatenated values fail.
        if (parser.offset != decoded.length()) throw NativePolicy.error("format");
        return value;
    }

    private void space() {
        while (offset < text.length() && " \t\r\n".indexOf(text.charAt(offset)) >= 0) offset++;
    }

    /**
     * Skips whitespace, then consumes value only if it is the next character. On a miss, offset
     * stays just past the skipped whitespace.
     */
    private boolean take(char value) {
        space();
        if (offset < text.length() && text.charAt(offset) == value) {
            offset++;
            return true;
        }
        return false;
    }

    private void need(char value) throws Exception {
        if (!take(value)) throw NativePolicy.error("format");
    }

    private Object value(int depth) throws Exception {
        // The top value has depth 0 and each enclosing object or array adds one, so 33 levels are
        // allowed.
        if (depth > 32) throw NativePolicy.error("format");
        space();
        if (offset >= text.length()) throw NativePolicy.error("format");
        char value = text.charAt(offset);
        if (value == '{') {
            offset++;
            JSONObject result = new JSONObject();
            Set<String> names = new HashSet<>();
            if (take('}')) return result;
            while (true) {
                space();
                String key = string();
                // Names are compared lower-cased with Locale.ROOT, so "id" and "ID" in one object
                // count as a duplicate. The original spelling is kept as the stored key.
                if (!names.add(key.toLowerCase(Locale.ROOT)) || names.size() > 4096) {
                    throw NativePolicy.error("format");
                }
                need(':');
                result.put(key, value(depth + 1));
                if (take('}')) return result;
                need(',');
            }
        }
        if (value == '[') {
            offset++;
            JSONArray result = new JSONArray();
            if (take(']')) return result;
            // Up to 4096 elements fit. A comma after the 4096th element leaves the loop and raises
            // an error.
            for (int index = 0; index < 4096; index++) {
                result.put(value(depth + 1));
                if (take(']')) return result;
                need(',');
            }
            throw NativePolicy.error("format");
        }
        if (value == '"') return string();
        // Literals match by prefix, so in "[trueX]" the word true is consumed and the leftover X
        // then fails at need(',') or at the end-of-text check.
        for (String literal : new String[] { "true", "false", "null" }) {
            if (text.startsWith(literal, offset)) {
                offset += literal.length();
                return literal.equals("null") ? JSONObject.NULL : literal.equals("true");
            }
        }
        int start = offset;
        // Collects every character a number can contain, then checks the whole run against the
        // JSON number grammar, which rejects forms such as "01", "1." or "+1".
        while (offset < text.length()
                && "0123456789eE+-.".indexOf(text.charAt(offset)) >= 0) offset++;
        String number = text.substring(start, offset);
        if (number.length() <= 100
                && number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            try {
                // A fraction or exponent gives a Double, and 1e999 is refused as infinite. A plain
                // integer gives a Long, and one beyond the long range makes parseLong throw, which
                // becomes "format".
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    double result = Double.parseDouble(number);
                    if (Double.isInfinite(result) || Double.isNaN(result)) {
                        throw NativePolicy.error("format");
                    }
                    return result;
                }
                return Long.parseLong(number);
            } catch (NumberFormatException ignored) {
                throw NativePolicy.error("format");
            }
        }
        throw NativePolicy.error("format");
    }

    private String string() throws Exception {
        // Entered with offset on the opening quote. On return, offset sits just past the closing
        // quote.
        if (offset >= text.length() || text.charAt(offset++) != '"') throw NativePolicy.error("format");
        StringBuilder result = new StringBuilder();
        while (offset < text.length()) {
            char value = text.charAt(offset++);
            if (value == '"') {
                // Reject unpaired surrogates in the decoded string.
                for (int index = 0; index < result.length(); index++) {
                    if (Character.isSurrogate(result.charAt(index))) {
                        if (Character.isHighSurrogate(result.charAt(index)) && index + 1 < result.length()
                                && Character.isLowSurrogate(result.charAt(index + 1))) {
                            index++;
                            continue;
                        }
                        throw NativePolicy.error("format");
                    }
                }
                return result.toString();
            }
            // Raw control characters must be escaped, so a literal newline inside a string is an
            // error.
            if (value < 0x20) throw NativePolicy.error("format");
            if (value == '\\') {
                if (offset >= text.length()) throw NativePolicy.error("format");
                value = text.charAt(offset++);
                switch (value) {
                    // These escapes stand for themselves, so value already holds the right
                    // character.
                    case '"', '\\', '/' -> {
                    }
                    case 'b' -> value = '\b';
                    case 'f' -> value = '\f';
                    case 'n' -> value = '\n';
                    case 'r' -> value = '\r';
                    case 't' -> value = '\t';
                    case 'u' -> {
                        if (offset + 4 > text.length()
                                || !text.substring(offset, offset + 4).matches("[0-9a-fA-F]{4}")) {
                            throw NativePolicy.error("format");
                        }
                        value = (char) Integer.parseInt(text.substring(offset, offset + 4), 16);
                        offset += 4;
                    }
                    default -> throw NativePolicy.error("format");
                }
            }
            result.append(value);
            if (result.length() > 1_000_000) throw NativePolicy.error("format");
        }
        // Reaching the end of the text without a closing quote is an error.
        throw NativePolicy.error("format");
    }

    /**
     * Keys are sorted by String order and written with JSONObject.quote, and arrays keep their
     * element order. Strings are quoted, other values such as numbers and booleans use toString,
     * and both Java null and JSONObject.NULL become null.
     */
    public static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) keys.add(iterator.next());
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys) {
                // result starts as "{", so a length above 1 means a member is already written and
                // the next one needs a comma.
                if (result.length() > 1) result.append(',');
                result.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) result.append(',');
                result.append(canonical(array.get(index)));
            }
            return result.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return value == null || value == JSONObject.NULL ? "null" : value.toString();
    }
}
