/*
 * Turns location labels into Russian or English from three sources: a remote label map, a built-in
 * table of three labels, and country names keyed by two-letter code. translate strips a leading
 * flag made of two regional-indicator code points and turns it into that code. For English with a
 * known country, the first " · " segment becomes the country name; otherwise the whole label is
 * tried before each segment. install replaces both volatile maps as a whole, and readers see
 * either the old pair or the new one.
 */
package fun.belsabex.vpn.core;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public final class LocationLabels {
    private static volatile Map<String, Map<String, String>> remote =
        Collections.emptyMap();
    private static volatile Map<String, String> countries =
        Collections.emptyMap();
    private static final String[][] LABELS = {
        {"Авто-выбор", "Auto-select"},
        {"Европа", "Europe"},
        {"Мир", "World"}
    };
    public static void install(Map<String, Map<String, String>> labels) {
        install(labels, Collections.emptyMap());
    }
    public static void install(Map<String, Map<String, String>> labels,
                               Map<String, String> countryLabels) {
        remote = labels; countries = countryLabels;
    }
    /**
     * The whitelist flag overrides the source text entirely.
     */
    public static String name(String source, boolean whitelist, boolean russian) {
        if (whitelist) {
            return russian ? "Обход белых списков" : "Whitelist bypass";
        }
        return translate(source, russian);
    }

    /**
     * For English with a known flagCountry, the country name replaces everything before the first
     * " · " of the English text. If translate gives "X · Y" and the country name is "Z", the
     * result is "Z · Y".
     */
    public static String name(String source, boolean whitelist, boolean russian,
                              String flagCountry) {
        if (whitelist || russian || !countries.containsKey(flagCountry)) {
            return name(source, whitelist, russian);
        }
        String english = translate(source, false);
        int separator = english.indexOf(" · ");
        String suffix = separator < 0 ? "" : english.substring(separator);
        return countries.get(flagCountry) + suffix;
    }

    public static String translate(String source, boolean russian) {
        if (source == null) return "";
        String flagCountry = "";
        String value = source.trim();
        if (value.codePointCount(0, value.length()) >= 2) {
            int first = value.codePointAt(0);
            int firstCount = Character.charCount(first);
            int second = value.codePointAt(firstCount);
            // Regional indicators run from 0x1F1E6 to 0x1F1FF and map to 'A'..'Z' by offset, so
            // 0x1F1E9 0x1F1EA gives "DE".
            if (first >= 0x1F1E6 && first <= 0x1F1FF
                    && second >= 0x1F1E6 && second <= 0x1F1FF) {
                flagCountry = "" + (char) (first - 0x1F1E6 + 'A')
                    + (char) (second - 0x1F1E6 + 'A');
                value = value.substring(firstCount + Character.charCount(second)).trim();
            }
        }
        if (!russian && countries.containsKey(flagCountry)) {
            // The -1 limit keeps empty segments, so the separator count is preserved.
            String[] pathParts = value.split(" · ", -1);
            pathParts[0] = countries.get(flagCountry);
            for (int index = 1; index < pathParts.length; index++) {
                pathParts[index] = label(pathParts[index], false);
            }
            return String.join(" · ", pathParts);
        }
        // The whole label is looked up first, so an entry containing " · " is not split.
        String complete = label(value, russian);
        if (!complete.equals(value)) return complete;
        String[] parts = value.split(" · ", -1);
        for (int index = 0; index < parts.length; index++) {
            parts[index] = label(parts[index], russian);
        }
        StringBuilder result = new StringBuilder();
        for (String part : parts) result.append(result.length() == 0
            ? part : " · " + part);
        return result.toString();
    }

    /**
     * Remote keys are matched after NFC and lower-casing. A remote hit returns the source itself
     * for Russian and the "en" entry otherwise. Without a hit, the built-in pairs are compared
     * case-insensitively in either language; an unknown label comes back unchanged.
     */
    private static String label(String source, boolean russian) {
        String key = Normalizer.normalize(source, Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
        Map<String, String> value = remote.get(key);
        if (value == null) {
            for (String[] pair : LABELS) {
                if (pair[0].equalsIgnoreCase(source)
                        || pair[1].equalsIgnoreCase(source)) {
                    return russian ? pair[0] : pair[1];
                }
            }
            return source;
        }
        return russian ? source : value.get("en");
    }

    private LocationLabels() {}
}
