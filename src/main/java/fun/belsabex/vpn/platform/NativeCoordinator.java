/*
 * Drives a native tunnel from first connection to steady operation. prepare opens an API session,
 * or takes one handed over from an earlier run, builds a probe plan, and picks a route by probing
 * candidates and then verifying real traffic before committing it. tick, recoverTraffic and
 * relocate then keep that route alive, each returning early until prepare has set an active route.
 * All effects go through Host, and almost every long step re-reads the host's network revision, so
 * a network change surfaces as a "cancelled" failure instead of applying stale state. Session,
 * plan, active route, revision and timers are plain fields without locks, shared by all entry
 * points.
 */
package fun.belsabex.vpn.platform;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Owns the connection state for one configuration. Public entry points read and replace the same
 * session, plan and active-route fields.
 */
public final class NativeCoordinator {
    /**
     * Callbacks into the surrounding service. check() may throw to abort work, networkRevision()
     * identifies the current network, and apply() installs a plan for a given revision.
     */
    public interface Host {
        void check() throws Exception;

        boolean online();

        long networkRevision();

        void apply(NativeRuntime.Plan plan, long generation)
                throws Exception;

        void report(NativePolicy.Place place, NativePolicy.Route route, String event);

        default boolean serverFirstEnabled() { return false; }
        default boolean serverFirstFirst() { return false; }
        default boolean restartOnNetworkChange() throws Exception { return false; }

        boolean verifyTraffic(long generation, long timeout)
                throws Exception;

        default boolean replaceConnections() { return false; }

        default boolean healthy() { return true; }

        /**
         * Value used to spread steady proofs; steadyInterval clamps it into 0..1 and treats NaN as
         * 0.
         */
        default double steadyJitter() { return Math.random(); }

        /**
         * Upper bound on one traffic verification; trafficBudget clamps it into 0..30000 ms.
         */
        default long trafficBudgetMillis() { return 8_000; }
        /**
         * Total budget for one route selection in prepareOnce, passed through
         * NativeTrafficBudget.selectionLimit before use.
         */
        default long selectionBudgetMillis() { return 45_000; }

        default boolean allowManualApiFallback() { return true; }

        /**
         * Values above 1 make automatic selection probe candidates in batches of two instead of
         * one at a time.
         */
        default int initialProofConcurrency() { return 1; }

        default String sessionHandoffScope() { return null; }
        default long sessionHandoffGeneration() { return NativeSessionHandoff.SHARED.generation(); }

        default boolean ordinaryTransport() { return true; }
        default boolean privateCarrier() { return false; }
    }

    /**
     * prepare restarts at most this many times after a network-change cancellation, so
     * prepareOnNetwork runs at most three times per call.
     */
    static final int NETWORK_RESTARTS = 2;

    public static final double TICK_SECONDS = 15;
    /**
     * Base steady proof period; with STEADY_SPREAD the interval ranges from 540 s (jitter 0) to
     * 660 s (jitter 1).
     */
    public static final double STEADY_PROOF_SECONDS = 10 * 60;
    public static final double STEADY_SPREAD = .1;
    /**
     * Quiet recovery delays indexed by the recovery count, clamped to the last entry, so the fifth
     * and later attempts all wait 600 s.
     */
    public static final double[] RECOVERY_BACKOFF_SECONDS = {60, 120, 300, 600};
    /**
     * Recovery counters reset only after the host has reported healthy continuously for this long.
     */
    public static final double RECOVERY_RESET_SECONDS = 10 * 60;
    /**
     * After this many failed connection-only recoveries on the same configuration, recoverTraffic
     * falls back to a full switch that restarts the core.
     */
    public static final int CONNECTION_ONLY_FAILURES = 2;

    private final Host host;
    private final NativeApi api;
    private final NativeApi.Clock clock;
    private final String url;
    private final String device;
    private final boolean automatic;
    /**
     * JSON for the requested location. It is matched against each catalog and also serves as the
     * plan configuration when manual API fallback is taken.
     */
    private final String original;
    private final String bootstrap;
    private final boolean bypass;
    /**
     * False only for bypass without a private carrier; passed to catalog planning and route
     * lookup.
     */
    private final boolean ordinaryCatalog;
    /**
     * Read once at construction, so every later offer to or take from the shared handoff uses the
     * same generation.
     */
    private final long handoffGeneration;

