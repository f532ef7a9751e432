package fun.belsabex.vpn.platform;

import android.util.Base64;

import java.util.Collections;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Profiles {
    public static final int MAX_BYTES = 10_000_000;

    public static final class Profile {
        public final String id;
        public final String name;
        public final String description;
        public final String emoji;
        public final boolean mobile;
        public final boolean nativeAutomatic;
        public final JSONObject config;

        Profile(JSONObject config, int index) throws Exception {
            this.config = config;
            JSONObject meta = config.optJSONObject("meta");
            String label = "";
            for (String field : new String[]{"remarks", "remark", "name", "title"}) {
                label = config.optString(field, "");
                if (!label.isEmpty()) break;
            }
            if (label.isEmpty()) {
                label = meta == null ? "Server " + (index + 1)
                        : meta.optString("name", "Server " + (index + 1));
            }
            label = label.replaceAll("[\\p{Cc}\\p{Cf}&&[^\\u200D]]", "").trim();
            // A leading emoji sequence becomes the profile's emoji; the rest is the name.
            int emojiEnd = emojiEnd(label);
            this.emoji = emojiEnd > 0 ? label.substring(0, emojiEnd) : "🌐";
            if (emojiEnd > 0) label = label.substring(emojiEnd).trim();
            this.name = label.isEmpty() ? "Server " + (index + 1) : label;
            this.description = meta == null ? config.optString("serverDescription", "")
                    : meta.optString("serverDescription", meta.optString("description", ""));
            this.mobile = this.name.toLowerCase(Locale.ROOT)
                    .matches(".*(белых|обход\\s*бс|white.?list|mobile bypass).*");
            this.nativeAutomatic = false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((this.name + "\u0000"
                    + description + "\u0000"
                    + endpointIdentity(config)).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                id.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            }
            this.id = id.toString();
        }

        private Profile(Profile base) {
            this.id = "belsabex-native-auto";
            this.name = "Авто-выбор";
            this.description = "По доступным ресурсам";
            this.emoji = "🌐";
            this.mobile = false;
            this.nativeAutomatic = true;
            this.config = base.config;
        }

        public boolean legacyAutomatic() {
            return !nativeAutomatic && name.toLowerCase(Locale.ROOT)
                    .matches(".*(авто.?выбор|auto.?select).*");
        }
    }

    public static List<Profile> display(List<Profile> profiles, String remotePrimaryURL) {
        if (!NativePolicy.supportedURL(remotePrimaryURL)) return profiles;
        List<Profile> selectable = new ArrayList<>();
        for (Profile profile : profiles) {
            if (!profile.mobile && !profile.legacyAutomatic()) selectable.add(profile);
        }
        if (!selectable.isEmpty()) selectable.add(0, new Profile(selectable.get(0)));
        return Collections.unmodifiableList(selectable);
    }

    public static String bootstrap(List<Profile> profiles) throws Exception {
        String identity = null;
        for (Profile profile : profiles) {
            if (!profile.mobile || CdnTransportPolicy.retired(profile.config)) continue;
            if (identity != null) throw NativePolicy.error("format");
            identity = NativeJson.canonical(profile.config);
        }
        return identity;
    }

    private static String endpointIdentity(JSONObject config) throws Exception {
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (!supported(outbound)) continue;
            JSONObject settings = outbound.optJSONObject("settings");
            JSONObject stream = outbound.getJSONObject("streamSettings");
            JSONArray vnext = settings == null ? null : settings.optJSONArray("vnext");
            JSONObject endpoint = vnext != null && vnext.length() > 0
                    ? vnext.optJSONObject(0) : settings;
            JSONObject reality = stream.optJSONObject("realitySettings");
            JSONObject xhttp = stream.optJSONObject("xhttpSettings");
            return (endpoint == null ? "" : endpoint.optString("address") + ":"
                    + endpoint.optInt("port")) + "|"
                    + (reality == null ? "" : reality.optString("serverName")) + "|"
                    + (xhttp == null ? "" : xhttp.optString("path"));
        }
        return "";
    }

    // Returns the length of a leading emoji sequence (keycap, flag pair, or an
    // emoji with modifiers and ZWJ joins), or 0 when the text does not start with one.
    private static int emojiEnd(String text) {
        if (text.isEmpty()) return 0;
        int codePoint = text.codePointAt(0);
        if (codePoint == '#' || codePoint == '*' || codePoint >= '0' && codePoint <= '9') {
            int index = Character.charCount(codePoint);
            if (index < text.length() && text.codePointAt(index) == 0xFE0F) index++;
            if (index < text.length() && text.codePointAt(index) == 0x20E3) return index + 1;
            return 0;
        }
        if (!isOldEmojiScalar(codePoint)) return 0;
        int index = Character.charCount(codePoint);
        if (codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF && index < text.length()) {
            int second = text.codePointAt(index);
            if (second >= 0x1F1E6 && second <= 0x1F1FF) {
                return index + Character.charCount(second);
            }
        }
        while (index < text.length()) {
            int scalar = text.codePointAt(index);
            if (scalar == 0xFE0F || scalar >= 0x1F3FB && scalar <= 0x1F3FF) {
                index += Character.charCount(scalar);
            } else if (scalar == 0x200D) {
                int next = index + 1;
                if (next >= text.length()) break;
                index = next + Character.charCount(text.codePointAt(next));
            } else {
                break;
            }
        }
        return index;
    }

    private static boolean isOldEmojiScalar(int scalar) {
        return scalar >= 0x1F000 && scalar <= 0x1F9FF
                || scalar >= 0x2600 && scalar <= 0x27FF
                || scalar == 0xA9 || scalar == 0xAE || scalar == 0x203C
                || scalar == 0x2049 || scalar == 0x2122 || scalar == 0x2139
                || scalar >= 0x2194 && scalar <= 0x2199
                || scalar >= 0x21A9 && scalar <= 0x21AA
                || scalar >= 0x231A && scalar <= 0x231B
                || scalar == 0x2328 || scalar == 0x23CF
                || scalar >= 0x23E9 && scalar <= 0x23F3
                || scalar >= 0x23F8 && scalar <= 0x23FA
                || scalar == 0x24C2
                || scalar >= 0x25AA && scalar <= 0x25AB
                || scalar == 0x25B6 || scalar == 0x25C0
                || scalar >= 0x25FB && scalar <= 0x25FE
                || scalar >= 0x2934 && scalar <= 0x2935
                || scalar >= 0x2B05 && scalar <= 0x2B07
                || scalar == 0x2B1B || scalar == 0x2B1C
                || scalar == 0x2B50 || scalar == 0x2B55
                || scalar == 0x3030 || scalar == 0x303D
                || scalar == 0x3297 || scalar == 0x3299;
    }

    public static boolean supported(JSONObject outbound) {
        if (outbound == null || !"vless".equals(outbound.optString("protocol"))) return false;
        JSONObject stream = outbound.optJSONObject("streamSettings");
        if (stream == null) return false;
        return CdnTransportPolicy.accepts(outbound) || (
        "reality".equals(stream.optString("security"))
                && Arrays.asList("xhttp", "splithttp").contains(stream.optString("network")));
    }

    public static List<Profile> parse(String body) throws Exception {
        if (body.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new Exception("subscription.size");
        }
        List<JSONObject> configs = new ArrayList<>();
        parseInto(body, configs, 0);
        if (configs.isEmpty()) throw new Exception("subscription.format");
        List<Profile> result = new ArrayList<>();
        for (JSONObject config : configs) result.add(new Profile(config, result.size()));
        return Collections.unmodifiableList(result);
    }

    private static void parseInto(String text, List<JSONObject> output, int depth) throws Exception {
        if (depth > 3 || output.size() > 256) throw new Exception("subscription.size");
        String body = text.trim();
        if (body.startsWith("\uFEFF")) body = body.substring(1);
        if (body.startsWith("{") || body.startsWith("[")) {
            checkDepth(body);
            Object parsed;
            try {
                parsed = NativeJson.parse(body.getBytes(StandardCharsets.UTF_8), MAX_BYTES);
            } catch (Exception ignored) {
                throw new Exception("subscription.format");
            }
            JSONArray array;
            if (parsed instanceof JSONArray) {
                array = (JSONArray) parsed;
            } else if (!(parsed instanceof JSONObject)) {
                throw new Exception("subscription.format");
            } else {
                JSONObject object = (JSONObject) parsed;
                array = object.optJSONArray("servers");
                if (array == null) array = object.optJSONArray("configs");
                if (array == null) array = new JSONArray().put(object);
            }
            if (array.length() > 256) throw new Exception("subscription.size");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                Object raw = item.opt("config");
                if (raw instanceof String || raw instanceof JSONObject) {
                    parseInto(raw.toString(), output, depth + 1);
                } else {
                    JSONObject config = CdnTransportPolicy.subscriptionConfig(item);
                    JSONArray outbounds = config.optJSONArray("outbounds");
                    if (outbounds == null) continue;
                    for (int j = 0; j < outbounds.length(); j++) {
                        if (supported(outbounds.optJSONObject(j))) {
                            output.add(config);
                            break;
                        }
                    }
                    if (output.size() > 256) throw new Exception("subscription.size");
                }
            }
            return;
        }
        try {
            if (!body.matches("[A-Za-z0-9+/=\\r\\n\\t ]+")) throw new Exception("subscription.format");
            parseInto(new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8),
                    output, depth + 1);
        } catch (Exception error) {
            // The decoded content's own size or depth refusal keeps its reason.
            if ("subscription.size".equals(error.getMessage())
                    || "subscription.depth".equals(error.getMessage())) throw error;
            throw new Exception("subscription.format");
        }
    }

    private static void checkDepth(String body) throws Exception {
        int depth = 0;
        boolean string = false;
        boolean escaped = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (string) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') string = false;
                continue;
            }
            if (c == '"') string = true;
            else if (c == '{' || c == '[') {
                depth++;
                // Bound nesting before the JSON is parsed.
                if (depth > 32) throw new Exception("subscription.depth");
            } else if (c == '}' || c == ']') {
                if (--depth < 0) throw new Exception("subscription.format");
            } else if (c == '#' || c == '/' || c == '\'') {
                throw new Exception("subscription.format");
            }
        }
        if (depth != 0 || string) throw new Exception("subscription.format");
    }

    private Profiles() {}
}
