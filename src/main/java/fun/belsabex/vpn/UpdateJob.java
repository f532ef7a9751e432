/*
 * Job service that runs one background update check off the main thread and passes the result to
 * the main thread to notify and finish. Each start increments generation and captures it as a
 * token. onStopJob and onDestroy also increment it, so a result posted after a stop, or after a
 * newer start, no longer matches and is dropped.
 */
package fun.belsabex.vpn;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class UpdateJob extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int generation;
    private Future<?> task;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        var token = ++generation;
        task = worker.submit(() -> {
            Updates.Offer offer = null;
            boolean failed = false;
            try {
                offer = UpdateChecks.check(getApplicationContext(), false);
            } catch (Exception ignored) {
                failed = true;
            }
            var result = offer;
            var rescheduleFailure = failed;
            main.post(() -> {
                // Results of a stopped or superseded run are dropped.
                if (token != generation) return;
                UpdateChecks.notifyAvailable(this, result);
                // A failed check asks the scheduler to retry; a success or a throttled cache hit
                // does not.
                jobFinished(parameters, rescheduleFailure);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        generation++;
        if (task != null) task.cancel(true);
        // Returning true asks the scheduler to run the stopped job again.
        return true;
    }

    @Override
    public void onDestroy() {
        generation++;
        worker.shutdownNow();
        super.onDestroy();
    }
}
