/*
 * Runs up to three start attempts through a caller-supplied Host, which creates each Attempt,
 * reports the remaining budget and may end the run by throwing from check. A started attempt is
 * polled with ready(100) until it reports true. Any failure stops that attempt, and only a few
 * named setup errors lead to another one.
 */
package fun.belsabex.vpn.platform;

public final class RtcStartup {
    public interface Attempt {
        void start() throws Exception;
        boolean ready(int timeoutMs) throws Exception;
        void stop() throws Exception;
    }

    public interface Host {
        long remaining();
        void check() throws Exception;
        Attempt create() throws Exception;
        void retry(int attempt, String message) throws Exception;
    }

    private RtcStartup() {
    }

    public static void run(Host host) throws Exception {
        for (int attempt = 1; ; ++attempt) {
            host.check();
            if (host.remaining() <= 0) throw new Exception("vpn.rtc-unavailable");
            Attempt current = host.create();
            try {
                host.check();
                current.start();
                // Running out of budget or a throw from check inside the try lands in the catch,
                // so the attempt is stopped. The message "vpn.rtc-unavailable" is not retryable
                // and is rethrown.
                while (!current.ready(100)) {
                    host.check();
                    if (host.remaining() <= 0) {
                        throw new Exception("vpn.rtc-unavailable");
                    }
                }
                host.check();
                if (host.remaining() <= 0) throw new Exception("vpn.rtc-unavailable");
                return;
            } catch (Exception failure) {
                current.stop();
                host.check();
                if (!mayRetry(failure.getMessage(), attempt, host.remaining())) {
                    throw failure;
                }
                host.retry(attempt + 1, failure.getMessage());
            }
        }
    }

    /**
     * Allows a retry only after attempt 1 or 2, with remaining() at least 20000, for one of three
     * setup messages. So a failure of the third attempt is always final.
     */
    static boolean mayRetry(String message, int attempt, long remaining) {
        return attempt > 0
                && attempt < 3
                && remaining >= 20_000
                && ("vpn.rtc.control-handshake".equals(message)
                || "vpn.rtc.rtc-connect".equals(message)
                || "vpn.rtc.rtc-setup".equals(message));
    }
}
