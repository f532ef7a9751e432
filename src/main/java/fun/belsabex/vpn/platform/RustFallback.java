package fun.belsabex.vpn.platform;

/**
 * Decides whether the device is temporarily downgraded from the Rust core.
 *
 * <p>Pure state machine over injected ports: a persistent store, a clock and a
 * journal. Markers written around loading, stopping and running are read once
 * per instance; a marker left behind by a previous process counts as a death and
 * earns a strike, as does a failed start. A second strike within
 * {@link #STRIKE_WINDOW_MS} of the first arms a {@link #FALLBACK_MS} downgrade;
 * an isolated strike simply expires with its window. The downgrade clears itself
 * once its timer runs out.</p>
 */
public final class RustFallback {
    /** Length of the downgrade armed by the second strike. */
    public static final long FALLBACK_MS = 7 * 24 * 60 * 60 * 1000L;
    /** Two strikes within this window arm the downgrade. */
    public static final long STRIKE_WINDOW_MS = 24 * 60 * 60 * 1000L;
    /** Strikes needed to arm the downgrade. */
    public static final int STRIKES = 2;

    public static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public static final long RUN_CLEARS_MS = 60_000L;

    // Store keys.
    static final String STOPPING = "rust-stopping-since";
    static final String LOADING = "rust-loading-since";
    static final String MARKER = "rust-running-since";
    static final String COUNT = "go-strikes";
    static final String UNTIL = "go-until";
    static final String LAST_STRIKE = "rust-last-strike";

    /** Persistent key/value store; 0 means unset. */
    public interface Store {
        long get(String key);
        void put(String key, long value);
    }

    public interface Clock {
        long now();
    }

    public interface Journal {
        void log(String event);
    }

    private final Store store;
    private final Clock clock;
    private final Journal journal;
    private boolean checked;
    private long token;
    private long failedAttempt;
    private boolean failedOnce;

    public RustFallback(Store store, Clock clock, Journal journal) {
        this.store = store;
        this.clock = clock;
        this.journal = journal;
    }

    /**
     * @return days still downgraded (0 = not downgraded), rounded up, so a
     * partial final day counts as one.
     */
    public synchronized int daysLeft() {
        // Leftover markers are turned into a strike first, so a death in the previous process can
        // arm the downgrade before UNTIL is read.
        checkOnce();
        long until = store.get(UNTIL);
        if (until == 0) return 0;
        long now = clock.now();
        if (now >= until) {
            // Expired: self-clear, then the device earns a fresh pair of strikes.
            store.put(COUNT, 0);
            store.put(LAST_STRIKE, 0);
            store.put(UNTIL, 0);
            return 0;
        }
        long remaining = until - now;
        // Clamp a timer that reaches further ahead than one downgrade window.
        if (remaining > FALLBACK_MS) {
            store.put(UNTIL, now + FALLBACK_MS);
            remaining = FALLBACK_MS;
        }
        // Ceiling division: 1 ms left gives 1, and 6 days plus 1 hour gives 7. remaining is at
        // most seven days here, so the result fits an int.
        return (int) ((remaining + DAY_MS - 1) / DAY_MS);
    }

    /** Whether the downgrade is currently in effect. */
    public synchronized boolean active() {
        return daysLeft() > 0;
    }

    /** Current strike count: at least 1 while downgraded, else 1 for a strike inside its window, else 0. */
    public synchronized int strikes() {
        checkOnce();
        // Never 0 while a timer is set, even if COUNT was never stored.
        if (store.get(UNTIL) != 0) return (int) Math.max(1, store.get(COUNT));
        long stamp = store.get(LAST_STRIKE);
        long now = clock.now();
        // A stamp later than now, as after the clock moves back, is not counted.
        return stamp > 0 && now >= stamp && now - stamp <= STRIKE_WINDOW_MS ? 1 : 0;
    }

    /** Marks a start attempt as running and returns its token. */
    public synchronized long starting() {
        checkOnce();
        // Tokens are strictly increasing and never 0.
        token = Math.max(Math.max(1, clock.now()), token + 1);
        // If the process dies before stopped, ran or startFailed clears this, the next instance's
        // checkOnce strikes for it.
        store.put(MARKER, token);
        return token;
    }

    /**
     * Records a failed start; at most one strike per token.
     * @return whether the downgrade is now armed
     */
    public synchronized boolean startFailed(long token) {
        checkOnce();
        store.put(MARKER, 0);
        // failedOnce is needed because failedAttempt starts at 0. Repeating the call for the same
        // token adds no second strike.
        if (!failedOnce || failedAttempt != token) {
            failedOnce = true;
            failedAttempt = token;
            strike("start-failed");
        }
        return store.get(UNTIL) != 0;
    }

    /** A deliberate stop is never a death. */
    public synchronized void stopped() {
        checkOnce();
        store.put(MARKER, 0);
    }

    /** Clears the running marker, but only if it still belongs to the given attempt. */
    public synchronized void ran(long attempt) {
        checkOnce();
        // A late call for an older attempt leaves a newer attempt's marker in place.
        if (attempt != 0 && store.get(MARKER) == attempt) store.put(MARKER, 0);
    }

    public synchronized void loading() {
        checkOnce();
        // Floored to 1 because 0 means unset in the store.
        store.put(LOADING, Math.max(1, clock.now()));
    }

    public synchronized void loadReturned() {
        checkOnce();
        store.put(LOADING, 0);
    }

    public synchronized void stopping() {
        checkOnce();
        store.put(STOPPING, Math.max(1, clock.now()));
    }

    public synchronized void stopReturned() {
        checkOnce();
        store.put(STOPPING, 0);
    }

    /** Whether a running marker is set. */
    public synchronized boolean marked() {
        // Does not run checkOnce, so it can report a marker left by a previous process.
        return store.get(MARKER) != 0;
    }

    /** Reads the death markers at most once per instance and strikes for a leftover one. */
    private void checkOnce() {
        if (checked) return;
        checked = true;
        String site;
        // Only one strike per check: loading takes precedence over stopping, and stopping over
        // running.
        if (store.get(LOADING) != 0) {
            site = "died-loading";
        } else if (store.get(STOPPING) != 0) {
            site = "died-stopping";
        } else if (store.get(MARKER) != 0) {
            site = "died-running";
        } else {
            return;
        }
        // All three are cleared so another instance does not count the same death again.
        store.put(LOADING, 0);
        store.put(STOPPING, 0);
        store.put(MARKER, 0);
        strike(site);
    }

    private void strike(String site) {
        // Logged even when the strike is ignored below.
        journal.log("rust.strike; cause=" + site);
        // No strike is counted while a downgrade is already active.
        if (store.get(UNTIL) != 0) return;
        long now = clock.now();
        long last = store.get(LAST_STRIKE);
        // The window is inclusive, so a second strike exactly 24 hours after the first still arms
        // the downgrade.
        if (last > 0 && now >= last && now - last <= STRIKE_WINDOW_MS) {
            store.put(UNTIL, now + FALLBACK_MS);
            store.put(COUNT, STRIKES);
            // Cleared so that two new strikes are needed after the downgrade expires.
            store.put(LAST_STRIKE, 0);
        } else {
            // Floored positive, since 0 means no strike recorded.
            store.put(LAST_STRIKE, Math.max(1, now));
        }
    }
}
