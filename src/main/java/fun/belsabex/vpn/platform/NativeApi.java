/*
 * Wraps a caller-supplied Transport to run three request kinds: opening a session, reading
 * capacity and probing a route, with replies checked through NativePolicy and NativeJson. Server
 * time is pinned once in open, as the reply's seconds plus one taken to hold at the moment the
 * request started, and is then advanced by the Clock's monotonic reading, so later checks ignore
 * the wall clock. The private send routes a request directly or through an endpoint, retries once
 * over the other path when the transport fails with "unavailable", and records in preferRelay
 * which path worked; networkChanged clears that record. Every transport reply passes through
 * observed, which hands any maintenance flag to the callback set by bypassIntent and rejects the
 * reply when bypass is required and the flag is true.
 */
package fun.belsabex.vpn.platform;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Native product operations (session, capacity and probe) above a pluggable
 * transport, with server-time tracking on a monotonic clock.
 */
public final class NativeApi {
    /**
     * Performs one exchange; send passes null for the direct path and the endpoint for the relayed
     * one, and a NativePolicy.Failure coded "unavailable" is what triggers the retry over the
     * other path.
     */
    public interface Transport {
        Reply send(String operation, byte[] body, Map<String, String> headers,
                   int maxBytes, NativeRuntime.Endpoint endpoint) throws Exception;
    }

    /**
     * Readings are in seconds, since they are added to server seconds and compared with deadlines;
     * NativeApi itself only ever calls monotonic().
     */
    public interface Clock { double monotonic(); double wall(); }

    /**
     * bypassMaintenance is null when the reply carried no maintenance flag, and observed then
     * skips the callback; the shorter constructors leave responseSeconds at 0.
     */
    public static final class Reply {
        public final byte[] body;
        public final long serverSeconds;
        public final Boolean bypassMaintenance;
        public final double responseSeconds;

        public Reply(byte[] body, long seconds) { this(body, seconds, null); }

        public Reply(byte[] body, long seconds, Boolean bypassMaintenance) {
            this(body, seconds, bypassMaintenance, 0);
        }

        public Reply(byte[] body, long seconds, Boolean bypassMaintenance,
                     double responseSeconds) {
            this.body = body;
            serverSeconds = seconds;
            this.bypassMaintenance = bypassMaintenance;
            this.responseSeconds = responseSeconds;
        }

        /**
         * Rejects a negative or over-bound server second count and a non-finite or negative
         * response time, then adds the same +1 that open uses: serverSeconds 1000 with
         * responseSeconds 0.4 gives 1001.4, which probe passes to NativePolicy.proof.
         */
        double proofNow() throws Exception {
            if (serverSeconds < 0 || serverSeconds > 253_402_300_799L
                    || Double.isNaN(responseSeconds) || Double.isInfinite(responseSeconds)
                    || responseSeconds < 0) {
                throw NativePolicy.error("server-time-invalid");
            }
            return serverSeconds + 1 + responseSeconds;
        }
    }

    /**
     * started is the monotonic reading taken when the session request began, serverAtStart the
     * server time pinned to that instant, and deadline the monotonic instant at which the session
     * expires.
     */
    public static final class Session {
        public final NativePolicy.Catalog catalog;
        public final String token, device;
        private final double started, serverAtStart;
        public final double deadline;

        Session(NativePolicy.Catalog catalog, String token, String device,
                double started, double serverAtStart, double deadline) {
            this.catalog = catalog;
            this.token = token;
            this.device = device;
            this.started = started;
            this.serverAtStart = serverAtStart;
            this.deadline = deadline;
        }

        /**
         * Example: started 500, serverAtStart 1001 and a monotonic reading of 530 give 1031; a
         * clock that has gone backwards or returns NaN or infinity is reported as session-expired.
         */
        public double serverNow(Clock clock) throws Exception {
            double elapsed = clock.monotonic() - started;
            if (Double.isNaN(elapsed) || Double.isInfinite(elapsed) || elapsed < 0) {
                throw NativePolicy.error("session-expired");
            }
            return serverAtStart + elapsed;
        }

        /**
         * Keeps 25 seconds of headroom on both the monotonic deadline and the catalog's until
         * bound, and turns any exception, such as a bad clock, into false instead of throwing.
         */
        public boolean fresh(Clock clock) {
            try {
                return clock.monotonic() + 25 < deadline && serverNow(clock) + 25 < catalog.until;
            } catch (Exception e) { return false; }
        }

        /**
         * A catalog failure coded "expired" is rethrown as session-expired; any other failure
         * passes through unchanged.
         */
        public void valid(Clock clock) throws Exception {
            if (clock.monotonic() >= deadline) throw NativePolicy.error("session-expired");
            try {
                catalog.fresh(serverNow(clock));
            } catch (NativePolicy.Failure failure) {
                throw expiry(failure, "session-expired");
            }
        }
    }

