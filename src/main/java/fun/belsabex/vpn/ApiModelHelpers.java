/*
 * Static pass-through helpers, each calling one Android platform or Material component method with
 * the given arguments and returning its result. They cover notification channels, the preferences
 * and quick settings tile of VpnTileService, the main executor of MainActivity, SNI host names,
 * autofill, starting in the foreground, and the always-on and lockdown queries of TunnelService.
 * The class holds no state, so its methods can be called in any order.
 */
package fun.belsabex.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import com.google.android.material.textfield.TextInputEditText;

import java.util.concurrent.Executor;

import javax.net.ssl.SNIHostName;

public final class ApiModelHelpers {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static SharedPreferences preferences(VpnTileService service, String name, int mode) {
        return service.getSharedPreferences(name, mode);
    }

    public static Tile tile(VpnTileService service) {
        return service.getQsTile();
    }

    public static Executor mainExecutor(MainActivity activity) {
        return activity.getMainExecutor();
    }

    public static SNIHostName sniHostName(String hostname) {
        return new SNIHostName(hostname);
    }

    /**
     * Empty body; a call has no effect.
     */
    public static void nothing() {
    }

    public static void setImportantForAutofill(TextInputEditText field, int mode) {
        field.setImportantForAutofill(mode);
    }

    /**
     * This forwards to the three-argument startForeground that takes a foreground service type,
     * the form added in API 29.
     */
    public static void startForeground(
            TunnelService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    /**
     * The PendingIntent overload of startActivityAndCollapse exists from API 34; the Intent
     * overload below is the older form.
     */
    public static void startActivityAndCollapse(VpnTileService service, PendingIntent intent) {
        service.startActivityAndCollapse(intent);
    }

    public static void startActivityAndCollapse(VpnTileService service, Intent intent) {
        service.startActivityAndCollapse(intent);
    }

    public static void unlockAndRun(VpnTileService service, Runnable action) {
        service.unlockAndRun(action);
    }

    public static boolean isAlwaysOn(TunnelService service) {
        return service.isAlwaysOn();
    }

    public static boolean isLocked(VpnTileService service) {
        return service.isLocked();
    }

    public static boolean isLockdownEnabled(TunnelService service) {
        return service.isLockdownEnabled();
    }
}
