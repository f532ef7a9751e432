package fun.belsabex.vpn.platform;

/**
 * Coalesces foreground-service notification updates. Changed content within the
 * same state is published at most once per interval while the screen is on and
 * held while the screen is off; state changes are published immediately.
 */
public final class NotificationUpdates {
    /** Minimum interval between updates that keep the same state. */
    public static final long MIN_INTERVAL_MS = 15_000L;

    private boolean posted;
    private boolean pending;
    private boolean refresh;
    private boolean screenOn = true;
    private String state;
    private String content;
    private long postedAt;

    /**
     * screenOn and postedAt are kept; because posted is cleared, the next post publishes
     * unconditionally.
     */
    public synchronized void reset() {
        posted = pending = refresh = false;
        state = content = null;
    }

    /**
     * @return true when the caller should publish the current notification now.
     */
    public synchronized boolean post(String nextState, String nextContent, boolean interactive, long now) {
        screen(interactive);
        if (!posted) {
            shown(nextState, nextContent, now);
            return true;
        }
        // Unchanged content has nothing to publish; the new state is recorded and any held change
        // dropped.
        if (nextContent.equals(content)) {
            state = nextState;
            pending = refresh = false;
            return false;
        }
        // Same state: hold the change while the screen is off, or while it is on until the
        // interval passes or a refresh is owed. A state change falls through and publishes at
        // once.
        if (nextState.equals(state) && (!interactive || !refresh && !elapsed(now))) {
            pending = true;
            return false;
        }
        shown(nextState, nextContent, now);
        return true;
    }

    /** True only while a changed value is waiting for its deadline or for the screen. */
    public synchronized boolean waiting() {
        return pending;
    }

    /**
     * @return true when a held update should be published now. Turning the
     * screen on releases a held update immediately.
     */
    public synchronized boolean due(boolean interactive, long now) {
        screen(interactive);
        return pending && interactive && (refresh || elapsed(now));
    }

    private void screen(boolean interactive) {
        // Turning the screen on marks a held update for immediate release.
        if (interactive && !screenOn) refresh = pending;
        screenOn = interactive;
    }

    private boolean elapsed(long now) {
        // A clock earlier than postedAt counts as elapsed, so a backward jump cannot hold updates
        // indefinitely.
        return now < postedAt || now - postedAt >= MIN_INTERVAL_MS;
    }

    private void shown(String nextState, String nextContent, long now) {
        state = nextState;
        content = nextContent;
        postedAt = now;
        posted = true;
        pending = refresh = false;
    }
}
