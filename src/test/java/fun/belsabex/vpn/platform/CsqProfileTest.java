/*
 * Checks three cooperating pieces through their static methods: CsqProfile turns a failure into a
 * code, CsqProfile.outcome maps that code, a key and a time in milliseconds to a Decision, and
 * CsqCarrier.event parses the carrier's output lines. outcome also records refusals in the profile
 * memory and cool-downs in the CsqFallback memory. shouldAsk and shouldTry later read those
 * records. Both memories are static, so they are wiped before every test.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CSQTT: the carrier profile's answer, its refusal and cool-down memory, the carrier's events. */
@RunWith(RobolectricTestRunner.class)
public class CsqProfileTest {
    /**
     * One minute in milliseconds, the unit all cool-down timings here are written in.
     */
    private static final long MINUTE = 60_000L;

    /**
     * Without this reset a key cooled by one test would make shouldAsk or shouldTry false in the
     * next, because the static memories outlive each test instance.
     */
    @Before
    public void forget() {
        CsqProfile.forgetAll();
        CsqFallback.forgetAll();
    }

    @Test
    public void refusalsGoQuietAndOtherFailuresCoolTheKey() {
        // An exception whose message is the denied path maps to DENIED, while the string ending in
        // ok is not a recognised failure and maps to UNKNOWN.
        assertEquals(CsqProfile.DENIED, CsqProfile.code(new Exception("csqtt-profile/v1/denied")));
        assertEquals(CsqProfile.UNKNOWN, CsqProfile.code("csqtt-profile/v1/ok"));
        // A refusal at time 0 still yields PRESENT and stops asking key "a" for an hour (59
        // minutes refused, 60 allowed), while the fallback memory for the same key stays open.
        assertEquals(CsqProfile.Decision.PRESENT, CsqProfile.outcome(CsqProfile.DENIED, "a", "a", 0));
        assertFalse(CsqProfile.shouldAsk("a", 59 * MINUTE));
        assertTrue(CsqFallback.shouldTry("a", MINUTE));
        assertTrue(CsqProfile.shouldAsk("a", 60 * MINUTE));
        // NOT_OFFERED silences the key for half as long: asking resumes at 30 minutes.
        CsqProfile.outcome(CsqProfile.NOT_OFFERED, "b", "b", 0);
        assertFalse(CsqProfile.shouldAsk("b", 29 * MINUTE));
        assertTrue(CsqProfile.shouldAsk("b", 30 * MINUTE));
        // A clock set back before the refusal asks again.
        CsqProfile.outcome(CsqProfile.DENIED, "c", "c", 10 * MINUTE);
        assertTrue(CsqProfile.shouldAsk("c", 9 * MINUTE));
        // Success forgets a refusal.
        CsqProfile.outcome(CsqProfile.DENIED, "d", "d", 0);
        // OK at time 1 returns CARRIER and clears the refusal recorded at time 0, so asking at
        // time 2, well inside the hour, is allowed.
        assertEquals(CsqProfile.Decision.CARRIER, CsqProfile.outcome(CsqProfile.OK, "d", "d", 1));
        assertTrue(CsqProfile.shouldAsk("d", 2));
        // Any other failure cools the key for ten minutes, a captcha for an hour.
        assertEquals(CsqProfile.Decision.FALLBACK, CsqProfile.outcome(CsqProfile.UNKNOWN, "e", "e", 0));
        // UNKNOWN leaves the profile memory open, since asking at 1 ms passes, and cools only the
        // fallback memory.
        assertTrue(CsqProfile.shouldAsk("e", 1));
        assertFalse(CsqFallback.shouldTry("e", 9 * MINUTE));
        assertTrue(CsqFallback.shouldTry("e", 10 * MINUTE));
        // The third argument marks a captcha, which stretches the fallback cool-down from ten
        // minutes to sixty.
        CsqFallback.failed("f", 0, true);
        assertFalse(CsqFallback.shouldTry("f", 59 * MINUTE));
        assertTrue(CsqFallback.shouldTry("f", 60 * MINUTE));
        // A cancelled request ends the attempt and leaves both memories alone.
        assertEquals(CsqProfile.Decision.END, CsqProfile.outcome(CsqProfile.CANCELLED, "g", "g", 0));
        // Both memories answer true a millisecond later, showing that CANCELLED recorded nothing.
        assertTrue(CsqProfile.shouldAsk("g", 1) && CsqFallback.shouldTry("g", 1));
    }

