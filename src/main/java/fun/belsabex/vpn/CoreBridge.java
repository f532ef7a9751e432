/*
 * Sends a method call to RenreNo.invoke as a JSON envelope and turns its reply into either the
 * "data" object or an exception. start, stop and running are fixed method calls built on call().
 */
package fun.belsabex.vpn;

import java.util.Locale;

import renreNo.RenreNo;

import org.json.JSONObject;

/**
 * Thin JSON wrapper over RenreNo.invoke using API version 3.
 */
final class CoreBridge {
    /**
     * Throws when the reply lacks a true "success", with a message made from the lower-cased
     * method name, so "stopXray" fails as "vpn.core-stopxray"; a reply that is not JSON fails in
     * the JSONObject constructor; the returned data may be null.
     */
    static JSONObject call(String method, JSONObject payload) throws Exception {
        JSONObject request = new JSONObject()
            .put("apiVersion", 3)
            .put("method", method)
            .put("payload", payload);
        JSONObject result = new JSONObject(RenreNo.invoke(request.toString()));
        if (!result.optBoolean("success")) {
            throw new Exception("vpn.core-" + method.toLowerCase(Locale.ROOT));
        }
        return result.optJSONObject("data");
    }

    static void start(JSONObject config) throws Exception {
        // The configuration is sent as a JSON string inside the payload, not as a nested object.
        call("runXray", new JSONObject().put("xrayJson", config.toString()));
    }

    static void stop() throws Exception {
        call("stopXray", new JSONObject());
    }

    /**
     * Reports false when the reply has no data object or no true "running" field.
     */
    static boolean running() throws Exception {
        JSONObject data = call("getXrayState", new JSONObject());
        return data != null && data.optBoolean("running");
    }
}
