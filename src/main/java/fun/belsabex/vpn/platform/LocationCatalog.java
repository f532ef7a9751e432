/*
 * Parses and checks a JSON location catalog, then answers which city entry and English country
 * name belong to a profile. The constructor walks countries keyed by flag emoji and their cities
 * keyed by Russian name. It builds one Entry per city, an English country name per code, and a map
 * from each normalized label to its city names. Any schema breach throws the same format
 * exception, so a catalog is either accepted whole or rejected. Lookups compare names through
 * normalize(), the same form used while building.
 */
package fun.belsabex.vpn.platform;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict local location catalog: at most 256 entries, ambiguous labels dropped. */
public final class LocationCatalog {
    public static final String URL = "https://download.vpnapp.example/location-catalog-v2.json";
    public static final int MAX_BYTES = 64 * 1024;
    public final String revision;
    public final List<Entry> entries;
    /**
     * Maps a normalized label to the ru/en name map of its city; labels shared by cities with
     * different names are removed.
     */
    public final Map<String, Map<String, String>> labels;
    /**
     * Maps a two-letter country code to its English country name.
     */
    public final Map<String, String> countries;

    /** One catalog city; every field is present and validated or the catalog fails. */
    public static final class Entry {
        public final String countryCode;
        public final String englishCountry;
        /** Optional extra names of the city. */
        public final List<String> aliases;
        /** City labels by language: "ru" is the catalog key, "en" the English name. */
        public final Map<String, String> city;
        public final double latitude;
        public final double longitude;
        /** One of "city", "region" or "country". */
        public final String precision;

        Entry(String countryCode, String englishCountry, String russianCity,
                JSONObject source) throws Exception {
            // Exactly "en" and "point" are allowed, plus "aliases" when present; any other key
            // fails.
            keys(source, source.has("aliases")
                    ? new String[] { "en", "aliases", "point" }
                    : new String[] { "en", "point" });
            this.countryCode = countryCode;
            this.englishCountry = englishCountry;
            this.aliases = source.has("aliases")
                    ? strings(source.getJSONArray("aliases"))
                    : Collections.emptyList();
            Map<String, String> city = new HashMap<>();
            // The Russian name is the city's key in the catalog and is checked here with the same
            // text rules.
            city.put("ru", text(russianCity));
            city.put("en", text(source.get("en")));
            this.city = Collections.unmodifiableMap(city);
            JSONObject point = source.getJSONObject("point");
            keys(point, "latitude", "longitude", "precision");
            this.latitude = number(point.get("latitude"));
            this.longitude = number(point.get("longitude"));
            this.precision = text(point.get("precision"));
            // Coordinates must be in range and the precision a known value.
            require(latitude >= -90 && latitude <= 90 && longitude >= -180
                    && longitude <= 180 && Arrays.asList("city", "region", "country")
                    .contains(precision));
        }

        /**
         * The Russian country name is not stored in the catalog, so the caller supplies it; detail
         * works the same way for the city.
         */
        public String name(boolean russian, String russianCountry) {
            return russian ? russianCountry : englishCountry;
        }
        public String detail(boolean russian, String russianCity) {
            return russian ? russianCity : city.get("en");
        }
    }

    public LocationCatalog(byte[] raw) throws Exception {
        // The size is checked before parsing, and NativeJson.parse gets the same limit.
        require(raw.length <= MAX_BYTES);
        Object parsed = NativeJson.parse(raw, MAX_BYTES);
        require(parsed instanceof JSONObject);
        JSONObject root = (JSONObject) parsed;
        keys(root, "format", "schemaVersion", "revision", "countries");
        // schemaVersion is compared as a double, so 2 and 2.0 both pass.
        require("belsabex-location-catalog".equals(root.get("format"))
                && number(root.get("schemaVersion")) == 2);
        revision = text(root.get("revision"));
        require(revision.matches("[A-Za-z0-9._-]{1,64}"));
        JSONObject countryMap = root.getJSONObject("countries");
        // Allows 1 to 256 countries; each needs at least one city, and at most 256 entries are
        // allowed in total.
        require(countryMap.length() > 0 && countryMap.length() <= 256);
        List<Entry> parsedEntries = new ArrayList<>();
        Set<String> ambiguous = new HashSet<>();
        Map<String, Map<String, String>> labels = new HashMap<>();
        Map<String, String> countries = new HashMap<>();
        Iterator<String> countriesIterator = countryMap.keys();
        while (countriesIterator.hasNext()) {
            String emoji = countriesIterator.next();
            String code = countryCode(emoji);
            require(!code.isEmpty());
            JSONObject countrySource = countryMap.getJSONObject(emoji);
            keys(countrySource, "en", "cities");
            String englishCountry = text(countrySource.get("en"));
            // A second key with the same code overwrites the country name, while entries from both
            // keys stay.
            countries.put(code, englishCountry);
            JSONObject cityMap = countrySource.getJSONObject("cities");
            require(cityMap.length() > 0);
            Set<String> cityKeys = new HashSet<>();
            Iterator<String> cities = cityMap.keys();
            while (cities.hasNext()) {
                String city = cities.next();
                // Within one country, city keys that differ only in case or Unicode composition
                // are duplicates and fail.
                require(cityKeys.add(normalize(city)));
                Entry entry = new Entry(code, englishCountry, city, cityMap.getJSONObject(city));
                parsedEntries.add(entry);
                require(parsedEntries.size() <= 256);
                // The city's ru and en names are labels too.
                for (String alias : entry.city.values()) {
                    add(labels, ambiguous, alias, entry.city);
                }
                for (String alias : entry.aliases) add(labels, ambiguous, alias, entry.city);
            }
        }
        // Runs after the whole walk, so a label that clashed once is dropped even if later
        // mappings agree.
        for (String alias : ambiguous) labels.remove(alias);
        this.entries = Collections.unmodifiableList(parsedEntries);
        this.labels = Collections.unmodifiableMap(labels);
        this.countries = Collections.unmodifiableMap(countries);
    }

