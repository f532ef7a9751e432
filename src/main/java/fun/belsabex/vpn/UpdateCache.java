/*
 * Resolves files inside an "updates" subdirectory of the cache directory and deletes the partial
 * download and, unless asked to keep it, the APK. A path is rejected as update.storage when
 * "updates" exists but is not a directory, or when a canonical path differs from the path built
 * from the canonical root, as happens when a link points elsewhere.
 */
package fun.belsabex.vpn;

import java.io.File;
import java.io.IOException;

final class UpdateCache {
    private UpdateCache() {}

    static File apk(File cacheDir) throws IOException {
        return owned(cacheDir, "BelsaBex-VPN.apk");
    }

    private static File owned(File cacheDir, String name) throws IOException {
        File root = cacheDir.getCanonicalFile();
        File directory = new File(root, "updates");
        // Compares the canonical "updates" path with one built from the canonical root; they
        // differ when "updates" resolves somewhere else.
        if (!new File(cacheDir, "updates").getCanonicalFile().equals(directory) ||
                directory.exists() && !directory.isDirectory())
            throw new IOException("update.storage");
        File owned = new File(directory, name);
        // owned is built from a canonical directory, so any difference means the file itself
        // resolves elsewhere.
        if (!owned.getCanonicalFile().equals(owned)) throw new IOException("update.storage");
        return owned;
    }

    static boolean cleanup(File cacheDir, boolean keepPackage) {
        try {
            File partial = owned(cacheDir, "download.part");
            File apk = owned(cacheDir, "BelsaBex-VPN.apk");
            boolean ok = removeFile(partial);
            // Both removals are attempted, and &= keeps ok false once either fails.
            if (!keepPackage) ok &= removeFile(apk);
            return ok;
        } catch (IOException | SecurityException ignored) {
            return false;
        }
    }

    private static boolean removeFile(File target) {
        // A missing file counts as removed; an existing directory or a failed delete gives false.
        return !target.exists() || target.isFile() && target.delete();
    }
}
