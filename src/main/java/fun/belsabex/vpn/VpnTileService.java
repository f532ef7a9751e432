/*
 * Toggles the VPN connection from the quick-settings tile and mirrors AppState.connection's phase
 * on the tile. Each time the panel opens, and after each toggle, refresh maps the current phase to
 * the tile's state and, from Android Q, to a subtitle. A click goes through toggle, which waits
 * for unlock on a locked device. When QuickTileActions answers OPEN_APP, MainActivity is launched
 * and the panel collapses.
 */
package fun.belsabex.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import fun.belsabex.vpn.core.ConnectionLifecycle;

/**
 * The quick-settings tile: a click toggles the tunnel through QuickTileActions, and the tile shows
 * the connection phase while the panel is open.
 */
public final class VpnTileService extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        // The tile is refreshed each time the panel opens, so it shows a phase that changed while
        // the panel was closed.
        refresh();
    }

    @Override
    public void onClick() {
        // On a locked device the toggle runs only once the user has unlocked it.
        if (ApiModelHelpers.isLocked(this)) ApiModelHelpers.unlockAndRun(this, this::toggle);
        else toggle();
    }

    private void toggle() {
        if (QuickTileActions.toggle(this) == QuickTileActions.Result.OPEN_APP) {
            Intent intent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34 the activity is handed over as an immutable PendingIntent; earlier
            // releases take the plain Intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ApiModelHelpers.startActivityAndCollapse(this, PendingIntent.getActivity(
                        this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            } else {
                ApiModelHelpers.startActivityAndCollapse(this, intent);
            }
        }
        // Refreshing here shows the phase the toggle just set without waiting for the panel to
        // reopen.
        refresh();
    }

    private void refresh() {
        Tile tile = ApiModelHelpers.tile(this);
        // With no tile there is nothing to update.
        if (tile == null) return;
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        boolean idle = phase == ConnectionLifecycle.Phase.IDLE
                || phase == ConnectionLifecycle.Phase.FAILED;
        // IDLE and FAILED give inactive, STOPPING gives unavailable, and CONNECTED or any other
        // phase gives active.
        tile.setState(idle ? Tile.STATE_INACTIVE
                : phase == ConnectionLifecycle.Phase.STOPPING ? Tile.STATE_UNAVAILABLE
                : Tile.STATE_ACTIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // CONNECTED shows the connected text, idle phases and STOPPING show no subtitle, and
            // any other phase shows the connecting text.
            tile.setSubtitle(phase == ConnectionLifecycle.Phase.CONNECTED ? getString(R.string.connected)
                    : idle || phase == ConnectionLifecycle.Phase.STOPPING ? null
                    : getString(R.string.connecting));
        }
        tile.updateTile();
    }
}