    public Entry entry(Profiles.Profile profile) {
        // Mobile and automatic profiles carry no location.
        if (profile.mobile || profile.nativeAutomatic || profile.legacyAutomatic()) return null;
        String code = countryCode(profile.emoji);
        // An empty description cannot match.
        if (code.isEmpty() || profile.description.isEmpty()) return null;
        String visible = normalize(profile.description);
        Entry found = null;
        for (Entry entry : entries) {
            if (!code.equals(entry.countryCode)) continue;
            boolean match = false;
            List<String> allowed = new ArrayList<>(entry.aliases);
            allowed.addAll(entry.city.values());
            for (String alias : allowed) match |= normalize(alias).equals(visible);
            if (match) {
                // A second matching entry in the same country makes the match ambiguous, so
                // nothing is returned.
                if (found != null) return null;
                found = entry;
            }
        }
        return found;
    }

    public String countryName(Profiles.Profile profile, boolean russian) {
        // Russian display keeps the profile's own name; otherwise it uses the catalog's English
        // country, or the profile name when the code is unknown.
        if (russian) return profile.name;
        return countries.getOrDefault(countryCode(profile.emoji), profile.name);
    }

    public static String countryCode(String emoji) {
        int[] points = codePoints(emoji);
        if (points.length != 2) return "";
        for (int point : points) {
            // Both code points must be regional indicators U+1F1E6 to U+1F1FF, and their offsets
            // map to A–Z, so U+1F1E9 U+1F1EA gives "DE".
            if (point < 0x1F1E6 || point > 0x1F1FF) return "";
        }
        return "" + (char) (points[0] - 0x1F1E6 + 'A') + (char) (points[1] - 0x1F1E6 + 'A');
    }
    static int[] codePoints(String value) {
        // Sized by code points, so a surrogate pair takes one slot.
        int[] result = new int[value.codePointCount(0, value.length())];
        for (int index = 0, offset = 0; index < value.length();) {
            int point = value.codePointAt(index);
            result[offset++] = point;
            index += Character.charCount(point);
        }
        return result;
    }
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
    }
    static void add(Map<String, Map<String, String>> labels,
            Set<String> ambiguous, String label, Map<String, String> city) {
        String key = normalize(label);
        Map<String, String> previous = labels.put(key, city);
        // Maps are compared by content: two cities with identical ru and en names share a label
        // without ambiguity, while any differing city marks it.
        if (previous != null && !previous.equals(city)) ambiguous.add(key);
    }

    static List<String> strings(JSONArray values) throws Exception {
        // Allows at most 16 aliases, each validated by text().
        require(values.length() <= 16);
        List<String> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) result.add(text(values.get(index)));
        return Collections.unmodifiableList(result);
    }
    static String text(Object value) throws Exception {
        require(value instanceof String);
        String result = (String) value;
        // A value must be non-empty, at most 256 UTF-8 bytes and 80 code points, and have no
        // leading or trailing characters up to U+0020 that trim() would remove.
        require(!result.isEmpty() && result.getBytes(StandardCharsets.UTF_8).length <= 256
                && result.codePointCount(0, result.length()) <= 80 && result.equals(result.trim()));
        for (int point : codePoints(result)) {
            // Control and format characters, such as zero-width joiners, are refused.
            require(Character.getType(point) != Character.CONTROL
                    && Character.getType(point) != Character.FORMAT);
        }
        return result;
    }
    static double number(Object value) throws Exception {
        require(value instanceof Number);
        double result = ((Number) value).doubleValue();
        // NaN and infinities are refused.
        require(Double.isFinite(result));
        return result;
    }
    static void keys(JSONObject value, String... expected) throws Exception {
        Set<String> keys = new HashSet<>();
        Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        // The key set must equal the expected names exactly; missing and extra keys both fail.
        require(keys.equals(new HashSet<>(Arrays.asList(expected))));
    }
    static void require(boolean condition) throws Exception {
        // Every validation failure uses this single message.
        if (!condition) throw new Exception("location-catalog.format");
    }
}
