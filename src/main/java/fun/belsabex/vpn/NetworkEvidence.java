/*
 * Builds one diagnostic log line of key=value pairs joined by "; ". It covers the device SDK and
 * model, the kind and capabilities of the given tunnel network and of the default network, and the
 * number of VPN networks. It also reports the DNS server count and the VPN, data-saver, background
 * and battery settings. Platform queries that fail, or that do not exist on the running release,
 * are reported as unknown instead of aborting the snapshot.
 */
package fun.belsabex.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;

final class NetworkEvidence {
    private interface Read {
        String get();
    }

    /**
     * Wraps a single query so that a RuntimeException turns into "unknown" for that key alone.
     */
    private static String read(Read value) {
        try {
            return value.get();
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    /**
     * VPN is checked first, so a network that is both VPN and Wi-Fi reports vpn. none means no
     * capabilities were available.
     */
    private static String kind(NetworkCapabilities capabilities) {
        if (capabilities == null) return "none";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }

    private static String device(String value) {
        if (value == null) return "unknown";
        // Characters other than letters, digits, dot, underscore, space and hyphen become
        // underscores, and the result is cut to 64 characters, so "Pixel/7+" becomes "Pixel_7_".
        String safe = value.replaceAll("[^A-Za-z0-9._ -]", "_");
        return safe.substring(0, Math.min(64, safe.length()));
    }

    /**
     * tunnel is reported under the captured keys and may be null. A null uidBlocked is logged as
     * unknown.
     */
    static String snapshot(TunnelService service, ConnectivityManager connectivity, Network tunnel, Boolean uidBlocked) {
        StringBuilder snapshot = new StringBuilder("network.snapshot")
                .append("; sdk=").append(Build.VERSION.SDK_INT)
                .append("; manufacturer=").append(device(Build.MANUFACTURER))
                .append("; model=").append(device(Build.MODEL));
        // If a later call in this block throws, the keys already appended stay and
        // capabilities=unknown is added after them.
        try {
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities bound = tunnel == null ? null : connectivity.getNetworkCapabilities(tunnel);
            // captured describes the tunnel argument and default describes the active network.
            // metered is the negation of NOT_METERED, or unknown when the tunnel has no
            // capabilities.
            snapshot.append("; captured=").append(kind(bound))
                    .append("; default=").append(kind(active == null ? null : connectivity.getNetworkCapabilities(active)))
                    .append("; captured-is-default=").append(tunnel != null && tunnel.equals(active))
                    .append("; captured-present=").append(bound != null)
                    .append("; internet=").append(bound != null && bound.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    .append("; validated=").append(bound != null && bound.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    .append("; captive=").append(bound != null && bound.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
                    .append("; metered=").append(bound == null ? "unknown" : !bound.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                    .append("; uid-blocked=").append(uidBlocked == null ? "unknown" : uidBlocked);
            // Counts every network with a VPN transport, including the tunnel itself if it has
            // one.
            int vpnNetworks = 0;
            for (Network itemNetwork : connectivity.getAllNetworks()) {
                NetworkCapabilities item = connectivity.getNetworkCapabilities(itemNetwork);
                if (item != null && item.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpnNetworks++;
            }
            snapshot.append("; vpn-networks=").append(vpnNetworks);
            LinkProperties properties = tunnel == null ? null : connectivity.getLinkProperties(tunnel);
            // -1 marks missing link properties, as distinct from a real count of 0.
            snapshot.append("; dns-server-count=").append(properties == null ? -1 : properties.getDnsServers().size());
        } catch (RuntimeException ignored) {
            snapshot.append("; capabilities=unknown");
        }
        // Each setting is gated on the release that introduced its API and read through read.
        // battery-exempt has no version gate, only the read wrapper.
        snapshot.append("; always-on=").append(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "unknown"
                : read(() -> String.valueOf(service.isAlwaysOn())))
                .append("; lockdown=").append(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "unknown"
                        : read(() -> String.valueOf(service.isLockdownEnabled())))
                .append("; data-saver=").append(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? "unknown" : read(() ->
                        switch (connectivity.getRestrictBackgroundStatus()) {
                            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "disabled";
                            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "whitelisted";
                            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "enabled";
                            default -> "unknown";
                        }))
                .append("; background-restricted=").append(Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? "unknown"
                        : read(() -> String.valueOf(((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                        .isBackgroundRestricted())))
                .append("; battery-exempt=").append(read(() -> String.valueOf(((PowerManager) service.getSystemService(Context.POWER_SERVICE))
                        .isIgnoringBatteryOptimizations(service.getPackageName()))));
        return snapshot.toString();
    }
}