    private final SecureRandom random = new SecureRandom();
    private NativeApi.Session session;
    private NativeRuntime.Plan plan;
    private NativePolicy.Route active;
    /**
     * Network revision that the current session and plan were built for; check() compares against
     * it.
     */
    private long revision;
    /**
     * Monotonic seconds before which tick skips its work.
     */
    private double nextTick;
    private double nextProof;
    /**
     * Monotonic seconds before which recoverTraffic returns false without trying; set to 0 on a
     * network change.
     */
    private double nextTrafficRecovery;
    private int recoveries;
    /**
     * Monotonic second at which the current healthy stretch began, or -1 while unhealthy.
     */
    private double healthySince = -1;
    private int connectionOnlyFailures;
    /**
     * Configuration that connectionOnlyFailures counts against; a different configuration restarts
     * the count.
     */
    private String connectionOnlyConfiguration;
    private boolean catalogDeferredReported;
    /**
     * Set on a network change so the next tick proves the route even when it would otherwise stay
     * quiet.
     */
    private boolean proofAfterChange;
    /**
     * True while the session came from a handoff and has not yet been replaced by a fresh open.
     */
    private boolean handed;
    /**
     * Key the session may be shared under, or null when handoff is off for this run.
     */
    private String handoffKey;

    /**
     * @param bootstrapConfig an optional bootstrap config, or null for none.
     */
    public NativeCoordinator(Host host, NativeApi api, NativeApi.Clock clock,
                             String url, String device, boolean automatic,
                             String original, String bootstrapConfig) {
        // Delegates with bypass off.
        this(host, api, clock, url, device, automatic, original, bootstrapConfig,
                false);
    }

    public NativeCoordinator(Host host, NativeApi api, NativeApi.Clock clock,
                             String url, String device, boolean automatic,
                             String original, String bootstrapConfig,
                             boolean bypass) {
        this.host = host;
        this.api = api;
        this.clock = clock;
        this.url = url;
        this.device = device;
        this.automatic = automatic;
        this.original = original;
        // A retired bootstrap config counts as no bootstrap.
        this.bootstrap = CdnTransportPolicy.retired(bootstrapConfig) ? null
                : bootstrapConfig;
        this.bypass = bypass;
        // The ordinary catalog is kept whenever bypass is off or a private carrier is in use.
        this.ordinaryCatalog = !bypass || host.privateCarrier();
        this.handoffGeneration = host.sessionHandoffGeneration();
        // Registers a callback that reports whether bypass is under maintenance or available.
        api.bypassIntent(bypass, maintained -> host.report(null, null,
                maintained ? "native.bypass-maintenance"
                        : "native.bypass-available"));
    }

    /**
     * Fresh 32 random bytes per selection, passed to catalog.plan with the candidate list.
     */
    private byte[] seed() {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        return seed;
    }

    /**
     * Order matters: host.check may abort first, then an offline host gives "unavailable", and
     * only then does a changed revision give "cancelled".
     */
    private void check(long generation) throws Exception {
        host.check();
        if (!host.online()) throw NativePolicy.error("unavailable");
        if (generation != host.networkRevision())
            throw NativePolicy.error("cancelled");
    }

    private NativeRuntime.Endpoint relay() {
        return plan == null ? null : plan.bootstrap();
    }

    /**
     * Uses the bootstrap endpoint if the plan has one. Otherwise, outside bypass, it takes the
     * first ordinary catalog route that has an endpoint in the plan, in catalog order.
     */
    private NativeRuntime.Endpoint admissionRelay() {
        NativeRuntime.Endpoint endpoint = relay();
        if (endpoint == null && !bypass && session != null && plan != null)
            for (NativePolicy.Route route : session.catalog.routes)
                if (route.ordinary() && (endpoint = plan.endpoint(route)) != null) break;
        return endpoint;
    }

    /**
     * Like admissionRelay, but the only fallback is the endpoint of the active route, and only
     * when that route is ordinary in the current catalog.
     */
    private NativeRuntime.Endpoint sessionRelay() {
        NativeRuntime.Endpoint endpoint = relay();
        if (endpoint == null && !bypass && session != null && plan != null
                && active != null && active.ordinary()) {
            NativePolicy.Route route = session.catalog.route(active.id);
            if (route != null && route.ordinary()) endpoint = plan.endpoint(route);
        }
        return endpoint;
    }

