/*
 * Picks one variant's APK entry out of an update manifest. When the first requested variant names
 * a valid entry under "variants", it returns a copy of the manifest without "variants", with url,
 * size and sha256 taken from that entry and the variant name added. Any missing or invalid piece
 * returns the original manifest object unchanged.
 */
package fun.belsabex.vpn;

import java.util.Iterator;

import org.json.JSONObject;

final class UpdateVariants {
    private UpdateVariants() {}

    static JSONObject select(JSONObject manifest, String[] variants) {
        if (manifest == null || variants == null || variants.length == 0
            || variants[0] == null || variants[0].isEmpty()) return manifest;
        try {
            // An invalid variant entry leaves the manifest unchanged.
            var items = manifest.opt("variants");
            if (!(items instanceof JSONObject)) return manifest;
            var raw = ((JSONObject) items).opt(variants[0]);
            if (!(raw instanceof JSONObject)) return manifest;
            var local = (JSONObject) raw;
            var url = local.opt("url");
            var sha = local.opt("sha256");
            var size = local.opt("size");
            if (!(url instanceof String) || !(sha instanceof String)
                || !((String) sha).matches("[a-f0-9]{64}")
                || !(size instanceof Integer || size instanceof Long)) return manifest;
            long bytes = ((Number) size).longValue();
            if (bytes < 1 || bytes > 250_000_000L) return manifest;
            // Only validates: a refused URL throws into the catch, and the URL kept is the entry's
            // own, not the canonical form.
            UpdateSources.canonicalApk((String) url);
            var selected = new JSONObject();
            Iterator<String> keys = manifest.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                if (!"variants".equals(key)) selected.put(key, manifest.get(key));
            }
            return selected.put("url", url).put("size", bytes).put("sha256", sha)
                .put("variant", variants[0]);
        } catch (Exception ignored) {
            return manifest;
        }
    }
}
