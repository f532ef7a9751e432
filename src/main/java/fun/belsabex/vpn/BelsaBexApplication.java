/*
 * Stores the appearance choice in the "settings" preferences and maps it to an AppCompat night
 * mode, reading any unknown value as "system". On process creation it starts history, loads the
 * remote location catalog, runs update cleanup (logging when it reports work still pending) and
 * then applies the appearance. Memory-pressure callbacks flush the journal. It also holds one
 * launch connection policy for the whole process.
 */
package fun.belsabex.vpn;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import fun.belsabex.vpn.core.LaunchConnectionPolicy;

public final class BelsaBexApplication extends Application {
    static String appearance(Context context) {
        String value = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("appearance", "system");
        // Any other stored value, and a missing key, becomes "system", so callers only ever see
        // these four values.
        if ("light".equals(value) || "oled".equals(value) || "dark".equals(value)) return value;
        return "system";
    }

    static boolean oled(Context context) {
        return "oled".equals(appearance(context));
    }

    static boolean light(Context context) {
        return "light".equals(appearance(context));
    }

    static void applyAppearance(Context context) {
        String value = appearance(context);
        // oled is not light, so both oled and dark map to MODE_NIGHT_YES; they differ only where
        // callers check oled().
        AppCompatDelegate.setDefaultNightMode("system".equals(value)
                ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : light(context)
                ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
    }

    /** Shared by the whole process. */
    static final LaunchConnectionPolicy launchConnection = new LaunchConnectionPolicy();

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.startHistory(this);
        RemoteLocationCatalog.load(this);
        if (!Updates.cleanupAtProcessStart(this)) AppState.log("update.cleanup-pending");
        applyAppearance(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppState.flushJournal();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppState.flushJournal();
    }
}