    private final Transport transport;
    private final Clock clock;
    /**
     * Volatile, so a value set from another thread is seen by the next open, which reads
     * serverFirst for the catalog and serverFirstOffer for the route-variant header.
     */
    private volatile boolean serverFirst;
    private volatile boolean serverFirstOffer;
    private boolean requiresBypass;
    /**
     * True once only the relayed path answered, so the next send with an endpoint tries that
     * endpoint first; networkChanged and a successful direct retry clear it.
     */
    private boolean preferRelay;
    private Consumer<Boolean> availability = value -> {};

    public NativeApi(Transport transport, Clock clock) {
        this.transport = transport;
        this.clock = clock;
    }

    /**
     * Requiring bypass adds X-Native-Bypass to every request and makes a true maintenance flag
     * fatal.
     */
    public void bypassIntent(boolean requiresBypass, Consumer<Boolean> availability) {
        this.requiresBypass = requiresBypass;
        this.availability = availability;
    }

    /**
     * The callback receives the flag before the check below, so it sees true even when the reply
     * is then rejected with bypass-maintenance.
     */
    private Reply observed(Reply reply) throws Exception {
        if (reply.bypassMaintenance != null) {
            availability.accept(reply.bypassMaintenance);
            if (requiresBypass && reply.bypassMaintenance) {
                throw NativePolicy.error("bypass-maintenance");
            }
        }
        return reply;
    }

    public void networkChanged() { preferRelay = false; }

    public void serverFirst(boolean enabled) { serverFirst = enabled; }
    public boolean serverFirst() { return serverFirst; }
    public void serverFirstOffer(boolean enabled) { serverFirstOffer = enabled; }

    /**
     * Sends once, and on "unavailable" retries once over the other path
     * (direct or via the given endpoint), remembering which one worked.
     */
    private Received send(String operation, byte[] body, Map<String, String> headers,
                          int maxBytes, NativeRuntime.Endpoint authority) throws Exception {
        // Copies the map before adding the bypass header, because open passes an immutable
        // singleton or empty map that would reject put.
        Map<String, String> bypassHeaders = requiresBypass ? new HashMap<>(headers) : headers;
        if (requiresBypass) bypassHeaders.put("X-Native-Bypass", "1");
        // Starts through the endpoint only when an earlier exchange marked that path as working;
        // otherwise the first attempt is direct.
        NativeRuntime.Endpoint initial = preferRelay && authority != null ? authority : null;
        // Taken before the exchange, so open measures server time from the start of the request.
        double started = clock.monotonic();
        try {
            return new Received(observed(transport.send(operation, body, bypassHeaders,
                    maxBytes, initial)), started);
        } catch (NativePolicy.Failure failure) {
            // This covers a bypass-maintenance failure from the transport itself as well as one
            // raised by observed.
            if (failure.code.equals("bypass-maintenance")) availability.accept(true);
            if (failure.code.equals("unavailable")) {
                // With no endpoint there is no other path to retry. The preference is still set,
                // so a later call that does supply an endpoint goes through it first.
                if (authority == null) {
                    preferRelay = true;
                    throw failure;
                }
                NativeRuntime.Endpoint relay = null;
                // The retry takes the other path: relayed after a direct first try, direct after a
                // relayed one.
                if (initial == null) relay = authority;
                // Timing restarts so the failed first attempt does not count toward elapsed time.
                // A failing retry propagates and leaves preferRelay unchanged.
                double exchangeStarted = clock.monotonic();
                Reply retry = observed(transport.send(operation, body, bypassHeaders,
                        maxBytes, relay));
                preferRelay = relay != null;
                return new Received(retry, exchangeStarted);
            }
            throw failure;
        }
    }

    /**
     * Pairs a reply with the monotonic reading taken just before the exchange that produced it.
     */
    private static final class Received {
        final Reply reply;
        final double started;
        Received(Reply reply, double started) { this.reply = reply; this.started = started; }
    }

