/*
 * Decides what one tap on the quick settings tile does from the current connection phase: stop an
 * active tunnel, start the remembered profile, wait while a stop is in progress, or send the user
 * to the app when it cannot start unattended.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;

final class QuickTileActions {
    enum Result {STARTED, STOPPED, OPEN_APP, WAIT}

    static Result toggle(Context context) {
        var phase = AppState.connection.phase();
        if (phase == ConnectionLifecycle.Phase.STOPPING) return Result.WAIT;
        // Any phase other than idle or failed counts as active, so the tap stops it.
        if (phase != ConnectionLifecycle.Phase.IDLE
                && phase != ConnectionLifecycle.Phase.FAILED) {
            TunnelService.stop(context);
            return Result.STOPPED;
        }
        try {
            // A non-null intent means VPN consent is still needed, which requires the app's
            // activity.
            if (VpnService.prepare(context) != null) return Result.OPEN_APP;
            var store = new SecureStore(context);
            var state = store.read();
            if (!state.has("body")) return Result.OPEN_APP;
            var profiles = Profiles.display(Profiles.parse(state.getString("body")),
                    state.optString("url"));
            if (profiles.isEmpty()) return Result.OPEN_APP;
            // Falls back to the first displayed profile when the remembered id is missing or no
            // longer listed.
            var remembered = state.optString("selected", "");
            var selected = profiles.get(0);
            for (var profile : profiles) {
                if (profile.id.equals(remembered)) {
                    selected = profile;
                    break;
                }
            }
            store.select(selected.id);
            // Read again after the storage work so a connection started meanwhile is not started
            // twice.
            phase = AppState.connection.phase();
            if (phase != ConnectionLifecycle.Phase.IDLE
                    && phase != ConnectionLifecycle.Phase.FAILED) {
                return Result.WAIT;
            }
            ContextCompat.startForegroundService(context,
                    new Intent(context, TunnelService.class)
                            .setAction("fun.belsabex.vpn.START")
                            .putExtra("profile", selected.id));
            return Result.STARTED;
        } catch (Exception error) {
            AppState.error = AppState.safeError(error);
            AppState.log("tile.start-failed");
            AppState.publish();
            return Result.OPEN_APP;
        }
    }

    private QuickTileActions() {
    }
}
