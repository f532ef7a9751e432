/*
 * Keeps a capped, redacted diagnostic log on disk and rotates earlier logs when it starts. The
 * constructor reads current.log, previous-1.log and previous-2.log, redacts them, exposes them as
 * previous, and writes them back as previous-1..3.log before it writes a fresh current.log. Each
 * appended line is redacted unless it came from a clean Event, then stamped and passed to a
 * DiagnosticContext. It is kept in a deque trimmed to 4096 file lines and LIMIT bytes, and is also
 * written straight to current.log through an open tail stream. When both locks are held, fileLock
 * is taken before the object monitor: fileLock serialises file work, and the monitor guards
 * in-memory state.
 */
package fun.belsabex.vpn.core;

import java.util.Collections;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DiagnosticHistory {
    /**
     * Each pattern is applied in order with the replacement at the same index. The first four
     * replace scheme URLs, UUID-shaped ids, key=value credentials and 32+ character tokens with
     * "[redacted]"; the rest swap specific words for neutral labels. Longer words come first: if
     * \bvk\b ran before vk-modern, "vk-modern" would become "setup-modern".
     */
    private static final Pattern[] RULES = {
        Pattern.compile("(?i)(?:https?|vless|vmess|trojan|ss)://[^\\s]+"),
        Pattern.compile("\\b[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}\\b"),
        Pattern.compile("(?i)\\b(?:authorization|token|password|secret|subscriptionurl|installationid|hwid)\\s*[=:]\\s*[^\\s;]+"),
        Pattern.compile("\\b[A-Za-z0-9_-]{32,}\\b"),
        Pattern.compile("(?i)\\bwdtt(?=[0-9.\\s;:_-]|$)"),
        Pattern.compile("(?i)\\bwireguard\\b"),
        Pattern.compile("(?i)\\bvk-modern-failed\\b"),
        Pattern.compile("(?i)\\bvk-modern\\b"),
        Pattern.compile("(?i)\\bvk-legacy\\b"),
        Pattern.compile("(?i)\\bvk\\b"),
        Pattern.compile("(?i)\\bturn-ready\\b"),
        Pattern.compile("(?i)\\bturn\\b")
    };
    /**
     * Must keep the same length and order as RULES, because redact indexes both arrays with one
     * counter.
     */
    private static final String[] REPLACEMENTS = {
        "[redacted]",
        "[redacted]",
        "[redacted]",
        "[redacted]",
        "bypass",
        "packet-channel",
        "setup-primary-failed",
        "setup-primary",
        "setup-reserve",
        "setup",
        "channel-ready",
        "channel"
    };
    /**
     * Caps current.log at 1 MiB, so appends drop old lines once the predicted file size passes it.
     */
    public static final int LIMIT = 1_024 * 1_024;
    /**
     * Bytes that may be appended through the tail stream before the whole file is rewritten.
     */
    public static final int TAIL_LIMIT = 64 * 1_024;
    /**
     * Upper bound for reading old logs and for writing previous-N.log files.
     */
    public static final int READ_LIMIT = LIMIT + 64 * 1_024;
    /**
     * Delay before a scheduled flush: 300000 ms, which is five minutes.
     */
    public static final long FLUSH_DELAY_MS = 300_000;

    private final File directory;
    private final String header;
    /**
     * Redacted text of earlier logs, newest first (current.log before previous-1.log), with empty
     * or unreadable files skipped, so it holds zero to three entries.
     */
    public final List<String> previous;
    private final int headerBytes;
    /**
     * Retained lines, oldest first; lineBytes is the sum of their UTF-8 sizes, each counting its
     * newline.
     */
    private final ArrayDeque<Line> lines = new ArrayDeque<>();
    private final Scheduler scheduler;
    private final Clock clock;
    private final long startedNanos;
    private final Object fileLock = new Object();
    private final DiagnosticContext context = new DiagnosticContext();
    /**
     * Latest context snapshot, with its newline count and UTF-8 size cached for the trimming
     * check.
     */
    private String retainedContext = "";
    private int contextLines;
    private int contextBytes;
    private long sequence;
    private long lineBytes;
    /**
     * Number of lines dropped from the front, written into the source line of the file.
     */
    private long omitted;
    private long writes;
    private boolean dirty;
    private boolean scheduled;
    /**
     * Append stream on current.log, opened only after a successful compact and null after
     * closeTail or a failed open.
     */
    private FileOutputStream tail;
    private long tailBytes;

    public interface Scheduler { void after(long delayMs, Runnable task); }

    public interface Clock { long nanos(); }

    public static final class Event {
        public final String line;
        /**
         * True only when event() found redaction changed nothing, the text fit 1800 chars and the
         * timestamp passed quiet; append then skips redacting it again.
         */
        final boolean clean;

        private Event(String line, boolean clean) {
            this.line = line;
            this.clean = clean;
        }
    }

    private static final class Line {
        final String text;
        final int bytes;

        Line(String text, int bytes) {
            this.text = text;
            this.bytes = bytes;
        }
    }

    public DiagnosticHistory(File directory, String header) {
        this(directory, header, null);
    }

    public DiagnosticHistory(File directory, String header, Scheduler scheduler) {
        this(directory, header, scheduler, System::nanoTime);
    }

    public DiagnosticHistory(File directory, String header, Scheduler scheduler, Clock clock) {
        this.directory = directory;
        this.scheduler = scheduler;
        this.clock = clock;
        // Base for diag-mono-ms, so line times count from construction.
        startedNanos = clock.nanos();
        ArrayList<String> loaded = new ArrayList<>();
        for (String name : new String[]{"current.log", "previous-1.log", "previous-2.log"}) {
            String text = read(new File(directory, name));
            if (!text.isEmpty()) loaded.add(bounded(redact(text), READ_LIMIT));
        }
        previous = Collections.unmodifiableList(loaded);
        directory.mkdirs();
        // Rotates by shifting the loaded texts: old current.log becomes previous-1.log and
        // previous-1.log becomes previous-2.log. Slots left without text are written empty.
        for (int index = 0; index < 3; index++) {
            write(new File(directory, "previous-" + (index + 1) + ".log"),
                index < loaded.size() ? loaded.get(index) : "");
        }
        String installation = redact(header);
        // Header is the local time with zone offset, " · ", and the redacted header cut to 1800
        // chars.
        this.header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT)
            .format(new Date()) + " · "
            + installation.substring(0, Math.min(1_800, installation.length()));
        headerBytes = this.header.getBytes(StandardCharsets.UTF_8).length;
        // Marking dirty makes this first flush replace the rotated current.log with only the
        // header and source line.
        dirty = true;
        flush();
    }

    /**
     * Builds a line to append later: the timestamp plus the redacted text cut at 1800 chars. For
     * raw "token=abc" the text becomes "[redacted]", which differs from raw, so clean is false and
     * append redacts it once more.
     */
    public static Event event(String timestamp, String raw) {
        String safe = redact(raw);
        boolean clean = safe.length() <= 1_800
            && safe.equals(raw)
            && quiet(timestamp);
        return new Event(timestamp + safe.substring(0, Math.min(1_800, safe.length())), clean);
    }

    /**
     * The prefix is never redacted, so it counts as quiet only if it ends in a space, has no
     * letters and no run of 8 digits, '_' or '-'. "12:34:56.789 " passes with runs of at most 3,
     * while "12345678 " fails.
     */
    private static boolean quiet(String prefix) {
        if (prefix.isEmpty() || prefix.charAt(prefix.length() - 1) != ' ') return false;
        int run = 0;
        for (int index = 0; index < prefix.length(); index++) {
            char ch = prefix.charAt(index);
            if (Character.isLetter(ch)) return false;
            if ((ch >= '0' && ch <= '9') || ch == '_' || ch == '-') run++;
            else run = 0;
            if (run >= 8) return false;
        }
        return true;
    }
    public void append(Event event) { append(event.line, event.clean); }
    public void append(String raw) { append(raw, false); }

    private void append(String raw, boolean preSanitized) {
        boolean schedule;
        synchronized (fileLock) {
            byte[] encoded;
            synchronized (this) {
                String safe = preSanitized ? raw : redact(raw);
                // Newlines become spaces so each entry is one file line; the sequence and
                // monotonic suffix is added after the 1800-char cut. The fifth append 2.5 s after
                // start ends "; diag-seq=5; diag-mono-ms=2500".
                safe = safe.substring(0, Math.min(1_800, safe.length()))
                    .replace('\n', ' ')
                    .replace('\r', ' ')
                    + "; diag-seq=" + (++sequence)
                    + "; diag-mono-ms="
                    + Math.max(0, (clock.nanos() - startedNanos) / 1_000_000);
                // Context counts are recomputed only when observe changed the context version.
                int versionBefore = context.version;
                context.observe(safe);
                if (versionBefore != context.version) {
                    retainedContext = context.snapshot();
                    contextLines = 0;
                    for (int index = 0; index < retainedContext.length(); index++) {
                        if (retainedContext.charAt(index) == '\n') contextLines++;
                    }
                    contextBytes = retainedContext.getBytes(StandardCharsets.UTF_8).length;
                }
                encoded = (safe + "\n").getBytes(StandardCharsets.UTF_8);
                Line line = new Line(safe, encoded.length);
                lines.addLast(line);
                lineBytes += line.bytes;
                // Drop the oldest lines while the file would exceed 4096 lines
                // or the byte limit, always keeping the newest line.
                while (lines.size() > 1
                        && (lines.size() + 1 + contextLines + 1 > 4_096 || bytes() > LIMIT)) {
                    lineBytes -= lines.removeFirst().bytes;
                    omitted++;
                }
                dirty = true;
                // Only the first append after a deferred flush queues another; deferred clears the
                // flag.
                schedule = scheduler != null && !scheduled;
                if (schedule) scheduled = true;
            }
            // The tail write runs outside the monitor but under fileLock, so it cannot interleave
            // with compact closing or reopening the stream.
            FileOutputStream stream = tail;
            if (stream != null) {
                // Past TAIL_LIMIT the whole file is rewritten from memory, this line included,
                // instead of appended. A failed write closes the tail; dirty stays set, so the
                // next compact still writes the line.
                if (tailBytes + encoded.length > TAIL_LIMIT) compact();
                else {
                    try {
                        stream.write(encoded);
                        tailBytes += encoded.length;
                    } catch (IOException error) { closeTail(); }
                }
            }
        }
        // With no scheduler, each append calls flush, which rewrites the whole file.
        if (scheduler == null) {
            flush();
            return;
        }
        if (!schedule) return;
        // If the scheduler throws, the flag is cleared and the flush runs now, so the line reaches
        // disk.
        try { scheduler.after(FLUSH_DELAY_MS, this::deferred); }
        catch (RuntimeException error) {
            synchronized (this) { scheduled = false; }
            flush();
        }
    }

    private void deferred() {
        synchronized (this) { scheduled = false; }
        flush();
    }

    /**
     * Predicts the full file size: header, source line with the digits of omitted and its newline,
     * context and lines. The marker is ASCII, so its char length equals its byte length.
     */
    private long bytes() {
        return headerBytes + "\ndiagnostics.source; name=app; clock=process-monotonic; omitted-events="
            .length() + Long.toString(omitted).length() + 1 + contextBytes + lineBytes;
    }

    public void flush() {
        synchronized (fileLock) { compact(); }
    }

    /**
     * Copies state under the monitor and clears dirty, then writes outside the monitor to
     * current.log.tmp and renames it over current.log. On failure the temporary file is deleted
     * and dirty is set again so a later flush retries; on success the tail is reopened in append
     * mode with its count at zero.
     */
    private void compact() {
        String retainedHeader;
        String contextText;
        long omissions;
        long byteCount;
        String[] history;
        synchronized (this) {
            if (!dirty) return;
            dirty = false;
            retainedHeader = header;
            contextText = retainedContext;
            omissions = omitted;
            byteCount = bytes();
            history = new String[lines.size()];
            int writeIndex = 0;
            for (Line line : lines) {
                history[writeIndex++] = line.text;
            }
        }
        // The tail is closed first so no append goes to the file being replaced.
        closeTail();
        File destination = new File(directory, "current.log");
        File temporary = new File(directory, "current.log.tmp");
        boolean complete = false;
        try {
            try (OutputStream output = new BufferedOutputStream(
                new FileOutputStream(temporary), 64 * 1_024)) {
                // Trimming always keeps the newest line, so a file can still pass LIMIT; then the
                // text is cut by bounded.
                if (byteCount > LIMIT) {
                    output.write(bounded(text(retainedHeader, omissions, contextText, history), LIMIT)
                        .getBytes(StandardCharsets.UTF_8));
                } else {
                    // Stream the parts directly instead of building the whole text.
                    output.write(retainedHeader.getBytes(StandardCharsets.UTF_8));
                    output.write(("\ndiagnostics.source; name=app; clock=process-monotonic; omitted-events=" +
                        omissions + "\n").getBytes(StandardCharsets.UTF_8));
                    output.write(contextText.getBytes(StandardCharsets.UTF_8));
                    for (String safeLine : history) {
                        output.write(safeLine.getBytes(StandardCharsets.UTF_8));
                        output.write('\n');
                    }
                }
            }
            complete = temporary.renameTo(destination);
        } catch (IOException error) {
            // The application cannot write its diagnostic file.
        }
        if (!complete) temporary.delete();
        synchronized (this) {
            // Counts every attempt, failed ones included.
            writes++;
            if (!complete) dirty = true;
        }
        if (complete) {
            try {
                tail = new FileOutputStream(destination, true);
                tailBytes = 0;
            } catch (IOException error) {
                tail = null;
            }
        }
    }

    private void closeTail() {
        FileOutputStream stream = tail; if (stream == null) return;
        try { stream.close(); } catch (IOException ignored) {}
        tail = null;
    }

    public synchronized long writes() {
        return writes;
    }

    /**
     * Same text as the file's content, built in memory without the LIMIT cut.
     */
    public synchronized String snapshot() {
        String[] history = new String[lines.size()];
        int index = 0;
        for (Line line : lines) history[index++] = line.text;
        return text(header, omitted, retainedContext, history);
    }

    private static String text(String header, long omissions, String context, String[] lines) {
        // Room for the longest count and its newline.
        int capacity = header.length() + "\ndiagnostics.source; name=app; clock=process-monotonic; omitted-events=".length()
            + 21 + context.length();
        for (String line : lines) capacity += line.length() + 1;
        StringBuilder output = new StringBuilder(capacity);
        output.append(header);
        output.append("\ndiagnostics.source; name=app; clock=process-monotonic; omitted-events=")
            .append(omissions)
            .append('\n');
        output.append(context);
        for (String line : lines) output.append(line).append('\n');
        return output.toString();
    }

    /**
     * Returns "" for a missing or non-regular file, one over READ_LIMIT, or any read error. The
     * size is checked again as bytes arrive, not only from length().
     */
    private static String read(File file) {
        if (!file.isFile() || file.length() > READ_LIMIT) return "";
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4_096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > READ_LIMIT) return "";
                output.write(buffer, 0, count);
            }
            byte[] value = output.toByteArray();
            // Drop an incomplete UTF-8 sequence at the end.
            return new String(value, 0, complete(value), StandardCharsets.UTF_8);
        } catch (IOException error) {
            return "";
        }
    }

    /**
     * Returns how many bytes to decode, dropping an unfinished UTF-8 sequence at the end. It steps
     * back over up to three continuation bytes to a lead byte. A tail of E2 82 gives required 3
     * with only 2 present, so both are cut; E2 82 AC keeps the full length.
     */
    static int complete(byte[] bytes) {
        int index = bytes.length - 1;
        while (index >= 0 && bytes.length - index < 4 && (bytes[index] & 0xC0) == 0x80) index--;
        if (index < 0) return bytes.length;
        int lead = bytes[index] & 0xFF;
        int required = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
        return required == 1 || bytes.length - index >= required ? bytes.length : index;
    }

    /**
     * Writes through a .tmp file and renames it; on a failed write or rename the temporary file is
     * deleted.
     */
    private static void write(File destination, String text) {
        File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bounded(text, READ_LIMIT).getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            temporary.delete();
            return;
        }
        if (!temporary.renameTo(destination)) temporary.delete();
    }

    /**
     * Keeps the newest limit-128 bytes behind a 53-byte marker, so the result stays within limit.
     * A 1,200,000-byte text with LIMIT keeps 1,048,448 bytes from offset 151,552.
     */
    private static String bounded(String value, int limit) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= limit) return value;
        String marker = "diagnostics.history-byte-cap; oldest-content-omitted\n";
        return marker + new String(bytes, bytes.length - limit + 128, limit - 128,
            StandardCharsets.UTF_8);
    }

    /**
     * Each rule runs on the previous rule's output, so a later rule sees earlier replacements.
     */
    public static String redact(String value) {
        String result = value;
        for (int index = 0; index < RULES.length; index++) {
            result = RULES[index].matcher(result).replaceAll(REPLACEMENTS[index]);
        }
        return result;
    }
}
