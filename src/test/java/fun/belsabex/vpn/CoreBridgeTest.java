package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.RuntimeConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** Runs the Go engine (its stand-in, stubs/host) through CoreBridge as the tunnel does. */
@RunWith(RobolectricTestRunner.class)
public class CoreBridgeTest {
    @Test
    public void startRunsTheTunnelConfigurationUntilStop() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        VpnService service = Robolectric.setupService(VpnService.class);
        ParcelFileDescriptor tun = service.new Builder().addAddress(RuntimeConfig.ADDRESS, 30)
                .addDnsServer(RuntimeConfig.DNS).addRoute("0.0.0.0", 0).establish();
        String body = new String(Files.readAllBytes(
                Paths.get("stubs/server/data/profiles/servers.json")), StandardCharsets.UTF_8);
        JSONObject config = RuntimeConfig.build(Profiles.parse(body).get(0).config,
                tun.getFd(), "/assets");

        assertFalse(CoreBridge.running());
        CoreBridge.start(config);
        assertTrue(CoreBridge.running());
        CoreBridge.stop();
        assertFalse(CoreBridge.running());
        tun.close();
    }

    @Test
    public void engineRefusalsBecomeCoreErrors() throws Exception {
        try {
            CoreBridge.start(new JSONObject().put("outbounds", new org.json.JSONArray()));
            fail();
        } catch (Exception refused) {
            assertEquals("vpn.core-runxray", refused.getMessage());
        }
        assertFalse(CoreBridge.running());
    }
}
