/*
 * Compares how a fixed public name resolves through the device resolver and through three
 * DNS-over-HTTPS endpoints, then logs one diagnostic line per source. refreshAutomatically checks
 * requests against a shared refresh policy, samples the connection context and runs collect on a
 * daemon thread. collect starts one probe per source through begin and waits for their slots
 * against a single five-second deadline. begin allows at most one in-flight probe per source name
 * in the shared running map, and each probe records its outcome and elapsed milliseconds in its
 * slot. An automatic result is logged only if the policy generation and the context string are
 * unchanged when collection finishes.
 */
package fun.belsabex.vpn;

import android.os.SystemClock;

import fun.belsabex.vpn.core.ConnectionLifecycle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkPathDiagnostics {
    /**
     * Byte cap on a DoH response body, checked against the declared content length, while
     * streaming, and again in parseDoh.
     */
    static final int BODY_LIMIT = 16384;
    /**
     * Shared policy whose begin, finish, invalidate, generation, current and completed calls
     * decide whether an automatic run may start and whether its result still counts.
     */
    private static final DiagnosticsRefreshPolicy automatic = new DiagnosticsRefreshPolicy();
    /**
     * Context string of the last accepted automatic sample. It is reset to empty when a run
     * starts; sampleContext always contains colons, so automaticCompleted cannot match until that
     * run is accepted.
     */
    private static volatile String completedContext = "";
    interface Probe { String run() throws Exception; }
    /**
     * One-shot handoff from a probe worker. The worker writes result before counting down, so a
     * reader whose await returns after the countdown sees it through the volatile field; a
     * timed-out await can leave result null.
     */
    static final class Slot {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String result;
    }
    /**
     * Keyed by source name and guarded by synchronizing on the map itself. A slot stays here from
     * start until its worker finishes, so a second begin for that source returns null in the
     * meantime.
     */
    private static final Map<String, Slot> running = new HashMap<>();

    private NetworkPathDiagnostics() {}

    /**
     * Only the "connected", "diagnostics-open" and "route-refresh" triggers are acted on.
     * "connected" invalidates the policy first, and nothing starts when the policy's begin
     * refuses.
     */
    static void refreshAutomatically(String trigger) {
        if (!"connected".equals(trigger) && !"diagnostics-open".equals(trigger)
                && !"route-refresh".equals(trigger)) return;
        if ("connected".equals(trigger)) automatic.invalidate();
        if (!automatic.begin(SystemClock.elapsedRealtime())) return;
        completedContext = "";
        // Generation and context are captured before the worker starts, so at completion the
        // worker can detect an invalidation or a connection or network change that happened during
        // collection.
        final long generation = automatic.generation();
        final String sample = sampleContext();
        Thread worker = new Thread(() -> {
            try {
                AppState.log("dns.automatic; trigger=" + trigger + "; readiness-gate=false");
                String result = collect();
                // A stale result is dropped. When only the context moved and the generation is
                // still current, the policy is invalidated as well.
                if (!automatic.current(generation) || !sample.equals(sampleContext())) {
                    AppState.log("dns.automatic; result=context-changed; sample-discarded=true");
                    if (automatic.current(generation)) automatic.invalidate();
                    return;
                }
                AppState.log("dns.automatic; sample-current-at-completion=true");
                for (String line : result.split("\n")) AppState.log(line);
                completedContext = sample;
            } finally {
                // Runs in finally, so it covers the discard path and exceptions too. When finish
                // returns true, another route-refresh run is requested at once.
                if (automatic.finish()) refreshAutomatically("route-refresh");
            }
        }, "BelsaBex-DNS-automatic");
        worker.setDaemon(true);
        try {
            worker.start();
        } catch (RuntimeException e) {
            automatic.finish();
            AppState.log("dns.automatic; result=unavailable");
        }
    }

    /**
     * Joins phase, connectingAt, connectedAt and the tunnel network revision with colons; a change
     * in any of them between sampling and completion discards the result.
     */
    private static String sampleContext() {
        return AppState.connection.phase().name() + ":" + AppState.connectingAt + ":"
            + AppState.connectedAt + ":" + TunnelService.diagnosticNetworkRevision();
    }

    /**
     * Any network change invalidates the policy, but a new run is only requested while the phase
     * is CONNECTED.
     */
    static void networkChanged() {
        automatic.invalidate();
        if (AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED)
            refreshAutomatically("route-refresh");
    }

    static boolean automaticPending() { return automatic.running(); }
    /**
     * Requires both the policy's completed flag and an accepted sample that still matches the
     * current context.
     */
    static boolean automaticCompleted() {
        return automatic.completed() && completedContext.equals(sampleContext());
    }

    /**
     * Returns null if the source is already running. The worker turns exceptions into outcome
     * words, for example SocketTimeoutException into "timeout" and any other Exception into
     * "transport-error".
     */
    static Slot begin(String source, Probe probe) {
        synchronized (running) {
            if (running.containsKey(source)) return null;
            Slot slot = new Slot();
            running.put(source, slot);
            Thread worker = new Thread(() -> {
                long started = System.nanoTime();
                String outcome;
                try {
                    outcome = probe.run();
                } catch (SocketTimeoutException e) {
                    outcome = "timeout";
                } catch (UnknownHostException e) {
                    outcome = "resolver-error";
                } catch (SSLException e) {
                    outcome = "tls-error";
                } catch (Exception e) {
                    outcome = "transport-error";
                } finally {
                    // In finally so it pairs with ownRequestStarted whether the probe returns or
                    // throws.
                    AppState.ownRequestEnded();
                }
                // Example: a system probe returning "ok; answer-count=2" after 37 ms yields
                // "dns.system; result=ok; answer-count=2; ms=37".
                slot.result = "dns." + source + "; result=" + outcome
                    + "; ms=" + Math.max(0, (System.nanoTime() - started) / 1_000_000);
                slot.done.countDown();
                // Removes the entry only if the map still holds this slot.
                synchronized (running) { if (running.get(source) == slot) running.remove(source); }
            }, "BelsaBex-DNS-" + source);
            worker.setDaemon(true);
            // Counted before start so the worker's ownRequestEnded cannot precede it. If start
            // throws, both the count and the map entry are undone and the error is rethrown.
            AppState.ownRequestStarted();
            try {
                worker.start();
                return slot;
            } catch (RuntimeException | Error e) {
                AppState.ownRequestEnded();
                running.remove(source);
                throw e;
            }
        }
    }

    static String parseDoh(byte[] body) {
        if (body.length > BODY_LIMIT) return "body-limit";
        try {
            JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (root.getInt("Status") != 0) return "rcode-error";
            JSONArray questions = root.getJSONArray("Question");
            if (questions.length() != 1) return "invalid";
            JSONObject question = questions.getJSONObject(0);
            if (question.getInt("type") != 1
                || !question.getString("name").replaceFirst("\\.$", "").equalsIgnoreCase("example.com"))
                return "invalid";
            JSONArray answers = root.getJSONArray("Answer");
            if (answers.length() > 256) return "invalid";
            int count = 0;
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.optInt("type") != 1) continue;
                String value = answer.optString("data", "");
                if (!value.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) continue;
                boolean ok = true;
                for (String part : value.split("\\."))
                    if (Integer.parseInt(part) > 255) ok = false;
                if (ok) count++;
            }
            return count > 0 ? "ok; answer-count=" + count : "empty";
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    /**
     * Connects directly with Proxy.NO_PROXY, using 4-second connect and read timeouts and no
     * redirects or caching. A non-200 status gives "http-<code>". An unknown content length (-1)
     * passes the early limit check, and disconnect runs on every return path.
     */
    private static String doh(String url) throws Exception {
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/dns-json");
        try {
            int status = connection.getResponseCode();
            if (status != 200) return "http-" + status;
            if (connection.getContentLength() > BODY_LIMIT) return "body-limit";
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(4);
            byte[] body;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The overall deadline is checked only after a read returns, so a single
                    // blocked read is bounded by the read timeout instead.
                    if (System.nanoTime() > deadline) return "timeout";
                    if (output.size() + read > BODY_LIMIT) return "body-limit";
                    output.write(chunk, 0, read);
                }
                body = output.toByteArray();
            }
            return parseDoh(body);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sources and probes are paired by index. A source still running from an earlier call gets a
     * null slot and reports "pending". All waits share one 5-second deadline, so later slots only
     * get the remaining time. Probes that outlive the deadline report "timeout" here but stay in
     * running until they finish.
     */
    static String collect() {
        String[] sources = {"system", "doh-cloudflare-host", "doh-cloudflare-ip", "doh-google-host"};
        Probe[] probes = {() -> {
            int count = InetAddress.getAllByName("example.com").length;
            return count > 0 ? "ok; answer-count=" + count : "empty";
        }, () -> doh("https://cloudflare-dns.com/dns-query?name=example.com&type=A"),
           () -> doh("https://1.1.1.1/dns-query?name=example.com&type=A"),
           () -> doh("https://dns.google/resolve?name=example.com&type=A")};
        Slot[] slots = new Slot[sources.length];
        for (int i = 0; i < slots.length; i++) slots[i] = begin(sources[i], probes[i]);
        long hardDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        StringBuilder output = new StringBuilder(
            "dns.compare; query=fixed-public-name; route=current-app-os; settings-changed=false");
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            String line = "dns." + sources[i] + "; result=pending";
            if (slot != null) {
                try {
                    slot.done.await(Math.max(0, hardDeadline - System.nanoTime()),
                        TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; later awaits then throw at once, so the
                    // remaining slots report whatever result is already set.
                    Thread.currentThread().interrupt();
                }
                line = slot.result == null ? "dns." + sources[i] + "; result=timeout" : slot.result;
            }
            output.append('\n').append(line);
        }
        return output.toString();
    }
}
