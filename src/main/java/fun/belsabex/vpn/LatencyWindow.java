/*
 * Gives the whole seconds left until a deadline, rounded up, or 0 outside the ten-second window.
 */
package fun.belsabex.vpn;

final class LatencyWindow {
    static final long DURATION_MS = 10_000;

    static int remaining(long until, long now) {
        if (until <= now || until - now > DURATION_MS) return 0;
        return (int) ((until - now + 999) / 1_000);
    }
}
