// Stand-in for the Go core (the gojni library) behind the package functions of the generated
// renreNo binding, served inside the host: RenreNo.invoke is the engine's JSON API (apiVersion 3:
// runXray takes an Xray configuration and runs it, stopXray stops it, getXrayState reports it),
// newProtectedRuntime hands out a runtime (ProtectedRuntimeShadow), and the socket controllers are
// registered. It keeps the engine's state and moves no traffic. HostStandIns resets it per test.
package fun.belsabex.vpn;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import renreNo.DialerController;
import renreNo.PhysicalHost;
import renreNo.ProtectedRuntime;
import renreNo.RenreNo;

@Implements(value = RenreNo.class, isInAndroidSdk = false)
public class GoCoreShadow {
    static String configuration;
    static boolean running;
    static DialerController dialer;
    static DialerController listener;

    static synchronized void reset() {
        configuration = null;
        running = false;
        dialer = null;
        listener = null;
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static synchronized String invoke(String requestJSON) {
        try {
            JSONObject request = new JSONObject(requestJSON);
            if (request.getInt("apiVersion") != 3) return failure("unsupported api version");
            JSONObject payload = request.getJSONObject("payload");
            switch (request.getString("method")) {
                case "runXray":
                    if (running) return failure("xray is already running");
                    JSONObject config = new JSONObject(payload.getString("xrayJson"));
                    if (config.optJSONArray("outbounds") == null
                            || config.getJSONArray("outbounds").length() == 0) {
                        return failure("config has no outbounds");
                    }
                    configuration = config.toString();
                    running = true;
                    return new JSONObject().put("success", true).toString();
                case "stopXray":
                    running = false;
                    return new JSONObject().put("success", true).toString();
                case "getXrayState":
                    return new JSONObject().put("success", true)
                            .put("data", new JSONObject().put("running", running)).toString();
                default:
                    return failure("unknown method");
            }
        } catch (JSONException malformed) {
            return failure(malformed.getMessage());
        }
    }

    private static String failure(String error) {
        return "{\"success\":false,\"error\":" + JSONObject.quote(error) + "}";
    }

    @Implementation
    protected static ProtectedRuntime newProtectedRuntime(PhysicalHost host) {
        return new ProtectedRuntime(host);
    }

    @Implementation
    protected static synchronized void setDialerController(DialerController controller) {
        dialer = controller;
    }

    @Implementation
    protected static synchronized void setListenerController(DialerController controller) {
        listener = controller;
    }
}
