/*
 * Returns the trimmed "ru" or "en" release notes only when the manifest's version is the installed
 * version, or its part before a '-', and its code property equals the installed code; otherwise
 * returns "". Version "a" matches "a" and "a-b", not "ab".
 */
package fun.belsabex.vpn.core;

import java.util.Properties;

public final class InstalledReleaseNotes {
    private InstalledReleaseNotes() {}

    public static String select(Properties manifest, String installedVersion,
                                int installedCode, boolean russian) {
        if (manifest == null || installedVersion == null) return "";
        String manifestVersion = manifest.getProperty("version", "");
        if (manifestVersion.isEmpty()
                || !(installedVersion.equals(manifestVersion)
                || installedVersion.startsWith(manifestVersion + "-"))
                || !Integer.toString(installedCode).equals(manifest.getProperty("code"))) {
            return "";
        }
        return manifest.getProperty(russian ? "ru" : "en", "").trim();
    }
}
