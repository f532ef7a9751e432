// Stand-in for what a device sets up before the app starts (the Zygote installs the Android
// keystore provider): Robolectric calls this before each test, so every test starts like a newly
// installed app, with an empty keystore (AndroidKeyStoreStandIn), a Go core that runs nothing and
// no FileProvider roots cached from an earlier test's data folder.
package fun.belsabex.vpn;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class HostStandIns implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
        GoCoreShadow.reset();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
