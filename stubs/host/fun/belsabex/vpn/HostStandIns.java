// Stand-in for what a device sets up before the app starts (the Zygote installs the Android
// keystore provider): Robolectric calls this before each test, so every test starts like a newly
// installed app, with an empty keystore (AndroidKeyStoreStandIn) and a Go core that runs nothing.
package fun.belsabex.vpn;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class HostStandIns implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
        GoCoreShadow.reset();
    }
}
