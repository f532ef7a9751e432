// Stand-in for the Go core's protected runtime behind renreNo.ProtectedRuntime's natives, served
// inside the host: it answers the control operations in the shapes the Java side checks
// (bootstrap, importChallenge, importCommit for an action it issued, configureTransport,
// diagnostics), keeps whether it was started and whether its core runs, and opens a real local
// port for the bootstrap channel. It offers no CSQTT carrier and moves no traffic.
package fun.belsabex.vpn;

import android.util.Base64;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import renreNo.PhysicalHost;
import renreNo.ProtectedRuntime;

@Implements(value = ProtectedRuntime.class, isInAndroidSdk = false)
public class ProtectedRuntimeShadow {
    private static final AtomicInteger REFNUMS = new AtomicInteger();
    private final Set<String> actions = new HashSet<>();
    private boolean started;
    private boolean coreRunning;
    private ServerSocket bootstrap;

    @Implementation
    protected static int __NewProtectedRuntime(PhysicalHost host) {
        return -REFNUMS.incrementAndGet();
    }

    private static String token() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Implementation
    protected synchronized String control(String requestJSON) throws Exception {
        JSONObject request = new JSONObject(requestJSON);
        long now = System.currentTimeMillis() / 1000L;
        String identity = request.optString("subscriptionToken") + "\u0000"
                + request.optString("installationID");
        switch (request.optString("op")) {
            case "bootstrap":
                return new JSONObject().put("schemaVersion", 1).put("policy", "tcp-first")
                        .put("issuedAt", now).toString();
            case "importChallenge": {
                String action = token();
                actions.add(identity + "\u0000" + action);
                return new JSONObject().put("importAction", action).put("expiresAt", now + 300)
                        .toString();
            }
            case "importCommit":
                if (!actions.remove(identity + "\u0000" + request.optString("actionNonce"))) {
                    throw new Exception("protected-control/v1/provider-token/denied");
                }
                return new JSONObject().put("imported", true).put("observedAt", now)
                        .put("validUntil", now + 60).toString();
            case "configureTransport":
                return new JSONObject().put("schemaVersion", 1).put("configured", true)
                        .put("policy", request.optString("policy")).toString();
            case "diagnostics":
                return new JSONObject().put("started", started).put("coreRunning", coreRunning)
                        .toString();
            default:
                throw new Exception("protected-control/v1/control-reply/protocol");
        }
    }

    @Implementation
    protected synchronized void start(String coreConfigJSON, String deviceID, String logLevel)
            throws Exception {
        if (started) throw new Exception("protected-start/v1/admission/protocol");
        if (coreConfigJSON == null || coreConfigJSON.isEmpty()) {
            throw new Exception("protected-start/v1/bootstrap-validation/protocol");
        }
        started = true;
    }

    @Implementation
    protected synchronized String openBootstrap() throws Exception {
        if (!started) throw new Exception("protected-start/v1/bootstrap-validation/protocol");
        if (bootstrap == null) bootstrap = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        return new JSONObject().put("port", bootstrap.getLocalPort()).put("password", token())
                .toString();
    }

    @Implementation
    protected synchronized void runCore(String xrayConfigJSON) throws Exception {
        if (!started) throw new Exception("protected-start/v1/config-reply/protocol");
        new JSONObject(xrayConfigJSON);
        coreRunning = true;
    }

    @Implementation
    protected synchronized boolean running() {
        return coreRunning;
    }

    @Implementation
    protected synchronized void closeCore(long resetOwnerHandle) {
        coreRunning = false;
    }

    @Implementation
    protected synchronized void stop(long timeoutMilliseconds) throws Exception {
        started = false;
        coreRunning = false;
        if (bootstrap != null) bootstrap.close();
        bootstrap = null;
    }

    @Implementation
    protected String csqttProfile(String sniHost) throws Exception {
        throw new Exception("csqtt-profile/v1/not-offered");
    }

    @Implementation
    protected synchronized String string() {
        return "ProtectedRuntime{started=" + started + ", coreRunning=" + coreRunning + "}";
    }

    @Implementation
    protected String goString() {
        return string();
    }
}
