/*
 * Validates the small JSON replies of an import exchange and turns a session's route catalog into
 * a subscription result. Each reply goes through NativeJson.object with a 4096-byte cap and
 * through NativePolicy.keys with the expected names. Any shape or range mismatch throws a "format"
 * error instead of returning. fromSession builds one config per catalog place, in catalog order,
 * and checks the session both before and after that work.
 */
package fun.belsabex.vpn.platform;

import java.util.Objects;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeImportCache {
    private NativeImportCache() { }

    public static String challenge(byte[] raw) throws Exception {
        JSONObject object = NativeJson.object(raw, 4096);
        NativePolicy.keys(object, "importAction", "expiresAt");
        String value = NativePolicy.string(object.get("importAction"));
        long expires = NativePolicy.integer(object.get("expiresAt"));
        // The action token must be exactly 43 characters drawn from letters, digits, underscore
        // and hyphen. The expiry must lie between 1 and 253,402,300,799 inclusive.
        if (!value.matches("[A-Za-z0-9_-]{43}") || expires < 1 || expires > 253_402_300_799L) {
            throw NativePolicy.error("format");
        }
        return value;
    }

    public static void committed(byte[] raw) throws Exception {
        JSONObject object = NativeJson.object(raw, 4096);
        NativePolicy.keys(object, "imported", "observedAt", "validUntil");
        long observed = NativePolicy.integer(object.get("observedAt"));
        long until = NativePolicy.integer(object.get("validUntil"));
        // The window may span at most 60 units: observedAt 1000 with validUntil 1060 passes, 1061
        // fails, and 1000 fails because validUntil must be strictly later. imported must be the
        // Boolean true, not a string.
        if (!Boolean.TRUE.equals(object.get("imported")) || observed < 1 || until <= observed
                || until - observed > 60 || until > 253_402_300_799L) {
            throw NativePolicy.error("format");
        }
    }

    public static SubscriptionClient.Result fromSession(String url, String name, NativeApi.Session session,
            NativeApi.Clock clock) throws Exception {
        // Objects.equals lets a null name match a null session.device. Any other mismatch, a
        // missing session or clock, or a URL that NativePolicy.supportedURL refuses is rejected.
        if (!NativePolicy.supportedURL(url) || session == null || clock == null
                || !Objects.equals(name, session.device)) {
            throw NativePolicy.error("format");
        }
        session.valid(clock);
        JSONArray configs = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (NativePolicy.Place place : session.catalog.places) {
            NativePolicy.Route route = session.catalog.route(place.id, true);
            // A missing route, one that is not ordinary, or a route id already used by an earlier
            // place aborts the whole import rather than skipping that place.
            if (route == null || !route.ordinary() || !ids.add(route.id)) {
                throw NativePolicy.error("format");
            }
            JSONObject config = route.config();
            // The place name is written as remarks and replaces any remarks the route config
            // already had.
            config.put("remarks", place.name);
            configs.put(config);
        }
        if (configs.length() == 0 || configs.length() > 256) {
            throw NativePolicy.error("format");
        }
        String text = configs.toString();
        // The serialized array must also pass Profiles.parse. Its return value is unused, so the
        // call only acts as a gate.
        Profiles.parse(text);
        // Checked again after building and parsing, so the check covers the time spent in the
        // loop. The returned result carries a callback that repeats the same check later.
        session.valid(clock);
        return new SubscriptionClient.Result(url.trim(), text, null, null, () -> session.valid(clock));
    }
}
