/*
 * Decides after a core exit whether to restart, wait or give up. Restart needs a first exit and
 * 1000 ms since the last restart; give up comes 5000 ms after start.
 */
package fun.belsabex.vpn.platform;

public final class NativeStartRestart {
    public static final long SETTLE_MS = 1_000L, LIMIT_MS = 5_000L;
    public enum Step { WAIT, RESTART, GIVE_UP }
    private NativeStartRestart() {}
    public static Step step(long elapsed, long started, long lastRestart, boolean firstExit) {
        if (firstExit && elapsed - lastRestart >= SETTLE_MS) return Step.RESTART;
        if (elapsed - started >= LIMIT_MS) return Step.GIVE_UP;
        return Step.WAIT;
    }
}
