/*
 * Downloads a subscription profile over a chosen Android Network and checks it before returning.
 * fetchWithFallback runs fetch on a small background pool. It polls the result every 100 ms
 * against a 12-second budget and the caller's Request, and retries once on a fallback network when
 * the first error is retryable. fetch validates its inputs and builds a RequestPlan. The plan is
 * either a GET to the requested address or, for the two fixed control hosts when not proxied, a
 * JSON POST run through NativeControlPolicy.run. fetchPlan performs the HTTP exchange with manual
 * same-host redirects, header-based access and usage checks, a 10,000,000-byte cap, strict UTF-8
 * decoding and Profiles.parse. Request is shared cancellation state: cancel marks it and closes
 * its attached connection.
 */
package fun.belsabex.vpn.platform;

import android.net.Network;
import android.os.Build;
import android.os.SystemClock;

import fun.belsabex.vpn.core.SubscriptionAddress;

import java.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class SubscriptionClient {
    /**
     * Two threads plus a queue of two: at most four downloads are accepted at once. AbortPolicy
     * makes a fifth submit throw RejectedExecutionException.
     */
    private static final ExecutorService DOWNLOADS;
    private static final ExecutorService CANCELLATION_CLOSES;

    static {
        DOWNLOADS = new ThreadPoolExecutor(2, 2, 0L,
                TimeUnit.SECONDS, new ArrayBlockingQueue<>(2),
                action -> {
                    Thread thread = new Thread(action, "subscription-route");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        // No idle threads, at most two, and a SynchronousQueue: a third simultaneous close is
        // rejected. Idle threads end after 30 seconds.
        CANCELLATION_CLOSES = new ThreadPoolExecutor(0, 2, 30L,
                TimeUnit.SECONDS, new SynchronousQueue<>(),
                action -> {
                    Thread thread = new Thread(action,
                            "subscription-cancel-close");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Cancellation token shared between a caller and the fetch it started. The cancelled flag and
     * the current connection are guarded by this object's monitor.
     */
    public static final class Request {
        private final NativeControlPolicy.Diagnostic diagnostic;
        private boolean cancelled;
        private HttpsURLConnection connection;

        public Request() {
            this(event -> {});
        }

        public Request(NativeControlPolicy.Diagnostic diagnostic) {
            this.diagnostic = Objects.requireNonNull(diagnostic);
        }

        /**
         * A thread interrupt counts as cancellation too. InterruptedIOException is an IOException,
         * so it travels through I/O error paths.
         */
        public synchronized void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("subscription.cancelled");
            }
        }

        /**
         * Checking before storing means a connection opened after cancel is refused here instead
         * of being missed by cancel.
         */
        synchronized void attach(HttpsURLConnection value) throws InterruptedIOException {
            check();
            connection = value;
        }

        synchronized void detach() {
            connection = null;
        }

        /**
         * Idempotent. The connection is taken under the lock but disconnected outside it on the
         * close pool, so the caller neither holds the monitor nor runs disconnect itself.
         */
        public void cancel() {
            HttpsURLConnection active;
            synchronized (this) {
                if (cancelled) return;
                cancelled = true;
                active = connection;
                connection = null;
            }
            if (active != null) {
                try {
                    CANCELLATION_CLOSES.execute(() -> {
                        try {
                            active.disconnect();
                        } catch (RuntimeException ignored) {
                            cancelCloseEvent("subscription.cancel-close-failed");
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    cancelCloseEvent("subscription.cancel-close-deferred");
                }
            }
        }

        /**
         * A failing diagnostic sink is swallowed so that cancel never throws.
         */
        private void cancelCloseEvent(String event) {
            try {
                diagnostic.record(event);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static final class Result {
        public final String address;
        public final String body;
        public final String usage;
        public final String reset;
        private final Freshness freshness;

        Result(String address, String body,
                String usage, String reset) {
            // The default freshness check does nothing, and fetchPlan builds Results this way, so
            // validateFresh fails only for Results given a custom Freshness.
            this(address, body, usage, reset, () -> {});
        }

        Result(String address, String body,
                String usage, String reset, Freshness freshness) {
            this.address = address;
            this.body = body;
            this.usage = usage;
            this.reset = reset;
            this.freshness = freshness;
        }

        public void validateFresh() throws Exception {
            freshness.check();
        }

        public interface Freshness {
            void check() throws Exception;
        }
    }

    /**
     * Returns true for a "maintenance" state header and false for "available". Any other value, a
     * missing header or a non-200 status throws. Redirects are not followed, so a 3xx counts as
     * unavailable.
     */
    public static boolean bypassMaintenance(Network route) throws Exception {
        if (route == null) throw new IOException("status.unavailable");
        HttpsURLConnection connection = (HttpsURLConnection)
                route.openConnection(new URL(
                        "https://sub.vpnvendor.example/native/v1/status"));
        try {
            LegacyTls.configure(connection);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200) {
                throw new IOException("status.unavailable");
            }
            String state = connection.getHeaderField("X-BelsaBex-Bypass-State");
            if (!"maintenance".equals(state) && !"available".equals(state)) {
                throw new IOException("status.format");
            }
            // state is non-null here because the check above rejected every other value.
            return state.equals("maintenance");
        } finally {
            connection.disconnect();
        }
    }

    static boolean retryable(Exception error) {
        return NativeControlPolicy.retryable(error);
    }

    public static Result fetchWithFallback(Network primary, Network fallback,
            String requested, String installationID, String version, boolean proxied,
            Request request) throws Exception {
        // Tries the primary, then the fallback. The fallback slot is used only through the retry
        // rule below.
        Network[] networks = {primary, fallback};
        for (int index = 0; index < networks.length; index++) {
            request.check();
            final Network network = networks[index];
            // Each attempt gets its own Request, so cancelling it in finally stops that download
            // without cancelling the caller's token; the diagnostic sink is shared.
            final Request attempt = new Request(request.diagnostic);
            // submit sits outside the try, so a rejection from a saturated pool propagates
            // directly without a retry.
            Future<Result> future = DOWNLOADS.submit(() -> fetch(network,
                    requested, installationID, version, proxied, attempt));
            // The budget is per attempt: 12 s gives about 120 polls of 100 ms before a timeout.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12L);
            try {
                while (true) {
                    request.check();
                    if (System.nanoTime() >= deadline) {
                        throw new SocketTimeoutException(
                                "subscription.timeout");
                    }
                    try {
                        // The short wait lets caller cancellation be noticed within about 100 ms
                        // instead of blocking for the whole download.
                        Result result = future.get(100L, TimeUnit.MILLISECONDS);
                        // A result that finishes just as the caller cancels is discarded by this
                        // check.
                        request.check();
                        return result;
                    } catch (TimeoutException ignored) {
                    }
                }
            } catch (Exception error) {
                // Unwraps the task's own exception so retryable and the caller see the real cause;
                // a non-Exception cause stays wrapped.
                if (error instanceof ExecutionException
                        && error.getCause() instanceof Exception) {
                    error = (Exception) error.getCause();
                }
                // An interrupted wait cleared the flag; it is set again so the check below sees it.
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                // Caller cancellation wins over retry and over the original error, surfacing as
                // InterruptedIOException.
                request.check();
                // Only the first attempt may retry, and only onto a non-null fallback that differs
                // from the primary. With primary and fallback both the same network A, the error
                // is thrown at once.
                if (index == 0 && fallback != null && !fallback.equals(primary)
                        && retryable(error)) {
                    continue;
                }
                throw error;
            } finally {
                // Runs on success too. It interrupts the worker and disconnects the attempt's
                // connection, which does nothing once both have already finished.
                future.cancel(true);
                attempt.cancel();
            }
        }
        throw new IOException("subscription.unavailable");
    }

    /**
     * 401, 403 and 410 collapse to access-denied; any other status becomes a numbered key, e.g.
     * 500 gives "subscription.http-500".
     */
    static String responseFailure(int status, boolean control) {
        if (status == 401 || status == 403 || status == 410) {
            return "subscription.access-denied";
        }
        return "subscription.http-" + status;
    }

    /**
     * For 401 or 403, a recognised access header takes priority: 403 with "expired" gives
     * "subscription.expired". 410 never reads the header. Control requests may become a retryable
     * GatewayFailure when the policy allows it for this status and Retry-After.
     */
    static Exception responseError(int status, boolean control,
            String state, String retryAfter) {
        String access = status == 401 || status == 403 ? accessState(state) : null;
        if (access != null) {
            return new Exception(access);
        }
        if (control && NativeControlPolicy.gatewayRetryAllowed(status, retryAfter)) {
            return new NativeControlPolicy.GatewayFailure(status, true);
        }
        return new Exception(responseFailure(status, control));
    }

    /**
     * Maps only the three known states; null or any other value yields null.
     */
    public static String accessState(String value) {
        if ("expired".equals(value) || "limited".equals(value)
                || "disabled".equals(value)) {
            return "subscription." + value;
        }
        return null;
    }

    /**
     * Accepts both the "subscription." and "account-" spellings of the three restricted states.
     */
    public static boolean restricted(String status) {
        return "subscription.expired".equals(status)
                || "subscription.limited".equals(status)
                || "subscription.disabled".equals(status)
                || "account-expired".equals(status)
                || "account-limited".equals(status)
                || "account-disabled".equals(status);
    }

    /**
     * Parses "key=value" pairs separated by ";", skipping malformed, negative, non-numeric and
     * unknown entries; a repeated key keeps its last value. Zero means "not set", so expire 0
     * never expires and total 0 never limits. expire is in seconds and compared with nowSec. The
     * limit is upload + download >= total, written as download >= total - upload after upload >=
     * total is tested, so the sum cannot overflow. Example: upload 3, download 7, total 10 gives 7
     * >= 7, so "subscription.limited".
     */
    static String usageFailure(String header, long nowSec) {
        if (header == null) return null;
        long expire = 0;
        long upload = 0;
        long total = 0;
        long download = 0;
        for (String segment : header.split(";")) {
            String[] pair = segment.trim().split("=", 2);
            if (pair.length != 2) continue;
            try {
                long value = Long.parseLong(pair[1].trim());
                if (value < 0) continue;
                switch (pair[0].trim()) {
                    case "expire": expire = value; break;
                    case "upload": upload = value; break;
                    case "total": total = value; break;
                    case "download": download = value; break;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (expire > 0 && expire <= nowSec) return "subscription.expired";
        if (total > 0 && (upload >= total || download >= total - upload)) {
            return "subscription.limited";
        }
        return null;
    }

    /**
     * The installation ID must be exactly 32 lowercase hex characters. Proxied requests and
     * non-control hosts keep the parsed address with no body, meaning a GET. Control hosts get a
     * POST to the fixed endpoint whose JSON carries a token derived from the address plus the
     * installation ID.
     */
    static RequestPlan requestPlan(String requested, String installationID, boolean proxied)
            throws Exception {
        URI uri = SubscriptionAddress.parse(requested);
        if (!installationID.matches("[a-f0-9]{32}")) {
            throw new Exception("subscription.request");
        }
        boolean controlHost = "sub.vpnvendor.example".equalsIgnoreCase(uri.getHost())
                || "cdn-mirror.vpnvendor.example".equalsIgnoreCase(uri.getHost());
        if (proxied || !controlHost) {
            return new RequestPlan(uri, null);
        }
        if (!NativePolicy.supportedURL(uri.toString())) {
            throw new Exception("subscription.url");
        }
        return new RequestPlan(new URI(
                "https://sub.vpnvendor.example/native/v1/subscription"),
                new JSONObject()
                .put("subscriptionToken", NativePolicy.subscriptionToken(uri.toString()))
                .put("installationID", installationID).toString());
    }

    /**
     * body null means a GET that sends the installation ID as headers; a non-null body means a
     * JSON POST.
     */
    static final class RequestPlan {
        final URI url;
        final String body;

        RequestPlan(URI url, String body) {
            this.url = url;
            this.body = body;
        }
    }

    /**
     * These overloads default proxied to false and use a fresh Request that no other code holds,
     * so such fetches cannot be cancelled from outside.
     */
    public static Result fetch(Network network, String requested, String installationID,
            String version) throws Exception {
        return fetch(network, requested, installationID, version, false);
    }

    public static Result fetch(Network network, String requested, String installationID,
            String version, boolean proxied) throws Exception {
        return fetch(network, requested, installationID, version, proxied, new Request());
    }

    public static Result fetch(Network network, String requested, String installationID,
            String version, boolean proxied, Request request) throws Exception {
        request.check();
        // A null network fails with "vpn.offline" before any input is validated.
        if (network == null) throw new Exception("vpn.offline");
        if (!installationID.matches("[a-f0-9]{32}")
                || !version.matches("[0-9A-Za-z.+-]{1,60}")) {
            throw new Exception("subscription.request");
        }
        RequestPlan plan = requestPlan(requested, installationID, proxied);
        // One 30-second deadline covers every control attempt and redirect. elapsedRealtime is
        // monotonic, so wall-clock changes do not move it.
        long deadline = SystemClock.elapsedRealtime() + 30_000L;
        if (plan.body != null) {
            // For each attempt, run supplies a host, and the same body is posted to that host's
            // endpoint. When the attempt number is 1, fastRetry cuts connection timeouts to 3 s.
            return NativeControlPolicy.run("subscription", (host, attempt) -> {
                request.check();
                return fetchPlan(network, requested, installationID, version, request,
                        new RequestPlan(new URI("https://" + host
                                + "/native/v1/subscription"), plan.body),
                        deadline, attempt == 1);
            }, request.diagnostic);
        }
        return fetchPlan(network, requested, installationID, version, request, plan,
                deadline, false);
    }

    private static Result fetchPlan(Network network, String requested, String installationID,
            String version, Request request, RequestPlan plan, long deadline, boolean fastRetry)
            throws Exception {
        URI uri = plan.url;
        String host = uri.getHost();
        // redirect runs from 0 to 5, so at most six requests are made; a sixth redirect response
        // ends the loop at the final throw.
        for (int redirect = 0; redirect <= 5; redirect++) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0
                    || Thread.currentThread().isInterrupted()) {
                throw new Exception("subscription.timeout");
            }
            // Each hop, including the first, is re-parsed so redirect targets meet the same
            // address rules, and must keep the original host, ignoring case.
            uri = SubscriptionAddress.parse(uri.toString());
            if (!uri.getHost().equalsIgnoreCase(host)) {
                throw new Exception("subscription.redirect");
            }
            HttpsURLConnection connection = (HttpsURLConnection)
                    network.openConnection(uri.toURL());
            LegacyTls.configure(connection);
            connection.setInstanceFollowRedirects(false);
            // The per-connection timeout never outlives the deadline: with 2,500 ms remaining on a
            // normal attempt, min(8000, 2500) = 2500. The cast is exact because the value is at
            // most 8000.
            int timeout = (int) Math.min(fastRetry ? 3_000L : 8_000L, remaining);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("User-Agent",
                    "BelsaBexVPN/" + version + "/Android");
            // GET requests carry the installation ID as headers; POST requests carry it in the
            // JSON body instead.
            if (plan.body == null) {
                connection.setRequestProperty("X-HWID", installationID);
                connection.setRequestProperty("X-Device-ID", installationID);
            }
            connection.setRequestProperty("X-Client", "BelsaBexVPN");
            connection.setRequestProperty("X-App-Version", version);
            connection.setRequestProperty("X-Device-OS", "Android");
            connection.setRequestProperty("X-Ver-OS", Build.VERSION.RELEASE);
            connection.setRequestProperty("X-Device-Model", "Android");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "close");
            try {
                // attach sits inside the try so detach and disconnect always run. It throws if the
                // request was already cancelled, before anything is sent.
                request.attach(connection);
                if (plan.body != null) {
                    byte[] body = plan.body.getBytes(StandardCharsets.UTF_8);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                }
                int code = connection.getResponseCode();
                request.diagnostic.record("http.response; status=" + code);
                // The device-limit headers are read before the status code, so they take effect
                // even on redirects and error statuses.
                if ("true".equalsIgnoreCase(connection.getHeaderField(
                        "x-hwid-max-devices-reached"))) {
                    throw new Exception("subscription.device-limit");
                }
                if ("true".equalsIgnoreCase(connection.getHeaderField(
                        "x-hwid-not-supported"))) {
                    throw new Exception("subscription.device-id");
                }
                if (code == 301 || code == 302 || code == 303
                        || code == 307 || code == 308) {
                    // A POST is never redirected; its body would not be resent.
                    if (plan.body != null) {
                        throw new Exception("subscription.redirect");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new Exception("subscription.redirect");
                    }
                    // A relative Location is resolved against the current address. continue still
                    // runs finally, closing this connection before the next hop.
                    uri = uri.resolve(location);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw responseError(code, plan.body != null,
                            connection.getHeaderField("X-BelsaBex-Access"),
                            connection.getHeaderField("Retry-After"));
                }
                // A declared length over 10,000,000 bytes, or a non-numeric one, is rejected
                // before reading. An absent header passes, and the cap is then enforced while
                // reading.
                String bodyLength = connection.getHeaderField("Content-Length");
                // Usage limits are checked on every 2xx response before the body is read, so an
                // expired or exhausted subscription fails without downloading it.
                String usageStatus = usageFailure(connection.getHeaderField("subscription-userinfo"),
                        System.currentTimeMillis() / 1000L);
                if (usageStatus != null) {
                    throw new Exception(usageStatus);
                }
                try {
                    if (bodyLength != null && Long.parseLong(bodyLength) > 10_000_000L) {
                        throw new Exception("subscription.size");
                    }
                } catch (NumberFormatException ignored) {
                    throw new Exception("subscription.size");
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        request.check();
                        if (SystemClock.elapsedRealtime() > deadline) {
                            throw new Exception("subscription.timeout");
                        }
                        // Checked before writing, so the buffer never exceeds the cap: 9,999,000
                        // bytes held plus a 16,384-byte read would pass it and is refused.
                        if (body.size() + bytesRead > 10_000_000) {
                            throw new Exception("subscription.size");
                        }
                        body.write(buffer, 0, bytesRead);
                    }
                }
                // REPORT makes malformed UTF-8 throw CharacterCodingException instead of being
                // silently replaced.
                String decoded = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(body.toByteArray()))
                        .toString();
                // Runs on the decoded text before a Result is built; its return value is not kept.
                Profiles.parse(decoded);
                request.check();
                // The stored address is the requested string trimmed, not the final address after
                // redirects.
                return new Result(requested.trim(), decoded,
                        connection.getHeaderField("subscription-userinfo"),
                        connection.getHeaderField("subscription-refill-date"));
            } finally {
                // Detaching first means a later cancel finds no connection to hand to the close
                // pool.
                request.detach();
                connection.disconnect();
            }
        }
        throw new Exception("subscription.redirect");
    }

    private SubscriptionClient() {}
}
