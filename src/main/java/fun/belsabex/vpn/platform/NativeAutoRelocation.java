/*
 * Decides when an automatic relocation search may start and caps how many searches and moves
 * happen. sample counts unhealthy samples only after replaced() has been called for the current
 * revision, and due needs at least two such failures, fewer than two moves, fewer than four
 * searches and the search interval elapsed. searched, moved and rolledBack use up the budgets, and
 * moved puts the left ingress on a cooling list that excluded reports until it expires. Every
 * method synchronizes on the instance.
 */
package fun.belsabex.vpn.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Bounded bookkeeping for automatic relocation searches and moves. */
public final class NativeAutoRelocation {
    public static final int FAILURES_AFTER_REPLACEMENT = 2;
    public static final int MAX_MOVES = 2;
    public static final int MAX_SEARCHES = 4;
    public static final long SEARCH_INTERVAL_MS = 120_000;
    public static final long COOLING_MS = 600_000;

    /**
     * Maps each left ingress to the time, in the same units as now, at which its cooling ends.
     */
    private final Map<String, Long> left = new HashMap<>();
    private long revision = -1, nextSearch;
    private int failures, moves, searches;
    private boolean replaced;

    /**
     * Counts unhealthy samples after a replacement; a new revision or a
     * healthy sample resets the count.
     */
    public synchronized void sample(boolean healthy, long sampleRevision) {
        if (sampleRevision != revision) {
            revision = sampleRevision;
            failures = 0;
            replaced = false;
        }
        if (healthy) {
            failures = 0;
            replaced = false;
        } else if (replaced && failures < 1000) {
            failures++;
        }
    }

    public synchronized void replaced() {
        replaced = true;
    }

    public synchronized boolean due(long now, boolean enabled, boolean privateMode,
                                    boolean foreground) {
        // A nextSearch more than one interval ahead, as happens when now moves backwards, is
        // pulled in to now plus the interval.
        if (nextSearch - now > SEARCH_INTERVAL_MS) nextSearch = now + SEARCH_INTERVAL_MS;
        return enabled && privateMode && foreground
                && failures >= FAILURES_AFTER_REPLACEMENT
                && moves < MAX_MOVES && searches < MAX_SEARCHES && now >= nextSearch;
    }

    public synchronized void searched(long now) {
        searches++;
        nextSearch = now + SEARCH_INTERVAL_MS;
    }

    public synchronized void moved(String fromIngress, long now) {
        moves++;
        failures = 0;
        replaced = false;
        if (fromIngress != null && !fromIngress.isEmpty()) {
            // Example: a move at 1_000_000 keeps that ingress excluded until 1_600_000.
            left.put(fromIngress, now + COOLING_MS);
        }
    }

    /** A rollback counts against the move budget. */
    public synchronized void rolledBack() {
        moves++;
    }

    /**
     * Removes expired entries first, then returns a new set so callers cannot change the cooling
     * list.
     */
    public synchronized Set<String> excluded(long now) {
        Iterator<Map.Entry<String, Long>> iterator = left.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() <= now) iterator.remove();
        }
        return new HashSet<>(left.keySet());
    }

    public synchronized int moves() { return moves; }
    public synchronized int searches() { return searches; }
}