    public Session open(String secret, String device,
                        NativeRuntime.Endpoint authority) throws Exception {
        // The device ID must be 16 to 128 letters, digits, underscores or hyphens; anything else
        // fails with format before any request is sent.
        if (!device.matches("[A-Za-z0-9_-]{16,128}")) throw NativePolicy.error("format");
        Map<String, String> headers = serverFirstOffer
                ? Collections.singletonMap("X-Native-Route-Variant", "server-first-v1")
                : Collections.<String, String>emptyMap();
        Received received = send("session", new JSONObject()
                .put("subscriptionToken", NativePolicy.subscriptionToken(secret))
                .put("installationID", device)
                .toString().getBytes(StandardCharsets.UTF_8),
                headers, 10_000_000, authority);
        double started = received.started;
        Reply reply = received.reply;
        JSONObject wrapper = NativeJson.object(reply.body, 10_000_000);
        NativePolicy.keys(wrapper, "format", "schemaVersion", "accessToken",
                "expiresAt", "catalog");
        String token = NativePolicy.string(wrapper.get("accessToken"));
        // Requires the exact format string, schema version 1, and a token of exactly 43 letters,
        // digits, underscores or hyphens.
        if (!"vpn-native-session".equals(wrapper.get("format"))
                || NativePolicy.integer(wrapper.get("schemaVersion")) != 1
                || !token.matches("[A-Za-z0-9_-]{43}")) throw NativePolicy.error("format");
        // Measured after parsing, so it covers the whole time from the request start until now.
        double elapsed = clock.monotonic() - started;
        if (reply.serverSeconds < 0 || reply.serverSeconds > 253_402_300_799L
                || Double.isNaN(elapsed) || Double.isInfinite(elapsed) || elapsed < 0) {
            throw NativePolicy.error("server-time-invalid");
        }
        // Server time at the moment the request was started.
        double serverAtStart = reply.serverSeconds + 1;
        // Example: serverSeconds 1000 and 2.5 seconds elapsed give serverAtStart 1001 and
        // serverNow 1003.5.
        double serverNow = elapsed + serverAtStart;
        NativePolicy.Catalog catalog;
        try {
            catalog = NativePolicy.catalog(wrapper.getJSONObject("catalog"), serverNow,
                    serverFirst);
        } catch (NativePolicy.Failure failure) {
            throw expiry(failure, "catalog-expired");
        }
        long expiresAt = NativePolicy.integer(wrapper.get("expiresAt"));
        // expiresAt must equal the catalog's until and lie no more than 60 seconds past the
        // reply's server time; for serverSeconds 1000 the limit is 1060.
        if (expiresAt != catalog.until || expiresAt > reply.serverSeconds + 60) {
            throw NativePolicy.error("session-expired");
        }
        // Example: started 500, serverAtStart 1001 and expiresAt 1060 give a deadline of 559. A
        // non-positive remainder makes the deadline equal started, so the check below throws at
        // once.
        Session session = new Session(catalog, token, device, started,
                serverAtStart, started + Math.max(0, expiresAt - serverAtStart));
        session.valid(clock);
        return session;
    }

    /**
     * Only the generic "expired" code is renamed to the caller's code; any other failure is
     * returned as it is.
     */
    private static NativePolicy.Failure expiry(NativePolicy.Failure failure, String replacement) {
        return failure.code.equals("expired") ? NativePolicy.error(replacement) : failure;
    }

    /**
     * Validating first means no request goes out with an expired token; the returned map is
     * mutable so callers can add headers.
     */
    private Map<String, String> headers(Session session) throws Exception {
        session.valid(clock);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + session.token);
        headers.put("X-Device-ID", session.device);
        if (requiresBypass) headers.put("X-Native-Bypass", "1");
        return headers;
    }

    public NativePolicy.Capacity capacity(Session session,
                                          NativeRuntime.Endpoint authority,
                                          boolean rebalance) throws Exception {
        Map<String, String> headers = headers(session);
        if (rebalance) headers.put("X-Native-Rebalance", "1");
        Reply reply = send("capacity", null, headers, 65_536, authority).reply;
        JSONObject object = NativeJson.object(reply.body, 65_536);
        // Checked again because time passed during the exchange; the capacity check then uses the
        // server time as of now.
        session.valid(clock);
        try {
            return NativePolicy.capacity(object, session.catalog, session.serverNow(clock),
                    rebalance);
        } catch (NativePolicy.Failure failure) {
            throw expiry(failure, "capacity-expired");
        }
    }

    /**
     * Unlike session and capacity, this calls the transport directly, so there is no retry over
     * the other path and preferRelay is neither read nor changed.
     */
    public boolean probe(Session session, NativePolicy.Route route,
                         NativeRuntime.Endpoint authority) throws Exception {
        NativePolicy.Route current = session.catalog.route(route.id);
        // The route must still be in the session's catalog with an unchanged configuration, and an
        // endpoint is required.
        if (authority == null || current == null || !current.configuration.equals(route.configuration)) {
            throw NativePolicy.error("format");
        }
        // Yields 32 hex digits; the same value goes out in the header and is given to
        // NativePolicy.proof to check the reply.
        String challenge = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> headers = headers(session);
        headers.put("X-Native-Route-ID", route.id);
        headers.put("X-Native-Challenge", challenge);
        try {
            Reply reply = observed(transport.send("probe", null, headers, 8192, authority));
            session.valid(clock);
            NativePolicy.proof(NativeJson.object(reply.body, 8192), route,
                    session.catalog.revision, challenge, reply.proofNow());
            return true;
        } catch (NativePolicy.Failure failure) {
            // These two codes mean the route did not pass and return false; any other failure is
            // thrown.
            if (failure.code.equals("unavailable") || failure.code.equals("wrong-egress")) return false;
            throw failure;
        }
    }
}
