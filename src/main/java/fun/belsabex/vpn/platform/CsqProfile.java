/*
 * Turns carrier profile outcomes into decisions and keeps a small per-key memory of refusals. It
 * also builds the request body, derives a hashed local key and validates the answer. code()
 * reduces an error message made of PREFIX plus a known code to that code, decision() maps the code
 * to a Decision, and outcome() applies it: it clears or sets a quiet period in the refusal map, or
 * passes the failure to CsqFallback. Callers check shouldAsk() against the same map before asking
 * and report through outcome() afterwards; every access to the map is synchronized on the class.
 */
package fun.belsabex.vpn.platform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Shared policy for carrier profile answers. */
public final class CsqProfile {
    public static final String PREFIX = "csqtt-profile/v1/";
    public static final int MAX_ANSWER = 4096;
    public static final long MIN_REMAINING_SEC = 120;
    public static final long NOT_OFFERED_QUIET_MS = 30L * 60_000L;
    public static final long DENIED_QUIET_MS = 60L * 60_000L;
    private static final int MAX_REFUSALS = 16;
    /**
     * Access order (third constructor argument true) means the lookup in shouldAsk counts as use
     * for eviction. Each value is {quiet-period end, refusal time} in the units of now.
     */
    private static final Map<String, long[]> refusals =
            new LinkedHashMap<String, long[]>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, long[]> eldest) {
                    return size() > MAX_REFUSALS;   // least recently used key goes first
                }
            };

    public static final String OK = "ok";
    public static final String NOT_OFFERED = "not-offered";
    public static final String DENIED = "denied";
    public static final String INVALID = "invalid";
    public static final String EXPIRED = "expired";
    public static final String TIMEOUT = "timeout";
    public static final String TRANSPORT = "transport";
    public static final String CANCELLED = "cancelled";
    public static final String UNKNOWN = "unknown";

    /**
     * Codes accepted after PREFIX; OK is absent, so "csqtt-profile/v1/ok" yields UNKNOWN.
     */
    private static final List<String> CODES = Arrays.asList(
            NOT_OFFERED, DENIED, INVALID, EXPIRED, TIMEOUT, TRANSPORT, CANCELLED);

    public enum Decision { CARRIER, PRESENT, FALLBACK, END }

    /**
     * Matches exactly: "csqtt-profile/v1/denied" gives DENIED, while a null message, a missing
     * prefix or extra text such as "denied " gives UNKNOWN.
     */
    public static String code(String message) {
        if (message == null || !message.startsWith(PREFIX)) return UNKNOWN;
        String value = message.substring(PREFIX.length());
        return CODES.contains(value) ? value : UNKNOWN;
    }
    public static String code(Throwable error) {
        if (error == null) return UNKNOWN;
        return code(error.getMessage());
    }

    public static Decision decision(String code) {
        if (OK.equals(code)) return Decision.CARRIER;
        // A refusal only starts a quiet period; it does not disable the carrier token.
        if (NOT_OFFERED.equals(code) || DENIED.equals(code)) return Decision.PRESENT;
        if (CANCELLED.equals(code)) return Decision.END;
        // EXPIRED, INVALID, TIMEOUT, TRANSPORT, UNKNOWN and null all land here.
        return Decision.FALLBACK;
    }

    /** Applies a decision. Only presence-specific causes touch the refusal memory:
     *  success clears it, other failures go to the fallback memory. */
    public static Decision outcome(String code, String refusalKey,
                                   String fallbackKey, long now) {
        Decision decision = decision(code);
        switch (decision) {
            case CARRIER: succeeded(refusalKey); break;
            // A denial quiets the key for 60 minutes, not-offered for 30.
            case PRESENT: refused(refusalKey, now,
                    DENIED.equals(code) ? DENIED_QUIET_MS : NOT_OFFERED_QUIET_MS); break;
            case FALLBACK: CsqFallback.failed(fallbackKey, now, false); break;
            case END: default: break;
        }
        return decision;
    }

    /** Refused keys are not asked again until their quiet period ends. */
    public static synchronized boolean shouldAsk(String key, long now) {
        if (key == null) return true;
        long[] entry = refusals.get(key);
        // Backward-clock safety: a refused key is not suppressed forever.
        if (entry == null) return true;
        // Suppressed only while refusal time <= now < quiet end. For example, with a DENIED
        // refusal at 1,000, now 500,000 returns false, while now 3,601,000 or now 900 falls
        // through and drops the entry.
        if (now < entry[0] && now >= entry[1]) return false;
        refusals.remove(key);
        return true;
    }
    private static synchronized void refused(String key, long now, long quietMs) {
        // A repeated refusal replaces the earlier window, restarting it from now.
        if (key != null) refusals.put(key, new long[] {now + quietMs, now});
    }
    public static synchronized void succeeded(String key) {
        if (key != null) refusals.remove(key);
    }
    static synchronized void forgetAll() { refusals.clear(); }

    /** Non-reversible local carrier key (SHA-256/64 bits). */
    public static String key(String scopeKey, String tokenId) throws Exception {
        if (scopeKey == null || tokenId == null) throw NativePolicy.error("format");
        // Hashes scope and token joined by a newline as UTF-8 and keeps only the first 8 of the 32
        // digest bytes, giving "csq-profile:" plus 16 lowercase hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (scopeKey + "\n" + tokenId).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder("csq-profile:");
        for (int i = 0; i < 8; i++) {
            out.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
            out.append(Character.forDigit(digest[i] & 0xf, 16));
        }
        return out.toString();
    }

    public static String request(String subscriptionToken, String installationId)
            throws Exception {
        // The token must be 1 to 1024 chars and the installation id 1 to 256; null, empty and too
        // long all give the same format error.
        if (subscriptionToken == null || subscriptionToken.isEmpty()
                || subscriptionToken.length() > 1024
                || installationId == null || installationId.isEmpty()
                || installationId.length() > 256) {
            throw NativePolicy.error("format");
        }
        // Exact closed schema: both fields are required strings and nothing else exists.
        StringBuilder out = new StringBuilder(subscriptionToken.length() + 64
                + installationId.length());
        out.append("{\"subscriptionToken\":");
        quote(out, subscriptionToken);
        out.append(",\"installationID\":");
        quote(out, installationId);
        out.append('}');
        return out.toString();
    }

    // JSON string escaping per RFC 8259; every character outside printable ASCII
    // is written as a four-digit hex escape.
    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c >= 0x7f) {
                        out.append("\\u");
                        for (int shift = 12; shift >= 0; shift -= 4) {
                            out.append(Character.forDigit((c >> shift) & 0xf, 16));
                        }
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    public static CsqCarrier carrier(String json, long now) throws NativePolicy.Failure {
        try {
            if (json == null || json.length() > MAX_ANSWER) {
                throw NativePolicy.error("invalid");
            }
            JSONTokener tokener = new JSONTokener(json);
            Object value = tokener.nextValue();
            // Anything other than one object followed only by whitespace, such as an array or "{}
            // {}", is invalid; nextClean returns 0 at the end of input.
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
                throw NativePolicy.error("invalid");
            }
            CsqCarrier carrier = CsqCarrier.parse((JSONObject) value, now);
            // The carrier must stay valid for at least MIN_REMAINING_SEC.
            if (carrier.expiresAt < now + MIN_REMAINING_SEC) {
                throw NativePolicy.error("expired");
            }
            return carrier;
        } catch (NativePolicy.Failure error) {
            throw EXPIRED.equals(error.code) ? NativePolicy.error("expired")
                    : NativePolicy.error("invalid");
        } catch (Exception | StackOverflowError error) {
            throw NativePolicy.error("invalid");
        }
    }

    private CsqProfile() { }
}
