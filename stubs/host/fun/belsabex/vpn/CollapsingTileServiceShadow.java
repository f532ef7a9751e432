// Stand-in for the system UI's side of TileService.startActivityAndCollapse(PendingIntent) (API 34+),
// which Robolectric's ShadowTileService leaves to a system service it lacks: the panel sends the
// PendingIntent, so the activity it names is started.
package fun.belsabex.vpn;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class CollapsingTileServiceShadow extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
