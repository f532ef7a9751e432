/*
 * Holds the update feed URLs and the rules for APK URLs. canonicalApk reduces a GitHub-release or
 * mirror URL to one GitHub form, apks turns that into the ordered sources for the device's SDK,
 * and checkDownloadTarget vets the URL a download actually ended at. feeds likewise returns only
 * the legacy feed below SDK 23, and the mirror feed then the main feed from 23 on.
 */
package fun.belsabex.vpn;

import java.net.URI;

// APKs are accepted only from the project's GitHub release path or its mirror.
final class UpdateSources {
        static final String FEED = "https://pages.lumaro.example/lumaro-vpn/updates/android-testing.json";
        private static final String GITHUB = "https://github.com/lumaro-dev/lumaro-vpn/releases/download/";
        static final String LEGACY_FEED =
                "https://pages.lumaro.example/lumaro-vpn/updates/android-legacy-testing.json";
        private static final String MIRROR = "https://download.lumaro.example/releases/";
        static final String MIRROR_FEED = "https://download.lumaro.example/updates/android-testing.json";
        private static final String RELEASE_ASSET =
                "[A-Za-z0-9.+-]+/Lumaro-VPN-Android-[A-Za-z0-9.+-]+\\.apk";

        static String[] feeds(int sdk) {
                // Example: SDK 22 gets only the legacy feed; SDK 23 tries the mirror feed first.
                return sdk < 23 ? new String[]{LEGACY_FEED}
                        : new String[]{MIRROR_FEED, FEED};
        }

        static String canonicalApk(String value) throws Exception {
                // Accepts a GitHub release or mirror URL and returns its GitHub form.
                // Queries, credentials, ports, fragments, traversal and other hosts are rejected.
                var parsed = new URI(value);
                if (!"https".equals(parsed.getScheme()) || parsed.getRawUserInfo() != null
                        || parsed.getPort() != -1 || parsed.getRawQuery() != null
                        || parsed.getRawFragment() != null) throw new Exception("update.url");
                // Matching is on the raw string, and the asset is what follows the prefix.
                var asset = value.startsWith(GITHUB) ? value.substring(GITHUB.length())
                        : value.startsWith(MIRROR) ? value.substring(MIRROR.length()) : null;
                // The asset needs exactly one slash, such as a tag then the APK name. Because dots
                // are allowed in the tag, "./" and "../" tags are refused here.
                if (asset == null || !asset.matches(RELEASE_ASSET)
                        || asset.startsWith("./") || asset.startsWith("../"))
                        throw new Exception("update.url");
                // Mirror input is rewritten to the GitHub form so that apks can build both URLs
                // from it.
                return GITHUB + asset;
        }

        static String[] apks(String url, int sdk) throws Exception {
                var canonical = canonicalApk(url);
                // Below Android 6 only the GitHub URL is used; newer devices try
                // the mirror first and fall back to GitHub.
                return sdk < 23 ? new String[]{canonical}
                        : new String[]{MIRROR + canonical.substring(GITHUB.length()), canonical};
        }

        static boolean mirror(String source) {
                // A plain prefix test on the string.
                return source.startsWith(MIRROR);
        }

        static void checkDownloadTarget(URI actual, String requested) throws Exception {
                var host = actual.getHost();
                if (!"https".equals(actual.getScheme()) || actual.getRawUserInfo() != null
                        || actual.getPort() != -1 || actual.getRawFragment() != null)
                        throw new Exception("update.url");
                // A mirror download must end at exactly the requested URL. A GitHub download may
                // also end at any path on release-assets.githubusercontent.com.
                if (mirror(requested)) {
                        if (!actual.toString().equals(requested)) throw new Exception("update.url");
                } else if (!actual.toString().equals(requested)
                        && !"release-assets.githubusercontent.com".equals(host))
                        throw new Exception("update.url");
        }

        private UpdateSources() {}
}
