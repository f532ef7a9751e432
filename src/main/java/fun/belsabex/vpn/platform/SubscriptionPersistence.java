/*
 * Checks a stored subscription record before a save: for non-automatic saves, it fails if access
 * was revoked or the record's trimmed URL differs from the expected one. Automatic saves skip both
 * checks.
 */
package fun.belsabex.vpn.platform;

import org.json.JSONObject;

final class SubscriptionPersistence {
    private SubscriptionPersistence() {}
    static void authorize(JSONObject current, String expectedURL, boolean auto) throws Exception {
        if (!auto) {
            if (current.optBoolean("accessRevoked")) {
                throw new Exception("subscription.access-denied");
            }
            if (!current.optString("url").trim().equals(expectedURL.trim())) {
                throw new Exception("subscription.cancelled");
            }
        }
    }
}
