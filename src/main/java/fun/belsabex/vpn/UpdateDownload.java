/*
 * Runs at most one APK download at a time on one background thread and publishes its state through
 * static volatile fields that other code can poll. start() resets the fields and sets running
 * before queuing the task. The task clears running when it ends, with error still empty on success
 * or set to an "update." key on failure.
 */
package fun.belsabex.vpn;

import android.content.Context;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UpdateDownload {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static volatile boolean running;
    static volatile Updates.Offer offer;
    static volatile int percent;
    static volatile String error = "";

    private UpdateDownload() {}

    static synchronized void start(Context context, Updates.Offer selected) {
        if (running) return;
        var application = context.getApplicationContext();
        offer = selected;
        percent = 0;
        error = "";
        running = true;
        worker.execute(() -> {
            try {
                Updates.download(application, selected,
                    (downloaded, total) -> percent = (int) (downloaded * 100 / total));
            } catch (Exception failure) {
                String message = AppState.safeError(failure);
                // Messages that are not already "update." keys become a timeout or network key.
                if (!message.startsWith("update."))
                    message = failure instanceof SocketTimeoutException
                        ? "update.timeout" : "update.network";
                error = message;
                AppState.log(error);
            } finally {
                running = false;
            }
        });
    }
}
