/*
 * Tracks the one HTTPS connection of a probe so that it can be cancelled from another thread.
 * cancel hands the disconnect to an executor so the caller never blocks on it. A connection
 * attached after cancel is disconnected at once. finish releases and disconnects the attached
 * connection. The first disconnect or scheduling failure runs the failure callback once.
 */
package fun.belsabex.vpn;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class HttpsProbeCancellation {
    /**
     * At most two daemon threads with no queue. When both are busy, the abort policy makes execute
     * throw, and cancel reports that as a close failure.
     */
    private static final ExecutorService closes = new ThreadPoolExecutor(
            0, 2, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "belsabex-probe-close");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    private HttpURLConnection connection;
    private boolean cancelled;
    private volatile boolean closeFailed;
    private final Executor closeExecutor;
    private final Runnable closeFailure;

    HttpsProbeCancellation(Runnable closeFailure) {
        this(closes, closeFailure);
    }

    HttpsProbeCancellation(Executor closeExecutor, Runnable closeFailure) {
        if (closeExecutor == null || closeFailure == null) {
            throw new IllegalArgumentException("probe.closer");
        }
        this.closeExecutor = closeExecutor;
        this.closeFailure = closeFailure;
    }

    /**
     * Only one connection may be attached. The disconnect for a late attach runs outside the lock.
     */
    boolean attach(HttpURLConnection value) {
        if (value == null) throw new IllegalArgumentException("probe.connection");
        synchronized (this) {
            if (!cancelled) {
                if (connection != null) throw new IllegalStateException("probe.owner");
                connection = value;
                return true;
            }
        }
        disconnect(value);
        return false;
    }

    /**
     * Only the first call acts, and the disconnect runs on the executor rather than the caller's
     * thread.
     */
    void cancel() {
        final HttpURLConnection current;
        synchronized (this) {
            if (cancelled) return;
            cancelled = true;
            current = connection;
        }
        if (current != null) {
            try {
                closeExecutor.execute(() -> disconnect(current));
            } catch (RuntimeException ignored) {
                reportFailure();
            }
        }
    }

    void finish(HttpURLConnection value) {
        synchronized (this) {
            // Ignores any connection other than the one attached.
            if (value == null || connection != value) return;
            connection = null;
        }
        disconnect(value);
    }

    boolean closeFailed() { return closeFailed; }

    /**
     * Sets the flag under the lock so the callback runs only once. Exceptions from the callback
     * are swallowed.
     */
    private void reportFailure() {
        synchronized (this) {
            if (closeFailed) return;
            closeFailed = true;
        }
        try {
            closeFailure.run();
        } catch (RuntimeException ignored) {
        }
    }

    private void disconnect(HttpURLConnection value) {
        if (value == null) return;
        try {
            value.disconnect();
        } catch (RuntimeException ignored) {
            reportFailure();
        }
    }
}
