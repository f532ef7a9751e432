/*
 * Turns a lifecycle event into at most one status string per request. After filtering the event,
 * it reads a snapshot on the worker while the timer races it. Whichever result comes first is
 * passed on: sampled, timeout, busy or retired. ready and stop are accepted once per sampler, and
 * health-failed at most once every 5000 ms. Returns false when the event is filtered out, or for
 * events other than stop when no timer is available.
 */
package fun.belsabex.vpn.platform;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Deadline-bounded snapshot reader for lifecycle events. */
public final class NativeSnapshotSampler {
    public interface Reader { String read() throws Exception; }
    private final long timeoutMillis;
    private long lastHealth = -1;
    private boolean ready, stop;
    public NativeSnapshotSampler() { this(200); }
    NativeSnapshotSampler(long timeoutMillis) { this.timeoutMillis = timeoutMillis; }
    public synchronized boolean request(String event, long elapsedRealtimeMillis, Executor worker,
                                        ScheduledExecutorService timer, BooleanSupplier stillActive,
                                        Reader reader, BooleanSupplier coreRunning,
                                        Consumer<String> consumer) {
        boolean isStop = "stop".equals(event);
        // stop is sampled even after the session is no longer active, so it can still report being
        // retired.
        if (!isStop && !stillActive.getAsBoolean()) return false;
        if ("ready".equals(event)) { if (ready) return false; ready = true; }
        else if ("stop".equals(event)) { if (stop) return false; stop = true; }
        else if ("health-failed".equals(event)) {
            // lastHealth starts at -1, so the first health-failed passes. After one at 1000, one
            // at 5999 is dropped and one at 6000 passes.
            if (lastHealth >= 0 && elapsedRealtimeMillis - lastHealth < 5000) return false;
            lastHealth = elapsedRealtimeMillis;
        } else { throw new IllegalArgumentException("snapshot.event"); }
        AtomicBoolean done = new AtomicBoolean();
        Consumer<String> once = status -> {
            if (!done.compareAndSet(false, true)) return;
            // Only the first result counts; once retired, only a stop still reports.
            if (stillActive.getAsBoolean()) consumer.accept(status);
            else if (isStop) consumer.accept("result=retired-before-sample");
        };
        if (!stillActive.getAsBoolean()) { once.accept("result=retired-before-sample"); return true; }
        final ScheduledFuture<?> timeout;
        try {
            timeout = timer.schedule(() -> once.accept("result=timeout"),
                    timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException error) {
            // Without a timer only a stop still reports.
            if (isStop) once.accept("result=unavailable");
            return isStop;
        }
        try {
            worker.execute(() -> {
            try {
                // done and stillActive are checked again after each slow step, so work stops early
                // once a timeout has reported or the session has retired.
                if (done.get()) return;
                if (!stillActive.getAsBoolean()) { once.accept("result=retired-before-sample");
                    return; }
                String sessions = reader.read();
                if (done.get()) return;
                if (!stillActive.getAsBoolean()) { once.accept("result=retired-before-sample");
                    return; }
                boolean running = coreRunning.getAsBoolean();
                if (done.get()) return;
                String result;
                try {
                    result = "result=ok; " + NativePathSnapshot.format(sessions)
                            + "; core-running-now=" + running + "; sample-nonatomic=true";
                } catch (Exception error) { result = "result=invalid"; }
                once.accept(result);
            } catch (Exception error) {
                once.accept("result=unavailable");
            } finally { timeout.cancel(false); }
            });
        } catch (RejectedExecutionException error) { timeout.cancel(false);
            once.accept("result=busy"); }
        return true; }
}
