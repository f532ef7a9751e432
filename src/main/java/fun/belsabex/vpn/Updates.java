/*
 * Finds, downloads, verifies and hands over app updates for installation. check() walks the update
 * feeds under one 48-second deadline and turns feed JSON into an Offer only if it is well-formed,
 * fits the device SDK and is newer than build 93, or equal to it when the update test log tag is
 * on. download() then fetches the APK from each source with retries, resuming download.part where
 * possible and hashing as it goes. It checks package, version, signers and native library variant
 * before renaming the file and recording the offer in the "updates" preferences. downloaded(),
 * verifiedDownload() and installIntent() later read that record back, re-verify the file and build
 * the install intent, while cleanupAtProcessStart() prunes the cache.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import fun.belsabex.vpn.core.UpdateOrder;
import fun.belsabex.vpn.platform.LegacyTls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Updates {
    static final String FEED = "https://updates.example/belsabex-vpn/updates/android-testing.json";
    static final String LEGACY_FEED = "https://updates.example/belsabex-vpn/updates/android-legacy-testing.json";
    static final String RELEASES = "https://github.com/example-dev/belsabex-vpn/releases";
    /**
     * SHA-256 of the offer whose bytes download.part currently holds; UpdateResume.offset compares
     * it with the new offer's hash, so a partial file from another offer is not resumed. It is set
     * before each download and cleared when the partial file is discarded; volatile makes the
     * latest write visible to whichever thread runs the next download.
     */
    private static volatile String partialSha = "";

    static String feedForSdk(int sdk) {
        // Primary feed for that SDK level: the first entry of the same ordered list that check()
        // walks.
        return UpdateSources.feeds(sdk)[0];
    }

    /**
     * Receives the bytes written so far and the expected total; download also reports after a
     * failed attempt, using the bytes kept on disk.
     */
    interface Progress { void received(long done, long total); }

    static final class Offer {
        final String version, url, notesRu, notesEn, sha, variant;
        final int code, minSdk; final long size;
        /**
         * Parses with the newer-than-installed check on, as downloaded() does for the recorded
         * offer.
         */
        Offer(JSONObject o) throws Exception { this(o, true); }
        Offer(JSONObject o, boolean checkNewer) throws Exception {
            // The build must lie in 1..2,100,000,000, below Integer.MAX_VALUE, so the later getInt
            // for code cannot overflow.
            if (o.getInt("schema") != 1 || !"android".equals(o.getString("platform")) ||
                    !Arrays.asList("stable", "testing").contains(o.getString("channel")) ||
                    o.getLong("build") < 1 || o.getLong("build") > 2100000000L)
                throw new Exception("update.manifest");
            // The current build is only accepted again when the update test log tag is enabled
            if (checkNewer && !UpdateOrder.newer(93L, o.getLong("build"),
                    o.getString("platform"), o.getString("channel"), "testing") &&
                    !(o.getLong("build") == 93L && Log.isLoggable("BelsaBexUpdateTest", Log.DEBUG)))
                throw new Exception("update.not-newer");
            // The stored URL is the canonical form from UpdateSources.canonicalApk; releasePage
            // and the download sources derive from it.
            version = o.getString("version"); url = UpdateSources.canonicalApk(o.getString("url"));
            sha = o.getString("sha256");code = o.getInt("build");size = o.getLong("size");
            JSONObject notes = o.optJSONObject("notes");
            notesRu = note(notes, "ru");notesEn = note(notes, "en");
            // minSdk defaults to 23 when absent; values outside 21..1000 reject the manifest.
            minSdk = o.optInt("minSdk", 23);
            if (minSdk < 21 || minSdk > 1000) throw new Exception("update.manifest");
            // sha must be 64 lowercase hex digits, the same form as the digests computed in
            // downloadFrom and verifiedDownload; size is capped at 250,000,000 bytes.
            if (!version.matches("[0-9A-Za-z.+-]{1,60}") || !sha.matches("[a-f0-9]{64}") || size < 1 || size > 250_000_000L)
                throw new Exception("update.manifest");
            // An invalid variant is dropped to empty instead of rejecting the offer, and an empty
            // variant skips the library check in verifyVariant.
            String v = o.optString("variant", "");
            variant = v.matches("[A-Za-z0-9_-]{0,16}") ? v : "";
        }
        /**
         * Serialises the offer for the downloadedOffer preference in the form the constructor
         * reads back; channel is always written as testing, whatever the feed said.
         */
        JSONObject json() throws Exception {
            JSONObject o = new JSONObject().put("schema", 1).put("platform", "android").put("channel", "testing")
                    .put("version", version).put("build", code).put("url", url)
                    .put("size", size).put("sha256", sha).put("minSdk", minSdk)
                    .put("notes", new JSONObject().put("ru", notesRu).put("en", notesEn));
            // variant is left out when empty; on reading back, optString supplies the empty
            // default.
            return variant.isEmpty() ? o : o.put("variant", variant);
        }
        private static String note(JSONObject o, String k) throws Exception {
            // A missing notes object or key yields an empty note; more than 16,000 characters
            // rejects the manifest.
            String v = o != null ? o.optString(k, "") : "";
            if (v.length() > 16_000) throw new Exception("update.manifest");
            // Control characters other than CR, LF and tab are rejected
            for (int i = 0; i < v.length(); i++) if (v.charAt(i) < 32 && "\r\n\t".indexOf(v.charAt(i)) < 0)
                throw new Exception("update.manifest");
            return v;
        }
    }

    /**
     * Only an IOException moves on to the next feed; a manifest, timeout or other error ends the
     * check at once, and a null result (nothing newer) is returned without trying later feeds.
     * Example: if the first feed answers 404, update.network is raised and the second feed is
     * tried.
     */
    static Offer check() throws Exception {
        long deadline = SystemClock.elapsedRealtime() + 48_000;
        IOException last = null;
        for (String feed : UpdateSources.feeds(Build.VERSION.SDK_INT)) {
            checkDeadline(deadline);
            try { return checkFrom(feed, deadline); }
            catch (IOException e) { last = e; checkDeadline(deadline); }
        }
        // Rethrows the last network failure, or update.network when the feed list was empty.
        throw last != null ? last : new IOException("update.network");
    }

    private static void checkDeadline(long deadline) throws Exception {
        // Reads the interrupt flag without clearing it, so an interrupted caller stays
        // interrupted.
        if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline)
            throw new Exception("update.timeout");
    }

    private static Offer checkFrom(String endpoint, long deadline) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(endpoint).openConnection();
        LegacyTls.configure(http);
        http.setConnectTimeout(12_000); http.setReadTimeout(12_000);
        // Redirects are not followed; a 3xx answer fails the 200 check below as a network error,
        // so check() moves to the next feed.
        http.setInstanceFollowRedirects(false);
        http.setRequestProperty("User-Agent", "BelsaBexVPN/1.0.43");
        try {
            if (http.getResponseCode() != 200) throw new IOException("update.network");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) != -1) {
                    checkDeadline(deadline);
                    // Caps the body at 65,536 bytes; once that many are buffered, any further read
                    // fails as update.manifest.
                    if (os.size() + n > 65_536) throw new Exception("update.manifest");
                    os.write(buf, 0, n);
                }
            }
            checkDeadline(deadline);
            JSONObject o = new JSONObject(new String(os.toByteArray(), StandardCharsets.UTF_8));
            // UpdateVariants.select picks the entry for the device ABIs. The constructor's newer
            // check is off, because the ternary below applies the version and minSdk rules and
            // returns null (no update) instead of throwing.
            Offer candidate = new Offer(UpdateVariants.select(o, Build.SUPPORTED_ABIS), false);
            // Example: build 93 with the test tag off, or minSdk 30 on an SDK 29 device, gives
            // null.
            return candidate.code < 93 ||
                    (candidate.code == 93 && !Log.isLoggable("BelsaBexUpdateTest", Log.DEBUG)) ||
                    candidate.minSdk > Build.VERSION.SDK_INT ? null : candidate;
        } finally { http.disconnect(); }
    }

    static File download(Context c, Offer offer) throws Exception {
        return download(c, offer, (done, total) -> {});
    }

    /**
     * Bytes go into download.part and may resume from an earlier try. Only after the hash, package
     * and variant checks pass is the file renamed to BelsaBex-VPN.apk and the offer recorded.
     */
    static File download(Context c, Offer offer, Progress progress) throws Exception {
        // Refuses an offer the device cannot install before touching the cache.
        if (offer.minSdk > Build.VERSION.SDK_INT) throw new Exception("update.package");
        File dir = new File(c.getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new Exception("update.storage");
        File part = new File(dir, "download.part"), dst = new File(dir, "BelsaBex-VPN.apk");
        // Nonzero only when download.part can be resumed for this offer's hash and size; at zero
        // the download starts over, so a stale file is deleted.
        long offset = UpdateResume.offset(part, partialSha, offer.sha, offer.size);
        if (offset == 0 && part.exists() && !part.delete()) throw new Exception("update.storage");
        // Recorded before any bytes arrive, so later attempts and downloadFrom's own offset check
        // treat the file as belonging to this offer.
        partialSha = offer.sha;
        // The time budget is derived from the bytes still missing, size minus the resumed offset.
        long deadline = SystemClock.elapsedRealtime() + UpdateResume.budgetMillis(offer.size - offset);
        IOException last = null; boolean downloaded = false;
        try {
            // Up to three attempts per source, with growing pauses between them
            for (String endpoint : UpdateSources.apks(offer.url, Build.VERSION.SDK_INT))
                for (int attempt = 0; attempt < 3 && !downloaded; attempt++) {
                    checkDeadline(deadline);
                    // Attempt 0 starts at once, attempt 1 waits 2 s and attempt 2 waits 5 s; each
                    // pause still stops at the deadline.
                    if (attempt > 0) pause(attempt == 1 ? 2_000 : 5_000, deadline);
                    // Only network errors are retried; integrity, storage, URL and timeout errors
                    // leave both loops and reach the catch below.
                    try { downloadFrom(endpoint, offer, part, progress, deadline); downloaded = true; }
                    catch (IOException e) {
                        last = e;
                        // Reports the bytes kept on disk, so progress falls back to the resume
                        // point instead of the failed attempt's count.
                        progress.received(part.isFile() ? part.length() : 0, offer.size);
                        checkDeadline(deadline);
                    }
                }
            if (!downloaded) throw last != null ? last : new IOException("update.network");
            // Package and variant checks run on download.part, so a rejected file never takes the
            // final name.
            verifyPackage(c, part, offer.code);
            verifyVariant(part, offer.variant);
            if (dst.exists() && !dst.delete()) throw new Exception("update.storage");
            if (!part.renameTo(dst)) throw new Exception("update.storage");
            // commit is synchronous and its false result becomes update.storage, so a normal
            // return means the record was written.
            if (!c.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("downloadedOffer", offer.json().toString()).commit())
                throw new Exception("update.storage");
            return dst;
        } catch (Exception e) {
            // A finished or corrupt partial file cannot be resumed
            if (downloaded || "update.integrity".equals(e.getMessage())) {
                partialSha = "";
                if (part.exists()) part.delete();
            }
            throw e;
        }
    }

    private static void pause(long milliseconds, long deadline) throws Exception {
        // Sleeps in slices of at most 250 ms and recomputes the remainder from the clock, so the
        // deadline and interrupts are noticed within a quarter second; a 2,000 ms pause takes
        // about eight slices.
        long end = SystemClock.elapsedRealtime() + milliseconds;
        while (milliseconds > 0) {
            checkDeadline(deadline);
            try { Thread.sleep(Math.min(250, milliseconds)); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new Exception("update.timeout"); }
            milliseconds = end - SystemClock.elapsedRealtime();
        }
        checkDeadline(deadline);
    }

    private static void downloadFrom(String endpoint, Offer offer, File part, Progress progress, long deadline) throws Exception {
        URI source = new URI(endpoint);
        // Recomputed on each call, because an earlier attempt may have appended to download.part
        // or deleted it.
        long existing = UpdateResume.offset(part, partialSha, offer.sha, offer.size);
        // Hop 0 is the first request and at most five redirects are followed; a redirect from the
        // sixth request ends in update.url.
        for (int hop = 0; hop <= 5; hop++) {
            checkDeadline(deadline);
            // Every resolved target, not only the first, goes through
            // UpdateSources.checkDownloadTarget before it is contacted.
            UpdateSources.checkDownloadTarget(source, endpoint);
            HttpsURLConnection http = (HttpsURLConnection) source.toURL().openConnection();
            LegacyTls.configure(http); http.setConnectTimeout(15_000); http.setReadTimeout(30_000);
            http.setInstanceFollowRedirects(false);
            // Asks only for the missing tail; the same Range is sent again after a redirect, since
            // existing does not change.
            if (existing > 0) http.setRequestProperty("Range", "bytes=" + existing + "-");
            try {
                int code = http.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    // A mirror endpoint must answer directly; its redirect counts as a network
                    // failure and is retried like one.
                    if (UpdateSources.mirror(endpoint)) throw new IOException("update.network");
                    String location = http.getHeaderField("Location");
                    if (location == null) throw new Exception("update.url");
                    // A relative Location resolves against the current URI.
                    source = source.resolve(location);
                    continue;
                }
                // A partial response that does not continue the stored prefix invalidates it
                if (code == 206 && (existing <= 0 || !UpdateResume.continues(
                        http.getHeaderField("Content-Range"), existing, offer.size)) || code == 416 && existing > 0) {
                    // The condition groups as (206 without a valid continuation) or (416 while
                    // resuming). Example: with existing at 1,000 and a Content-Range that
                    // UpdateResume.continues rejects, the file is deleted, so the next attempt's
                    // offset is zero and it starts fresh.
                    if (part.exists() && !part.delete()) throw new Exception("update.storage");
                    throw new IOException("update.network");
                }
                if (code != 200 && code != 206) throw new IOException("update.network");
                // A 200 answer to a Range request carries the whole file, so the part file is
                // truncated and hashing restarts from zero.
                boolean resume = code == 206;
                // When resuming, UpdateResume.prefix supplies a digest already fed with the first
                // existing bytes of the part file, so the final hash covers the whole APK.
                MessageDigest sha = resume ? UpdateResume.prefix(part, existing) : MessageDigest.getInstance("SHA-256");
                long total = resume ? existing : 0;
                // Append mode is used only when resuming; otherwise FileOutputStream truncates.
                try (InputStream in = http.getInputStream(); FileOutputStream out = new FileOutputStream(part, resume)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) != -1) {
                        checkDeadline(deadline);
                        total += n;
                        // More bytes than announced can never match, so this is an integrity
                        // error, not a retryable one.
                        if (total > offer.size) throw new Exception("update.integrity");
                        sha.update(buf, 0, n);
                        out.write(buf, 0, n);
                        progress.received(total, offer.size);
                    }
                }
                // A short body keeps its bytes; the IOException lets the next attempt resume from
                // them.
                if (total < offer.size) throw new IOException("update.network");
                StringBuilder digest = new StringBuilder();
                // Two lowercase hex digits per byte, the form the manifest's sha must have.
                for (byte b : sha.digest()) digest.append(String.format(Locale.ROOT, "%02x", b));
                if (total != offer.size || !digest.toString().equals(offer.sha))
                    throw new Exception("update.integrity");
                return;
            } finally { http.disconnect(); }
        }
        // Reached only when the sixth response was still a redirect.
        throw new Exception("update.url");
    }

    /**
     * Decides at process start whether the cached APK is worth keeping and lets
     * UpdateCache.cleanup prune the rest; any failure returns false instead of throwing.
     */
    static boolean cleanupAtProcessStart(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences("updates", Context.MODE_PRIVATE);
            Offer recorded = null;
            // A missing or invalid record leaves recorded null, which makes required false.
            try { recorded = new Offer(new JSONObject(p.getString("downloadedOffer", "")), false); }
            catch (Exception ignored) {}
            File dst = UpdateCache.apk(c.getCacheDir());
            // Keeps the APK only for a build strictly above 93 that this SDK can install and whose
            // file size matches the record; an APK of the current build is not kept even in test
            // mode.
            boolean required = recorded != null && recorded.code > 93 &&
                    recorded.minSdk <= Build.VERSION.SDK_INT && dst.isFile() &&
                    dst.length() == recorded.size;
            boolean cleaned = UpdateCache.cleanup(c.getCacheDir(), required);
            if (cleaned && !required) p.edit().remove("downloadedOffer").apply();
            return cleaned;
        } catch (Exception e) { return false; }
    }

    /**
     * Parses with the newer check on, so a record for build 93 or older yields null (93 passes
     * only in test mode). An absent preference gives a string JSONObject rejects, also null; only
     * the size is compared here, not the hash.
     */
    static Offer downloaded(Context c) {
        try {
            Offer o = new Offer(new JSONObject(c.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("downloadedOffer", "")));
            File f = new File(c.getCacheDir(), "updates/BelsaBex-VPN.apk");
            return o.minSdk <= Build.VERSION.SDK_INT && f.isFile() && f.length() == o.size ? o : null;
        } catch (Exception e) { return null; }
    }

    static void forgetDownload(Context c) {
        c.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().remove("downloadedOffer").apply();
    }

    /**
     * Requires the recorded offer to match the requested one by build and hash, then re-hashes the
     * whole file and re-runs the package and signer checks, so the file is checked as it is at
     * install time.
     */
    static File verifiedDownload(Context c, Offer offer) throws Exception {
        Offer saved = downloaded(c);
        if (saved == null || saved.code != offer.code || !saved.sha.equals(offer.sha))
            throw new Exception("update.missing");
        File f = new File(c.getCacheDir(), "updates/BelsaBex-VPN.apk");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checks for interruption on every 64 KiB chunk, so a cancelled caller does not
                // wait for the whole file.
                if (Thread.currentThread().isInterrupted()) throw new Exception("update.timeout");
                total += n;
                if (total > offer.size) throw new Exception("update.integrity");
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b));
        if (total != offer.size || !actual.toString().equals(offer.sha))
            throw new Exception("update.integrity");
        verifyPackage(c, f, offer.code);
        return f;
    }

    static String releasePage(Offer offer) {
        if (offer == null) return RELEASES;
        // Example: .../releases/download/v1.0/app.apk becomes .../releases/tag/v1.0; a URL without
        // that segment keeps only its directory part.
        String base = offer.url.substring(0, offer.url.lastIndexOf('/'));
        return base.replace("/releases/download/", "/releases/tag/");
    }

    private static void verifyPackage(Context c, File f, int build) throws Exception {
        PackageManager pm = c.getPackageManager();
        // API 28 and later report signers through signingInfo; older levels use the signatures
        // array.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = pm.getPackageArchiveInfo(f.getAbsolutePath(), flags);
        PackageInfo current = pm.getPackageInfo(c.getPackageName(), flags);
        // Rejects an archive that cannot be parsed, belongs to another package, has a versionCode
        // other than the offer's build, or is older than the installed build; an equal build
        // passes only in update test mode.
        if (update == null || !current.packageName.equals(update.packageName) || update.versionCode != build ||
                build < current.versionCode || build == current.versionCode &&
                !Log.isLoggable("BelsaBexUpdateTest", Log.DEBUG))
            throw new Exception("update.package");
        // The update must be signed by exactly the same certificates as the installed app
        Signature[] currentSigners = Build.VERSION.SDK_INT >= 28 ?
                current.signingInfo.getApkContentsSigners() : current.signatures;
        Signature[] updateSigners = Build.VERSION.SDK_INT >= 28 ?
                update.signingInfo.getApkContentsSigners() : update.signatures;
        // Compared as sets, so order does not matter but the signers must match one for one; a
        // missing signer list on either side, or an empty one for the installed app, is rejected.
        if (currentSigners == null || updateSigners == null || currentSigners.length == 0
                || !new HashSet<>(Arrays.asList(currentSigners))
                .equals(new HashSet<>(Arrays.asList(updateSigners))))
            throw new Exception("update.signature");
    }

    static void verifyVariant(File f, String abi) throws Exception {
        if (abi.isEmpty()) return;
        try (ZipFile package_ = new ZipFile(f)) {
            // The APK must carry libgojni.so for the offered ABI; IO errors while opening the
            // archive are reported as update.package too.
            if (package_.getEntry("lib/" + abi + "/libgojni.so") == null)
                throw new Exception("update.package");
        } catch (IOException e) { throw new Exception("update.package"); }
    }

    /**
     * Builds a view intent for the APK through the FileProvider authority packageName + ".files"
     * and grants the receiving installer read access to that content URI.
     */
    static Intent installIntent(Context c, File apk) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(c, c.getPackageName() + ".files", apk),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private Updates() {}
}