    /**
     * Handoff is off (null) for automatic, bypass and private-carrier runs, and whenever the host
     * gives no scope or throws. Server-first mode gets its own key.
     */
    private String handoffKey() {
        try {
            String scope = automatic || bypass || host.privateCarrier()
                    ? null
                    : host.sessionHandoffScope();
            if (scope == null) return null;
            if (api.serverFirst()) scope += "|server-first";
            return NativeSessionHandoff.key(scope, url, device);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A session is offered only while fresh, while the network revision is still the one it was
     * prepared on, and while the key it was taken under still matches.
     */
    private void handOver() {
        if (handoffKey == null || session == null || !session.fresh(clock)
                || revision != host.networkRevision()
                || !handoffKey.equals(handoffKey())) return;
        NativeSessionHandoff.SHARED.offer(handoffGeneration, handoffKey,
                session);
    }

    /**
     * Retries prepareOnNetwork after a "cancelled" failure, but only when the revision really
     * moved and the host asks for restarts. Every other failure propagates.
     */
    public void prepare() throws Exception {
        for (int restarts = 0;; ) {
            try {
                prepareOnNetwork();
                return;
            } catch (NativePolicy.Failure e) {
                if (!e.code.equals("cancelled")
                        || restarts >= NETWORK_RESTARTS || bypass
                        || host.privateCarrier())
                    throw e;
                host.check();
                // An unchanged revision means the cancellation did not come from a network change,
                // so it is rethrown.
                if (revision == host.networkRevision()
                        || !host.restartOnNetworkChange()) throw e;
                host.check();
                // Drops everything tied to the old network before the next attempt, so nothing
                // stale is handed over or reused.
                session = null;
                plan = null;
                handoffKey = null;
                handed = false;
                api.networkChanged();
                // Pre-increment, so the first restart reports count=1.
                host.report(null, null,
                        "native.network-restart; count=" + ++restarts);
            }
        }
    }

    /**
     * Chooses server-first or ordinary mode, prepares once, and on a retryable failure prepares
     * once more in the other mode. The mode that succeeds is stored for the scope.
     */
    private void prepareOnNetwork() throws Exception {
        handoffKey = null;
        handed = false;
        boolean learning = host.serverFirstEnabled();
        String scope = learning ? serverFirstScope() : null;
        Boolean learned = NativeServerFirstPolicy.learned(scope);
        // A learned result for the scope overrides the host's default; with learning off the mode
        // is always ordinary.
        boolean first = learning && (learned != null ? learned
                : host.serverFirstFirst());
        api.serverFirst(first);
        api.serverFirstOffer(learning);
        if (learning)
            host.report(null, null, "native.server-first; first="
                    + (first ? "server-first" : "ordinary") + "; learned="
                    + (learned != null));
        try {
            prepareOnce();
            serverFirstUnavailable();
            handOver();
            if (learning) NativeServerFirstPolicy.learn(scope, first);
        } catch (NativePolicy.Failure e) {
            // The fallback to the other mode runs at most once; prepareAfterFallback does not
            // switch modes again.
            if (learning && NativeServerFirstPolicy.retryOther(e.code)) {
                host.report(null, null, "native.server-first-fallback; from="
                        + (first ? "server-first" : "ordinary") + "; code="
                        + e.code);
                api.serverFirst(!first);
                handoffKey = null;
                handed = false;
                session = null;
                prepareAfterFallback();
                NativeServerFirstPolicy.learn(scope, !first);
                return;
            }
            // After these failures the opened session is still usable, so it is offered for
            // handoff before the failure is rethrown.
            if (e.code.equals("no-route") || e.code.equals("selection-expired")
                    || e.code.equals("cancelled")) handOver();
            throw e;
        }
    }

    private String serverFirstScope() {
        try { return host.sessionHandoffScope(); }
        catch (Exception ignored) { return null; }
    }

    private void serverFirstUnavailable() {
        if (api.serverFirst() && session != null
                && session.catalog.serverFirstRoutes == 0)
            host.report(null, null, "native.server-first-unavailable");
    }

    /**
     * Second attempt after a server-first mode switch, with the same handoff-on-failure handling
     * but no further fallback.
     */
    private void prepareAfterFallback() throws Exception {
        try {
            prepareOnce();
            serverFirstUnavailable();
            handOver();
        } catch (NativePolicy.Failure e) {
            if (e.code.equals("no-route") || e.code.equals("selection-expired")
                    || e.code.equals("cancelled")) handOver();
            throw e;
        }
    }

    /**
     * Obtains a session, builds and applies a probe plan, then loops over candidate routes (up to
     * 6 attempts and one selection deadline). A route counts only if its probe passes, admission
     * still covers it, and verifyTraffic accepts it.
     */
    private void prepareOnce() throws Exception {
        host.check();
        // Snapshot of the revision; every later check and selectionCheck compares against it.
        revision = host.networkRevision();
        check(revision);
        handoffKey = handoffKey();
        NativeApi.Session handedSession = handoffKey == null ? null
                : NativeSessionHandoff.SHARED.take(handoffGeneration,
                handoffKey, device, clock);
        String location;
        try {
            // A handed session is used only if its catalog still contains the original location;
            // "no-route" discards it and a normal open follows.
            location = handedSession == null ? null
                    : handedSession.catalog.match(new JSONObject(original));
        } catch (NativePolicy.Failure e) {
            if (!e.code.equals("no-route")) throw e;
            handedSession = null;
            location = null;
        }
        if (handedSession != null) {
            session = handedSession;
            handed = true;
            host.report(null, null, "native.session-handoff");
        } else {
        try {
            // First open goes without a relay.
            session = api.open(url, device, null);
        } catch (NativePolicy.Failure e) {
            try {
                // Only an "unavailable" open with a bootstrap config retries, through a plan with
                // no catalog whose bootstrap endpoint relay() then returns.
                if (!e.code.equals("unavailable") || bootstrap == null) throw e;
                plan = NativeRuntime.probes(null, bootstrap);
                check(revision);
                host.apply(plan, revision);
                session = api.open(url, device, relay());
            } catch (NativePolicy.Failure fallback) {
                // Manual fallback is reserved for non-automatic, non-bypass runs that the host
                // permits.
                if (!fallback.code.equals("unavailable") || automatic
                        || bypass || !host.allowManualApiFallback())
                    throw fallback;
                check(revision);
                // Applies the original configuration alone and returns with no active route, so
                // trafficVerified stays false and tick, recoverTraffic and relocate return early.
                plan = new NativeRuntime.Plan(original, Collections.emptyList());
                host.apply(plan, revision);
                host.report(null, null, "native.api-unavailable-manual");
                return;
            }
        }
        }
        check(revision);
        // Re-resolve the original location in the current catalog.
        boolean automatic = this.automatic;
        if (automatic) location = null;
        else if (!handed) try {
            location = session.catalog.match(new JSONObject(original));
        } catch (NativePolicy.Failure missing) {
            if (!missing.code.equals("no-route")) throw missing;
            // The original location is gone; fall back to automatic selection.
            host.report(null, null, "native.location-withdrawn-automatic");
            location = null;
            automatic = true;
        }
        plan = NativeRuntime.probes(
                session.catalog, bootstrap);
        check(revision);

        host.apply(plan, revision);
        // The true flag is passed through to NativeTrafficBudget.selectionLimit unchanged.
        long selection = NativeTrafficBudget.selectionLimit(
                host.selectionBudgetMillis(), true);
        // The budget is in milliseconds and the clock in seconds; a 45000 ms budget puts the
        // deadline 45 s ahead.
        double deadline = clock.monotonic() + selection / 1000.0;
        Set<String> unavailable = new HashSet<>();
        byte[] seed = seed();
        // Array so admission can keep one count of capacity calls across the whole selection.
        int[] refreshes = {0};
        int attempts = 0, sessionRetries = 0;
        NativePolicy.Capacity capacity = null;
        NativePolicy.Route ready = null;
        while (attempts < 6) {
            selectionCheck(deadline);
            // A session may be reopened twice; the third time it goes stale the selection fails
            // with "session-expired".
            if (!session.fresh(clock)) {
                if (sessionRetries++ >= 2)
                    throw NativePolicy.error("session-expired");
                NativeApi.Session refreshed = api.open(url, device, relay());
                selectionCheck(deadline);
                // If any route in the new catalog has no endpoint in the current plan, the plan is
                // rebuilt and the unavailable set cleared, since earlier results no longer match
                // the endpoints.
                boolean planChanged =
                        refreshed.catalog.routes.stream()
                                .anyMatch(route -> plan.endpoint(route) == null);
                session = refreshed;
                handed = false;
                location = automatic ? null
                        : refreshed.catalog.match(new JSONObject(original));
                if (planChanged) {
                    plan = NativeRuntime.probes(
                            session.catalog, bootstrap);
                    host.apply(plan, revision);
                    unavailable.clear();
                }
                // Admission from the previous session no longer applies.
                capacity = null;
            }
            session.valid(clock);
            // Admission is fetched when absent or within 2 server seconds of expiring.
            if (automatic && (capacity == null || session.serverNow(clock) + 2
                    >= capacity.until))
                capacity = admission(deadline, refreshes);
            List<NativePolicy.Route> candidates = session.catalog.plan(
                    location, capacity == null ? null : capacity.weights, seed,
                    session.serverNow(clock), ordinaryCatalog);
            // An empty plan fails as "no-admission"; a plan whose routes are all marked
            // unavailable ends the loop and fails as "no-route".
            if (candidates.isEmpty())
                throw NativePolicy.error("no-admission");
            NativePolicy.Route candidate = candidates.stream()
                    .filter(route -> !unavailable.contains(route.id))
                    .findFirst().orElse(null);
            if (candidate == null) break;
            attempts++;
            NativePolicy.Route apply = null;
            double proofAt;
            // Batching only happens in automatic mode and only while attempts are at most 5, so a
            // batch cannot push the count past the limit of 6.
            if (automatic && host.initialProofConcurrency() > 1
                    && attempts <= 5) {
                List<NativePolicy.Route> batch = new ArrayList<>();
                for (NativePolicy.Route candidateRoute : candidates) {
                    if (unavailable.contains(candidateRoute.id)) continue;
                    batch.add(candidateRoute);
                    // At most two routes per batch, taken in plan order and skipping those already
                    // marked unavailable.
                    if (batch.size() == 2) break;
                }
                // Both proofs count as attempts. With attempts at 1 and two routes in the batch,
                // attempts become 2 of the 6 allowed.
                attempts += batch.size() - 1;
                // The concurrent proofs work on snapshots of the current state.
                NativeApi.Session probeSession = session;
                NativeRuntime.Plan probePlan = plan;
                long probeRevision = revision;
                for (NativePolicy.Route proofRoute : batch)
                    host.report(null, null, "native.route-check; "
                            + (proofRoute.ordinary() ? "direct" : "bypass"));
                // The proof callback compares against probeRevision and uses the snapshots, not
                // the fields. The second callback lets the race stop on the selection deadline or
                // a network change.
                NativeProofRace.Result<NativePolicy.Route> race = NativeProofRace.check(batch, proofRoute -> {
                            check(probeRevision);
                            boolean reachable = api.probe(probeSession, proofRoute,
                                    probePlan.endpoint(proofRoute));
                            check(probeRevision);
                            probeSession.valid(clock);
                            return reachable;
                        }, () -> selectionCheck(deadline), clock);
                selectionCheck(deadline);
                session.valid(clock);
                for (NativePolicy.Route missing : race.unavailable) {
                    unavailable.add(missing.id);
                    host.report(null, null, "native.route-result; "
                            + (missing.ordinary() ? "direct" : "bypass")
                            + "; unavailable");
                }
                // No route proved reachable; the failed ones are already marked, so the next pass
                // draws new candidates.
                if (race.ready == null) continue;
                apply = race.ready;
                proofAt = race.proofAt;
                host.report(null, null, "native.route-result; "
                        + (apply.ordinary() ? "direct" : "bypass")
                        + "; ready");
            } else {
                host.report(null, null, "native.route-check; "
                        + (candidate.ordinary() ? "direct" : "bypass"));
                boolean reachable;
                // Only a handed-off session tolerates "unauthorized" or "session-expired" here;
                // other failures and failures on opened sessions propagate.
                try {
                    reachable = api.probe(session, candidate,
                            plan.endpoint(candidate));
                } catch (NativePolicy.Failure stale) {
                    // A handed-off session may be stale; treat the failure
                    // as a failed proof and refresh the session below.
                    if (!handed || (!stale.code.equals("unauthorized")
                            && !stale.code.equals("session-expired"))) throw stale;
                    reachable = false;
                }
                selectionCheck(deadline);
                // An unreachable proof on a handed-off session triggers one reopen; handed is
                // cleared first so this branch runs at most once per selection.
                if (!reachable && handed) {
                    handed = false;
                    host.report(null, null, "native.session-handoff-refresh");
                    NativeApi.Session refreshed;
                    try {
                        refreshed = api.open(url, device, relay());
                    } catch (NativePolicy.Failure reopen) {
                        // If the reopen is "unavailable" and the host allows it, this takes the
                        // same manual-configuration exit as the initial open.
                        if (!reopen.code.equals("unavailable")
                                || !host.allowManualApiFallback()) throw reopen;
                        check(revision);
                        session = null;
                        plan = new NativeRuntime.Plan(original, Collections.emptyList());
                        host.apply(plan, revision);
                        host.report(null, null, "native.api-unavailable-manual");
                        return;
                    }
                    selectionCheck(deadline);
                    boolean planChanged = refreshed.catalog.routes.stream()
                            .anyMatch(route -> plan.endpoint(route) == null);
                    session = refreshed;
                    // This match is not caught here, so a location missing from the refreshed
                    // catalog ends the selection with that failure.
                    location = refreshed.catalog.match(new JSONObject(original));
                    if (planChanged) {
                        plan = NativeRuntime.probes(
                                session.catalog, bootstrap);
                        host.apply(plan, revision);
                        unavailable.clear();
                    }
                    // Retrying with the refreshed session uses up no attempt.
                    attempts--;
                    continue;
                }
                session.valid(clock);
                host.report(null, null, "native.route-result; "
                        + (candidate.ordinary() ? "direct" : "bypass")
                        + "; " + (reachable ? "ready" : "unavailable"));
                if (!reachable) {
                    unavailable.add(candidate.id);
                    continue;
                }
                // Proof time for a single probe; the age check below compares against it.
                proofAt = clock.monotonic();
                apply = candidate;
            }

            // Refresh admission close to its expiry and drop the route if
            // the fresh capacity no longer admits it.
            if (capacity != null && session.serverNow(clock) + 2 >= capacity.until) {
                capacity = admission(deadline, refreshes);
                if (capacity.weights.getOrDefault(apply.id, 0) <= 0) {
                    unavailable.add(apply.id);
                    continue;
                }
            }
            // A proof older than 10 s is not trusted. The route is not marked, so a later pass may
            // pick it again at the cost of another attempt.
            if (clock.monotonic() - proofAt >= 10) continue;
            selectionCheck(deadline);
            session.valid(clock);
            // Admission expired in the meantime; the loop goes around so the next pass fetches new
            // capacity.
            if (capacity != null && session.serverNow(clock) >= capacity.until)
                continue;
            // The activating plan is applied before the field is updated, so a throw from apply
            // leaves the old plan recorded.
            NativeRuntime.Plan candidatePlan = plan.activating(apply.configuration);
            host.apply(candidatePlan, revision);
            plan = candidatePlan;
            selectionCheck(deadline);
            // Timeout is the lesser of the traffic budget and the time left; with 8000 ms budget
            // and 3.5 s left it is 3500 ms.
            boolean accepted = host.verifyTraffic(revision,
                    (long) Math.min(
                            trafficBudget(),
                            (deadline - clock.monotonic()) * 1000));
            selectionCheck(deadline);
            session.valid(clock);
            host.report(null, null, "native.traffic-result; "
                    + (apply.ordinary() ? "direct" : "bypass") + "; "
                    + (accepted ? "ready" : "unavailable"));
            if (accepted) {
                ready = apply;
                break;
            }
            // Routes that fail traffic are never retried in this selection.
            unavailable.add(apply.id);
        }
        if (ready == null) throw NativePolicy.error("no-route");
        active = ready;
        // Starting from now, the next tick is due in 15 s and the next steady proof after a fresh
        // jittered interval.
        reset(true);
        host.report(session.catalog.place(active.location), active,
                "native.connected");
    }


    /** Whether this Plan has completed real traffic through the core. */
    public boolean trafficVerified() {
        // True once a route has passed verifyTraffic during preparation; the manual fallback exits
        // leave it false.
        return active != null;
    }

    /**
     * For example, 45000 gives 30000 and a negative value gives 0.
     */
    private long trafficBudget() {
        return Math.max(0, Math.min(30_000, host.trafficBudgetMillis()));
    }

    /**
     * Fails with "cancelled" on a network change or "expired" selection once the monotonic
     * deadline is reached.
     */
    private void selectionCheck(double deadline) throws Exception {
        check(revision);
        if (clock.monotonic() >= deadline)
            throw NativePolicy.error("selection-expired");
    }

    /**
     * Shares one counter across the selection: four capacity calls are allowed and the fifth fails
     * as "capacity-expired". An expired answer is retried once within the same call.
     */
    private NativePolicy.Capacity admission(double deadline, int[] refreshes)
            throws Exception {
        for (int retry = 0; retry < 2; retry++) {
            selectionCheck(deadline);
            session.valid(clock);
            if (refreshes[0]++ >= 4)
                throw NativePolicy.error("capacity-expired");
            // The first fetch is not reported; every later one is reported as a refresh.
            if (refreshes[0] > 1)
                host.report(null, null, "native.admission-refresh");
            try {
                NativePolicy.Capacity result = api.capacity(
                        session, admissionRelay(), false);
                selectionCheck(deadline);
                return result;
            } catch (NativePolicy.Failure e) {
                if (!e.code.equals("capacity-expired") || retry == 1) throw e;
            }
        }
        throw NativePolicy.error("capacity-expired");
    }

    /**
     * Quiet means the ordinary transport without bypass or a private carrier; it lengthens proof
     * intervals and recovery backoff.
     */
    public boolean quiet() {
        return !bypass && !host.privateCarrier() && host.ordinaryTransport();
    }

    /**
     * The check !(jitter >= 0) also maps NaN to 0; jitter 0.5 gives 600 × (0.9 + 0.1) = 600 s.
     */
    private double steadyInterval() {
        double jitter = host.steadyJitter();
        if (!(jitter >= 0)) jitter = 0;
        if (jitter > 1) jitter = 1;
        return STEADY_PROOF_SECONDS
                * (0.9 + 2 * STEADY_SPREAD * jitter);
    }

    /**
     * Health tracking runs on every call. The rest is gated to once per TICK_SECONDS and, when
     * quiet and healthy, to once per steady interval unless a network change forces a proof.
     */
    public void tick() throws Exception {
        host.check();
        if (active == null) return;
        double now = clock.monotonic();
        // Any unhealthy report restarts the stretch; only 10 minutes of unbroken health clear the
        // recovery counters.
        if (!host.healthy()) healthySince = -1;
        else if (healthySince < 0) healthySince = now;
        else if (now - healthySince >= RECOVERY_RESET_SECONDS) {
            recoveries = 0;
            connectionOnlyFailures = 0;
        }
        if (now < nextTick) return;
        nextTick = now + TICK_SECONDS;
        if (!host.online()) return;
        long generation = host.networkRevision();
        // On a new revision the recovery gate is opened, the API is told, the handoff key is
        // recomputed, and a proof is forced.
        if (revision != generation) {
            revision = generation;
            nextTrafficRecovery = 0;
            api.networkChanged();
            handoffKey = handoffKey();
            proofAfterChange = true;
        }
        try {
            if (!proofAfterChange && quiet() && host.healthy()
                    && now < nextProof) return;
            nextProof = now + steadyInterval();
            // A stale session is reopened through the active route's relay and offered for
            // handoff. Either path confirms the revision is unchanged.
            if (!session.fresh(clock)) {
                session = api.open(url, device, sessionRelay());
                check(generation);
                handOver();
            } else check(generation);
            // Looks up a route for the active location; proofAfterChange is cleared only after
            // this lookup succeeds.
            NativePolicy.Route monitor = session.catalog.route(active.location,
                    ordinaryCatalog);
            proofAfterChange = false;
            // A location absent from the catalog or plan is left for the next connection and
            // reported once until it reappears.
            if (monitor == null || plan.endpoint(monitor) == null) {
                if (!catalogDeferredReported)
                    host.report(null, null, "native.catalog-next-connection");
                catalogDeferredReported = true;
                return;
            }
            catalogDeferredReported = false;
            // A failed monitor proof is only reported; recovery is left to recoverTraffic.
            if (!api.probe(session, monitor, plan.endpoint(monitor))) {
                check(generation);
                host.report(null, null, "native.monitor-proof-unavailable");
                return;
            }
            check(generation);
        } catch (NativePolicy.Failure e) {
            // Account and version failures end monitoring by propagating, after host.check gets a
            // chance to throw first.
            if (e.code.equals("revoked") || e.code.equals("unauthorized")
                    || e.code.equals("update-required")
                    || e.code.equals("bypass-maintenance")
                    || SubscriptionClient.restricted(e.code)) { host.check(); throw e; }
            // A network change during the tick is handled by the next tick.
            if (e.code.equals("cancelled")) { host.check(); return; }
            // Rate limiting pushes the next tick to 60 s instead of 15 s.
            if (e.code.equals("rate-limited"))
                nextTick = clock.monotonic() + 60;
            host.report(null, null, "native.monitor-" + e.code);
        } catch (Exception e) {
            host.check();
            host.report(null, null, "native.monitor-format");
        }
    }

    /**
     * Returns true only when the route is working again. The gate is moved forward and the counter
     * raised before trying, so a failed attempt still waits the full delay.
     */
    public boolean recoverTraffic() throws Exception {
        host.check();
        if (active == null || !host.online()
                || clock.monotonic() < nextTrafficRecovery) return false;
        long generation = host.networkRevision();
        if (generation != revision) return false;
        boolean quiet = quiet();
        // Quiet: recoveries 0, 1, 2, 3+ wait 60, 120, 300, 600 s; otherwise always 60 s.
        double delay = quiet
                ? RECOVERY_BACKOFF_SECONDS[Math.min(recoveries,
                        RECOVERY_BACKOFF_SECONDS.length - 1)]
                : TICK_SECONDS * 4;
        nextTrafficRecovery = clock.monotonic() + delay;
        recoveries++;
        host.report(null, null, "native.traffic-recovery-attempt; attempt=" + recoveries
                + "; next-in-s=" + Math.round(delay));
        try {
            if (!session.fresh(clock)) session = api.open(url, device, sessionRelay());
            check(generation);
            NativePolicy.Route recovered = session.catalog.route(active.location,
                    ordinaryCatalog);
            if (recovered == null || plan.endpoint(recovered) == null)
                return false;
            if (!api.probe(session, recovered, plan.endpoint(recovered))) return false;
            check(generation);
            // A non-quiet transport or a changed configuration always takes a full switch.
            if (!quiet || !recovered.configuration.equals(plan.active)) {
                switchTo(recovered, generation);
                return true;
            }

            // Same configuration as before: up to two connection-only retries, then a forced core
            // restart.
            if (!recovered.configuration.equals(connectionOnlyConfiguration))
                connectionOnlyFailures = 0;
            connectionOnlyConfiguration = recovered.configuration;
            if (connectionOnlyFailures >= CONNECTION_ONLY_FAILURES) {
                connectionOnlyFailures = 0;
                host.report(null, null, "native.traffic-recovery; core-restart=true"
                        + "; connection-only-failures=" + CONNECTION_ONLY_FAILURES);
                switchTo(recovered, generation);
                return true;
            }
            // Connection replacement keeps the core running and only re-verifies traffic; failures
            // accumulate toward the restart threshold.
            if (host.replaceConnections()) {
                boolean ready = reconnected(recovered, generation);
                connectionOnlyFailures = ready ? 0 : connectionOnlyFailures + 1;
                return ready;
            }
            connectionOnlyFailures = 0;
            switchTo(recovered, generation);
            return true;
        } catch (NativePolicy.Failure e) {
            check(generation);
            if (e.code.equals("revoked") || e.code.equals("unauthorized")
                    || e.code.equals("update-required")
                    || e.code.equals("bypass-maintenance")
                    || SubscriptionClient.restricted(e.code)) throw e;
            host.report(null, null, "native.traffic-recovery-" + e.code);
            return false;
        }
    }

    /**
     * Verifies traffic on the already-applied plan without re-applying it, and adopts the route
     * only on success.
     */
    private boolean reconnected(NativePolicy.Route route, long generation)
            throws Exception {
        host.report(null, null, "native.traffic-recovery; core-restart=false");
        boolean ready = host.verifyTraffic(generation, trafficBudget());
        check(generation);
        host.report(null, null, "native.traffic-result; "
                + (route.ordinary() ? "direct" : "bypass") + "; "
                + (ready ? "ready" : "unavailable"));
        if (!ready) return false;
        active = route;
        reset(true);
        return true;
    }

    public boolean automatic() { return automatic; }
    /**
     * Empty string while no route is active.
     */
    public String location() { return active == null ? "" : active.location; }

    /**
     * NONE: nothing changed; ROLLED_BACK: a switch failed and the previous route was restored;
     * MOVED: now on a new location.
     */
    public enum Relocation { NONE, ROLLED_BACK, MOVED }

    /**
     * Only automatic, ordinary runs with an active route move. Candidates come from fresh
     * admission, skipping the current location, excluded locations and routes without an endpoint.
     */
    public Relocation relocate(Set<String> excluded) throws Exception {
        host.check();
        if (!automatic || bypass || host.privateCarrier() || active == null
                || !host.online()) return Relocation.NONE;
        long generation = host.networkRevision();
        if (generation != revision) return Relocation.NONE;
        String location = active.location;
        try {
            if (!session.fresh(clock)) session = api.open(url, device, sessionRelay());
            check(generation);
            NativePolicy.Capacity ready = api.capacity(session, admissionRelay(), false);
            check(generation);
            int attempts = 0;
            for (NativePolicy.Route candidate : session.catalog.plan(null,
                    ready.weights, seed(), session.serverNow(clock),
                    ordinaryCatalog)) {
                if (candidate.location.equals(location)
                        || excluded.contains(candidate.location)
                        || plan.endpoint(candidate) == null) continue;
                // At most three candidates are probed; the skipped ones do not count.
                if (attempts++ >= 3) break;
                host.report(null, null, "native.relocation-check; "
                        + (candidate.ordinary() ? "direct" : "bypass"));
                boolean reachable = api.probe(session, candidate, plan.endpoint(candidate));
                check(generation);
                if (!reachable) {
                    host.report(null, null, "native.relocation-result; proof-unavailable");
                    continue;
                }
                // Only the first reachable candidate is tried; a failed switch ends relocation
                // instead of trying the next.
                try {
                    switchTo(candidate, generation);
                } catch (NativePolicy.Failure e) {
                    check(generation);
                    if (e.code.equals("revoked") || e.code.equals("unauthorized")
                            || e.code.equals("update-required")
                            || e.code.equals("bypass-maintenance")
                            || SubscriptionClient.restricted(e.code)) throw e;
                    host.report(null, null, "native.relocation-result; " + e.code);
                    return Relocation.ROLLED_BACK;
                }
                host.report(null, null, "native.relocation-result; moved");
                return Relocation.MOVED;
            }
            host.report(null, null, "native.relocation-result; no-candidate");
            return Relocation.NONE;
        } catch (NativePolicy.Failure e) {
            check(generation);
            if (e.code.equals("revoked") || e.code.equals("unauthorized")
                    || e.code.equals("update-required")
                    || e.code.equals("bypass-maintenance")
                    || SubscriptionClient.restricted(e.code)) throw e;
            host.report(null, null, "native.relocation-" + e.code);
            return Relocation.NONE;
        }
    }

    /**
     * Applies the candidate's configuration, then requires a probe and traffic verification. Any
     * failure after the apply restores the previous plan and route before rethrowing.
     */
    private void switchTo(NativePolicy.Route candidate, long generation) throws Exception {
        check(generation);
        session.valid(clock);
        if (candidate == null || plan.endpoint(candidate) == null)
            throw NativePolicy.error("format");
        NativeRuntime.Plan previous = plan;
        NativePolicy.Route previousRoute = active;
        NativeRuntime.Plan next = plan.activating(
                candidate.configuration);
        // Failures before the new plan is installed are rethrown without rollback, since nothing
        // changed.
        boolean applied = false;
        try {
            host.apply(next, generation);
            plan = next;
            active = candidate;
            applied = true;
            host.report(session.catalog.place(active.location), active, "native.switching");
            if (!api.probe(session, candidate, plan.endpoint(candidate)))
                throw NativePolicy.error("unavailable");
            check(generation);
            if (!host.verifyTraffic(generation, trafficBudget()))
                throw NativePolicy.error("unavailable");
            check(generation);
            session.valid(clock);
            host.report(session.catalog.place(active.location), active, "native.switched");
            reset(true);
            connectionOnlyFailures = 0;
        } catch (Exception failure) {
            // On a network change this throws "cancelled" and skips the rollback, leaving the new
            // plan and route in place.
            check(generation);
            if (!applied) throw failure;
            host.apply(previous, generation);
            plan = previous;
            active = previousRoute;
            reset(true);
            connectionOnlyFailures = 0;
            host.report(session.catalog.place(previousRoute.location), previousRoute,
                    "native.switch-rolled-back");
            throw failure;
        }
    }

    /**
     * Restarts both timers from now; callers use it after a route is confirmed or restored.
     */
    private void reset(boolean steady) {
        double now = clock.monotonic();
        nextTick = now + TICK_SECONDS;
        nextProof = now + steadyInterval();
    }
}
