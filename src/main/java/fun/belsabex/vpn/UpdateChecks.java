/*
 * Keeps the automatic-update switch, the last offer found and the check bookkeeping in the
 * "updates" preferences, and uses them to throttle background checks, keep one periodic job
 * registered and post one notification per build. check() records an attempt before calling
 * Updates.check, then marks success and caches or clears the offer. cached() rebuilds that offer
 * and hides it when its minSdk is above the device's SDK. setEnabled reschedules right away, and
 * notifyAvailable stores the last build code it announced so that repeated job runs do not alert
 * again.
 */
package fun.belsabex.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

final class UpdateChecks {
    /**
     * Extra set on the MainActivity intent that the notification opens.
     */
    static final String OPEN_UPDATE = "showUpdate";
    static final int JOB_ID = 2401, NOTICE_ID = 2402;
    /**
     * Six hours is 21,600,000 ms; RETRY_INTERVAL's fifteen minutes is 900,000 ms.
     */
    static final long CHECK_INTERVAL = 6L * 60 * 60 * 1000;
    static final long RETRY_INTERVAL = 15L * 60 * 1000;

    private UpdateChecks() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        // Defaults to true, so automatic checks stay on until the user turns them off.
        return prefs(context).getBoolean("automatic", true);
    }

    static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("automatic", enabled).apply();
        // Rescheduling after the write lets schedule() read the new value: it cancels the job when
        // disabled and registers it when enabled.
        schedule(context);
        if (!enabled) NotificationManagerCompat.from(context).cancel(NOTICE_ID);
    }

    static Updates.Offer cached(Context context) {
        try {
            // A missing or unparsable stored offer ends in the catch and yields null.
            var offer = new Updates.Offer(new JSONObject(prefs(context).getString("offer", "")));
            return offer.minSdk <= Build.VERSION.SDK_INT ? offer : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps one persisted periodic job of twelve hours that needs any network, or cancels it when
     * automatic checks are off.
     */
    static void schedule(Context context) {
        try {
            var scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (!enabled(context)) {
                scheduler.cancel(JOB_ID);
                return;
            }
            // Returns if the job is already pending, so repeated calls do not register it again.
            for (var job : scheduler.getAllPendingJobs())
                if (job.getId() == JOB_ID) return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(12L * 60 * 60 * 1000)
                .setPersisted(true)
                .build());
        } catch (RuntimeException ignored) {
            // Scheduling is optional; a failure is only logged.
            AppState.log("update.schedule-unavailable");
        }
    }

    // Background checks are throttled: six hours after a successful check,
    // fifteen minutes after a failed one. Manual checks always go out.
    static synchronized Updates.Offer check(Context context, boolean manual) throws Exception {
        // With automatic checks off, a background call makes no request and returns whatever is
        // cached.
        if (!manual && !enabled(context)) return cached(context);
        var prefs = prefs(context);
        long now = System.currentTimeMillis();
        long lastAttempt = prefs.getLong("lastAttempt", 0);
        long interval = prefs.getBoolean("lastSuccess", false)
            ? CHECK_INTERVAL : RETRY_INTERVAL;
        // Example: after a success at 10:00, a background call at 13:00 falls inside the six-hour
        // window and gets the cached offer. After a failure at 10:00, a call at 10:20 is past
        // fifteen minutes and checks again. If the clock now reads earlier than lastAttempt, the
        // window is ignored.
        if (!manual && lastAttempt > 0 && now >= lastAttempt && now - lastAttempt < interval)
            return cached(context);

        // Written before the request, so if Updates.check throws, lastSuccess stays false and the
        // next background check waits only RETRY_INTERVAL.
        prefs.edit().putLong("lastAttempt", now).putBoolean("lastSuccess", false).apply();
        var offer = Updates.check();
        var edit = prefs.edit().putBoolean("lastSuccess", true);
        // With no offer the cache is cleared, so cached() then returns null.
        if (offer == null) edit.remove("offer");
        else edit.putString("offer", offer.json().toString());
        edit.apply();
        if (offer == null) NotificationManagerCompat.from(context).cancel(NOTICE_ID);
        return offer;
    }

    static void notifyAvailable(Context context, Updates.Offer offer) {
        if (!enabled(context) || offer == null) return;
        var prefs = prefs(context);
        // An offer whose build code is not above the last one announced posts nothing.
        if (prefs.getInt("notifiedBuild", 0) >= offer.code) return;
        var manager = NotificationManagerCompat.from(context);
        // Returns without recording the build, so a later call can still notify once notifications
        // are allowed.
        if (!manager.areNotificationsEnabled()) return;
        // The language setting defaults to "ru"; only "en" selects the English text.
        var english = "en".equals(context.getSharedPreferences("settings",
            Context.MODE_PRIVATE).getString("language", "ru"));
        // Channels exist from Android 8; creating one again with the same ID does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("updates", english ? "App updates"
                    : "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT));
        var opening = new Intent(context, MainActivity.class)
            .putExtra(OPEN_UPDATE, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code and FLAG_UPDATE_CURRENT make every notification reuse one
        // PendingIntent.
        var intent = PendingIntent.getActivity(context, NOTICE_ID, opening,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Posting may still be denied at runtime; that is silently ignored.
        try {
            manager.notify(NOTICE_ID, new NotificationCompat.Builder(context, "updates")
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(
                    (english ? "Update available: " : "Доступно обновление ") + offer.version)
                .setContentText(english ? "Open Lumaro Connect to download and install."
                    : "Откройте Lumaro Connect, чтобы скачать и установить.")
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build());
            // Recorded only after notify succeeds, so a denied post is tried again on the next
            // call.
            prefs.edit().putInt("notifiedBuild", offer.code).apply();
        } catch (SecurityException ignored) {
        }
    }
}