    /**
     * Builds a well-formed carrier answer in which only expiresAt varies; tests add a field or
     * trailing text to it to probe how strictly it is parsed.
     */
    private static JSONObject answer(long expiresAt) throws Exception {
        return new JSONObject().put("transport", "csqtt").put("wire", CsqCarrier.WIRE)
                .put("instanceId", "edge-1").put("address", "203.0.113.7").put("port", 443)
                .put("password", "secret-pass").put("vkHashes", new JSONArray().put("abcdefgh12"))
                .put("workers", 4).put("expiresAt", expiresAt);
    }

    /**
     * Returns the Failure code that carrier throws, or an empty string when parsing succeeds, so
     * each case is a single string comparison.
     */
    private static String failure(String json, long now) {
        try {
            CsqProfile.carrier(json, now);
            return "";
        } catch (NativePolicy.Failure error) {
            return error.code;
        }
    }

    @Test
    public void theRequestAndTheAnswerKeepTheirSchema() throws Exception {
        // The token holds a quote, a newline and a non-ASCII letter; parsing the request back
        // gives the same token and exactly two fields, so request escapes them.
        JSONObject request = new JSONObject(CsqProfile.request("to\"k\né", "device"));
        assertEquals("to\"k\né", request.getString("subscriptionToken"));
        assertEquals(2, request.length());
        try {
            // An empty token fails with code format instead of producing a request.
            CsqProfile.request("", "device");
            fail();
        } catch (NativePolicy.Failure error) {
            assertEquals("format", error.code);
        }
        // Splitting the same characters differently ("ab","c" against "a","bc") gives different
        // keys, so key does not simply join its two parts.
        assertEquals(28, CsqProfile.key("ab", "c").length());
        assertNotEquals(CsqProfile.key("ab", "c"), CsqProfile.key("a", "bc"));
        // The carrier must last at least two minutes more.
        assertEquals(1120, CsqProfile.carrier(answer(1120).toString(), 1000).expiresAt);
        assertEquals("expired", failure(answer(1119).toString(), 1000));
        // An unknown extra field, or a second JSON value after the object, both fail as invalid.
        assertEquals("invalid", failure(answer(1120).put("extra", 1).toString(), 1000));
        assertEquals("invalid", failure(answer(1120) + " {}", 1000));
    }

    @Test
    public void theCarriersLinesBecomeEvents() {
        CsqCarrier.Event listeners = CsqCarrier.event("__CSQTT_EVENT__|FORWARD|"
                + "{\"listen\":[\"127.0.0.1:40000\"],\"target\":[\"203.0.113.7:443\"]}");
        assertEquals(Collections.singletonMap("203.0.113.7:443", 40000), listeners.listeners);
        // Listening on port 80, or targeting a loopback address, makes the FORWARD line yield null
        // instead of an event.
        assertNull(CsqCarrier.event("__CSQTT_EVENT__|FORWARD|"
                + "{\"listen\":[\"127.0.0.1:80\"],\"target\":[\"203.0.113.7:443\"]}"));
        assertNull(CsqCarrier.event("__CSQTT_EVENT__|FORWARD|"
                + "{\"listen\":[\"127.0.0.1:40000\"],\"target\":[\"127.0.0.2:443\"]}"));
        // The error code is lowercased and the fatal flag is carried through; below, a code
        // containing a space becomes unknown.
        CsqCarrier.Event error = CsqCarrier.event("__CSQTT_EVENT__|ERROR|{\"code\":\"Relay-Lost\",\"fatal\":true}");
        assertEquals("relay-lost", error.code);
        assertTrue(error.fatal);
        assertEquals("unknown", CsqCarrier.event("__CSQTT_EVENT__|ERROR|{\"code\":\"a b\"}").code);
        // A captcha line without the event prefix still produces a fatal event.
        assertTrue(CsqCarrier.event("CAPTCHA_SOLVE|https://example.invalid").fatal);
        assertEquals(CsqCarrier.Event.Kind.TUNNEL_READY,
                CsqCarrier.event("__CSQTT_EVENT__|FORWARD_READY|{\"ready\":true}").kind);
        // FORWARD_READY yields an event only when ready is true, TUN_LOST yields STOPPED, and a
        // body that is not JSON yields null.
        assertNull(CsqCarrier.event("__CSQTT_EVENT__|FORWARD_READY|{\"ready\":false}"));
        assertEquals(CsqCarrier.Event.Kind.STOPPED, CsqCarrier.event("__CSQTT_EVENT__|TUN_LOST|{}").kind);
        assertNull(CsqCarrier.event("__CSQTT_EVENT__|READY|not json"));
    }
}
