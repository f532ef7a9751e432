/*
 * Keeps at most one prepared support report on disk, so a retried upload within fifteen minutes
 * sends the same bytes and request id. prepare expires old files, builds a fresh report, and
 * returns the stored one only if it still matches. Otherwise it saves the fresh report through a
 * staging file and a rename. received drops the stored copy once an uploaded body equals it.
 */
package fun.belsabex.vpn.platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/** Durably keeps one manual diagnostic report so that a retry sends the exact same bytes. */
public final class SupportPending {
    private static final long TTL = 900_000L;
    /**
     * Static, so all instances share one lock, even when they point at different directories.
     */
    private static final Object LOCK = new Object();
    private final File file;
    public SupportPending(File directory) { file = new File(directory, "support-pending.json"); }
    private byte[] read() throws IOException {
        // Returns null for a missing, empty or oversized file; the loop below also throws if the
        // file grows past the cap while it is being read.
        if (!file.isFile() || file.length() < 1L || file.length() > SupportReport.MAX_BODY) return null;
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = input.read(chunk)) != -1) {
                if (output.size() + read > SupportReport.MAX_BODY) throw new IOException("support.size");
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        }
    }
    public void expire(long now) {
        synchronized (LOCK) {
            // A modification time in the future counts as expired, just like one at least fifteen
            // minutes old.
            if (file.exists() && (now < file.lastModified() || now - file.lastModified() >= TTL
                    || file.length() > SupportReport.MAX_BODY)) file.delete();
            new File(file.getPath() + ".new").delete();
        }
    }
    public byte[] prepare(String log, String version, long now) throws Exception {
        synchronized (LOCK) {
            expire(now);
            byte[] created = SupportReport.create(log, version, UUID.randomUUID().toString());
            byte[] pending = read();
            if (pending != null) try {
                JSONObject stored = new JSONObject(new String(pending, StandardCharsets.UTF_8));
                JSONObject current = new JSONObject(new String(created, StandardCharsets.UTF_8));
                // Reuse needs exactly the six fields create writes, the same scrubbed log and
                // version, and a rebuild from the stored request id that reproduces the stored
                // bytes; any parse or format failure falls through to saving the fresh report.
                if (stored.length() == 6 && stored.getString("log").equals(current.getString("log"))
                        && stored.getString("version").equals(version) && Arrays.equals(
                        pending, SupportReport.create(
                                stored.getString("log"), version, stored.getString("request_id")))) return pending;
            } catch (Exception ignored) { }
            File staging = new File(file.getPath() + ".new");
            try {
                try (FileOutputStream out = new FileOutputStream(staging)) {
                    out.write(created); out.getFD().sync(); }
                if (!staging.renameTo(file)) throw new IOException("support.storage");
                // The fifteen-minute lifetime is counted from this write.
                file.setLastModified(now);
            } finally { staging.delete(); }
            return created;
        }
    }
    public void received(byte[] body) {
        synchronized (LOCK) {
            // Only a byte-identical acknowledgement deletes the file, so a different report
            // prepared since then is kept.
            try { byte[] pending = read(); if (Arrays.equals(body, pending)) file.delete(); }
            catch (IOException ignored) { }
        }
    }
}
