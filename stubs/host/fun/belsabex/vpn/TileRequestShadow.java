// Stand-in for the system UI's side of StatusBarManager.requestAddTileService: the person is
// asked and accepts, so the tile is added and the app hears TILE_ADDED on its executor.
package fun.belsabex.vpn;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = StatusBarManager.class, isInAndroidSdk = false)
public class TileRequestShadow {
    static ComponentName requested;

    @Implementation
    protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon,
            Executor executor, Consumer<Integer> callback) {
        requested = tile;
        executor.execute(() -> callback.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
    }
}
