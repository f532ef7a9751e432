/*
 * Checks WdttCarrier's two steps. parse takes a carrier offer and the current time and returns a
 * carrier or throws NativePolicy.Failure. The parsed carrier's wireguard turns a WireGuard text
 * configuration and the expected local port into an outbound JSON object. offer and config build
 * valid inputs, and each case changes one thing to see it refused.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WDTT: the carrier the service is offered, and the WireGuard configuration its program gives. */
@RunWith(RobolectricTestRunner.class)
public class WdttCarrierTest {
    /**
     * Base64 of 32 identical bytes, so different fill values give distinct keys of the right
     * length.
     */
    private static String key(int fill) {
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, (byte) fill);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static final String ROOM = "https://vk.ru/call/join/abcdefghijklmnopqrstuvwxyz";

    /**
     * The password is 64 'a' characters; only expiresAt and channels vary between cases.
     */
    private static JSONObject offer(long expiresAt, int channels) throws Exception {
        char[] password = new char[64];
        Arrays.fill(password, 'a');
        return new JSONObject().put("format", "belsabex-wdtt-carrier").put("schemaVersion", 1)
                .put("room", ROOM).put("password", new String(password))
                .put("peer", "203.0.113.5:56070").put("serverPublicKey", key(1))
                .put("expiresAt", expiresAt).put("channels", channels);
    }

    /**
     * Reduces a call to one string: empty on success, the Failure code, or the toString of any
     * other exception, so an unexpected error shows in the assertion message.
     */
    private static String refused(Callable<?> call) {
        try {
            call.call();
            return "";
        } catch (NativePolicy.Failure error) {
            return error.code;
        } catch (Exception error) {
            return error.toString();
        }
    }

    @Test
    public void anOfferIsTakenOnlyInItsOwnShape() throws Exception {
        assertEquals(27, WdttCarrier.parse(offer(1001, 27), 1000).channels);
        // With now at 1000, an expiry of 1000 fails and 1001 passes; 1000 + 86401 also fails as
        // expired, so an offer lasting longer than 86400 units is refused.
        assertEquals("expired", refused(() -> WdttCarrier.parse(offer(1000, 9), 1000)));
        assertEquals("expired", refused(() -> WdttCarrier.parse(offer(1000 + 86401, 9), 1000)));
        // 27 channels pass but 45 fail; peer port 1 and a room with a query string also fail as
        // format.
        assertEquals("format", refused(() -> WdttCarrier.parse(offer(1001, 45), 1000)));
        assertEquals("format", refused(() -> WdttCarrier.parse(offer(1001, 9).put("peer", "203.0.113.5:1"), 1000)));
        assertEquals("format", refused(() -> WdttCarrier.parse(offer(1001, 9).put("serverPublicKey", key(0)), 1000)));
        assertEquals("format", refused(() -> WdttCarrier.parse(offer(1001, 9).put("room", ROOM + "?x=1"), 1000)));
    }

    /**
     * Private key of fill 2, peer key of fill 1 matching the offer's serverPublicKey, a transports
     * comment, optional extra text before [Peer], and the given endpoint.
     */
    private static String config(String endpoint, String extra) {
        return "[Interface]\nPrivateKey = " + key(2) + "\nAddress = 10.66.66.2/32\nDNS = 1.1.1.1, 77.88.8.8\n"
                + "MTU = 1280\n# WDTT_TRANSPORTS=uplink2\n" + extra + "[Peer]\nPublicKey = " + key(1)
                + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = " + endpoint + "\nPersistentKeepalive = 25\n";
    }

    @Test
    public void theWireGuardConfigurationBecomesTheCoresOutbound() throws Exception {
        WdttCarrier carrier = WdttCarrier.parse(offer(2000, 9), 1000);
        // The endpoint port matches the expected 40000, so the outbound is built; its keepAlive is
        // 15 even though the text says 25.
        JSONObject settings = carrier.wireguard(config("127.0.0.1:40000", ""), 40000)
                .getJSONObject("settings");
        assertEquals(key(2), settings.getString("secretKey"));
        assertEquals("10.66.66.2/32", settings.getJSONArray("address").getString(0));
        JSONObject peer = settings.getJSONArray("peers").getJSONObject(0);
        assertEquals("127.0.0.1:40000", peer.getString("endpoint"));
        assertEquals(15, peer.getInt("keepAlive"));
        // Refused as format: an endpoint port other than the expected one, an extra comment line,
        // or a second [Interface] section.
        assertEquals("format", refused(() -> carrier.wireguard(config("127.0.0.1:40001", ""), 40000)));
        assertEquals("format", refused(() -> carrier.wireguard(config("127.0.0.1:40000", "# other\n"), 40000)));
        assertEquals("format", refused(() -> carrier.wireguard(config("127.0.0.1:40000", "[Interface]\n"), 40000)));
        // With key fill 3 the offer no longer matches the configuration's peer key of fill 1, and
        // the chained call fails as format.
        assertEquals("format", refused(() -> WdttCarrier.parse(offer(2000, 9).put("serverPublicKey", key(3)), 1000)
                .wireguard(config("127.0.0.1:40000", ""), 40000)));
    }
}
