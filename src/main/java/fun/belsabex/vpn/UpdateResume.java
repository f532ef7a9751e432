/*
 * Helpers for resuming an interrupted APK download: a time budget, the byte offset to resume from,
 * a test that the server's Content-Range continues at that offset, and a SHA-256 digest filled
 * with the bytes already on disk. offset and continues take the same expected size, and prefix
 * hashes a given count of leading bytes of the partial file.
 */
package fun.belsabex.vpn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.regex.Pattern;

final class UpdateResume {
    private static final Pattern RANGE = Pattern.compile("bytes (\\d{1,18})-(\\d{1,18})/(\\d{1,18})");

    private UpdateResume() {}

    static long budgetMillis(long expectedBytes) {
        // Ten minutes plus one millisecond per 50 bytes, capped at two hours.
        return Math.min(7_200_000L, Math.max(0, expectedBytes) / 50 + 600_000L);
    }

    static long offset(File temporary, String requestedSha256, String partialSha256,
            long expectedBytes) {
        // Resume only when the partial file was started for the same hash and that hash is 64
        // lowercase hex characters.
        if (requestedSha256 == null || partialSha256 == null
            || !requestedSha256.equals(partialSha256)
            || !partialSha256.matches("[a-f0-9]{64}")
            || !temporary.isFile()) return 0;
        long length = temporary.length();
        // An empty file, or one already at or past the expected size, restarts from 0.
        return length > 0 && length < expectedBytes ? length : 0;
    }

    static boolean continues(String contentRange, long offset, long expectedBytes) {
        if (contentRange == null) return false;
        var match = RANGE.matcher(contentRange.trim());
        if (!match.matches()) return false;
        long start = Long.parseLong(match.group(1));
        long end = Long.parseLong(match.group(2));
        long total = Long.parseLong(match.group(3));
        // Example: offset 1000 with 5000 expected bytes accepts only "bytes 1000-4999/5000".
        return start == offset && end == expectedBytes - 1 && total == expectedBytes;
    }

    static MessageDigest prefix(File temporary, long bytes) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var input = new FileInputStream(temporary)) {
            var buffer = new byte[64 * 1024];
            long remaining = bytes;
            while (remaining > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // A file shorter than the requested count fails with the network key.
                if (read < 0) throw new IOException("update.network");
                digest.update(buffer, 0, read);
                remaining -= read;
            }
        }
        return digest;
    }
}
