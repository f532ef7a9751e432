/*
 * Keeps one location catalog in memory for naming profiles, loaded from a cached copy in shared
 * preferences and replaced by refresh, which downloads a new copy, stores it and installs it. name
 * and entry fall back to the profile's own name or null until a catalog is installed.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import fun.belsabex.vpn.core.LocationLabels;
import fun.belsabex.vpn.platform.LocationCatalog;
import fun.belsabex.vpn.platform.Profiles;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class RemoteLocationCatalog {
    private static final String PREF = "location-catalog", KEY = "v2";
    /**
     * Volatile because refresh may install from another thread; readers copy it to a local so the
     * null check and the use see the same catalog.
     */
    private static volatile LocationCatalog current;
    /**
     * Lets only one refresh run at a time; overlapping calls return at once.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean();

    static void load(Context context) {
        try {
            var raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "");
            // An empty string means nothing is cached; a cached copy that fails to parse is
            // ignored, leaving no catalog.
            if (!raw.isEmpty()) install(new LocationCatalog(raw.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) { }
    }

    private static void install(LocationCatalog catalog) {
        current = catalog;
        LocationLabels.install(catalog.labels, catalog.countries);
    }

    static String name(Profiles.Profile profile, boolean russian) {
        var catalog = current;
        return catalog == null ? profile.name : catalog.countryName(profile, russian);
    }

    static LocationCatalog.Entry entry(Profiles.Profile profile) {
        var catalog = current;
        return catalog == null ? null : catalog.entry(profile);
    }

    static void refresh(Context context, Network network) {
        if (!refreshing.compareAndSet(false, true)) return;
        HttpsURLConnection connection = null;
        try {
            var endpoint = new URL("https://download.catalog.example/location-catalog-v2.json");
            connection = (HttpsURLConnection) (network == null
                    ? endpoint.openConnection() : network.openConnection(endpoint));
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(3_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // Overall budget of 6 seconds from here on, since the per-read timeout alone lets a
            // slow server keep sending.
            var deadline = SystemClock.elapsedRealtime() + 6_000;
            if (connection.getResponseCode() != 200
                    || connection.getContentLength() > 64 * 1024) return;
            var buffer = new ByteArrayOutputStream();
            try (var input = connection.getInputStream()) {
                var chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()
                            || SystemClock.elapsedRealtime() > deadline
                            || buffer.size() + read > 64 * 1024) return;
                    buffer.write(chunk, 0, read);
                }
            }
            var fetched = buffer.toByteArray();
            // Parsed before storing, so content the parser rejects never replaces the cached copy.
            var catalog = new LocationCatalog(fetched);
            if (Thread.currentThread().isInterrupted()) return;
            // commit writes synchronously and the catalog is installed only if the write
            // succeeded, keeping memory and storage in step.
            if (context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putString(KEY, new String(fetched, StandardCharsets.UTF_8)).commit()) {
                install(catalog);
            }
        } catch (Exception ignored) {
            // The cached catalog stays in use when the refresh fails.
        } finally {
            if (connection != null) connection.disconnect();
            refreshing.set(false);
        }
    }

    private RemoteLocationCatalog() { }
}
