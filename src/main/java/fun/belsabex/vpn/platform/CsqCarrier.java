/*
 * Checks a JSON carrier profile and turns it into an immutable object, builds the carrier
 * process's argument list and environment, reads its output lines as events, and rewrites proxy
 * configurations so VLESS servers are reached through loopback listeners. The usual path starts
 * with parse(body, now). targets(config) collects the server addresses that arguments() passes as
 * --forward entries. event() turns output lines into Events, and a LISTENERS event's map from
 * "a.b.c.d:port" to a local port feeds chain(), which then calls control() to add a
 * password-protected SOCKS control inbound. Every validation failure throws
 * NativePolicy.error("format"), except a profile that is already out of date, which throws
 * "expired".
 */
package fun.belsabex.vpn.platform;

import java.util.Collections;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client-side model of a CSQTT carrier profile and the helpers that launch it
 * and route configuration traffic through its local listeners.
 */
public final class CsqCarrier {
  /**
   * The profile's "wire" field must equal this string exactly, or parse() refuses the profile.
   */
  public static final String WIRE = "CSQTT-WIRE-3";
  /**
   * Tag of the blackhole outbound that control() adds; control traffic not matched by a listener
   * rule is routed here.
   */
  public static final String DENY = "belsabex-csq-deny";
  public static final String CONTROL = "belsabex-csq-control";
  /**
   * Prefix for per-listener outbound tags; control() appends a running index.
   */
  public static final String API = "belsabex-csq-api-";
  /**
   * Upper bound for the profile's "workers" count, which is passed to the process as -n.
   */
  public static final int MAX_WORKERS = 32;
  /**
   * Largest number of listen/target pairs that event() accepts in one FORWARD event.
   */
  public static final int MAX_LISTENERS = 16;

  public final String instanceId;
  public final String address;
  public final int port;
  /**
   * The password and call codes are private and leave the object only through environment(), never
   * through the argument list.
   */
  private final String password;
  private final List<String> callCodes;
  public final int workers;
  /**
   * At most 604800 units after parse()'s now, which is seven days if now counts seconds.
   */
  public final long expiresAt;

  private CsqCarrier(String instanceId, String address, int port, String password, List<String> callCodes,
      int workers, long expiresAt) {
    this.instanceId = instanceId;
    this.address = address;
    this.port = port;
    this.password = password;
    this.callCodes = callCodes;
    this.workers = workers;
    this.expiresAt = expiresAt;
  }

  public static CsqCarrier parse(JSONObject body, long now) throws Exception {
    final List<String> keys = Arrays.asList("transport", "wire", "instanceId", "address", "port", "password",
        "vkHashes", "workers", "expiresAt");
    // The body must have exactly these nine keys: the length check rules out extra keys and the
    // loop below rules out missing ones.
    if (body == null || body.length() != keys.size()) throw NativePolicy.error("format");
    for (String key : keys) if (!body.has(key)) throw NativePolicy.error("format");
    if (!"csqtt".equals(body.opt("transport")) || !WIRE.equals(body.opt("wire"))) throw NativePolicy.error("format");
    final Object instance = body.get("instanceId");
    final Object address = body.get("address");
    final Object password = body.get("password");
    final Object hashes = body.get("vkHashes");
    // instanceId is 1 to 32 characters of lowercase letters, digits and hyphens, and cannot start
    // with a hyphen. password is 8 to 256 printable ASCII characters, with no space.
    if (!(instance instanceof String) || !((String) instance).matches("[a-z0-9][a-z0-9-]{0,31}")
        || !(address instanceof String) || !publicAddress((String) address)
        || !(password instanceof String) || !((String) password).matches("[\\x21-\\x7e]{8,256}")) {
      throw NativePolicy.error("format");
    }
    // integer() accepts only boxed Integers, so a port given as 443.0 or as "443" is refused.
    final int port = integer(body.get("port"), 1, 65535);
    final int workers = integer(body.get("workers"), 1, MAX_WORKERS);
    if (!(hashes instanceof JSONArray) || ((JSONArray) hashes).length() < 1 || ((JSONArray) hashes).length() > 6) {
      throw NativePolicy.error("format");
    }
    final List<String> codes = new ArrayList<>();
    for (int i = 0; i < ((JSONArray) hashes).length(); i++) {
      final Object item = ((JSONArray) hashes).get(i);
      // Duplicates are refused, and the order of the array is kept for CSQTT_VK in environment().
      if (!(item instanceof String) || !((String) item).matches("[A-Za-z0-9_-]{8,128}") || codes.contains(item)) {
        throw NativePolicy.error("format");
      }
      codes.add((String) item);
    }
    final Object expires = body.get("expiresAt");
    // A fractional or string expiry is refused. Long lets values beyond int range through.
    if (!(expires instanceof Integer) && !(expires instanceof Long)) throw NativePolicy.error("format");
    final long expiry = ((Number) expires).longValue();
    if (expiry <= now) throw NativePolicy.error("expired");
    // With now = 1000, an expiry of 605800 passes and 605801 is refused as "format". An expiry of
    // 1000 or less is refused as "expired" instead.
    if (expiry > now + 7 * 24 * 60 * 60) throw NativePolicy.error("format");
    return new CsqCarrier((String) instance, (String) address, port, (String) password,
        Collections.unmodifiableList(codes), workers, expiry);
  }

  /**
   * Requires a boxed Integer within min..max inclusive; any other type, including Long, throws.
   */
  private static int integer(Object value, int min, int max) throws Exception {
    if (!(value instanceof Integer) || (Integer) value < min || (Integer) value > max) {
      throw NativePolicy.error("format");
    }
    return (Integer) value;
  }

  static boolean publicAddress(String value) {
    if (!value.matches("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")) return false;
    final String[] parts = value.split("\\.");
    final int[] octets = new int[4];
    for (int i = 0; i < 4; i++) {
      if (parts[i].length() > 1 && parts[i].startsWith("0")) return false;
      // The regex allows at most three digits per part, so parseInt cannot overflow here.
      octets[i] = Integer.parseInt(parts[i]);
      if (octets[i] > 255) return false;
    }
    return octets[0] != 0 && octets[0] != 127 && octets[0] < 224
        && !(octets[0] == 169 && octets[1] == 254);
  }

  static boolean target(String value) {
    final int colon = value == null ? -1 : value.lastIndexOf(':');
    if (colon <= 0 || !publicAddress(value.substring(0, colon))
        || !value.substring(colon + 1).matches("[1-9]\\d{0,4}") || Integer.parseInt(value.substring(colon + 1)) > 65535) {
      return false;
    }
    return true;
  }

  /**
   * The base arguments get --gen and --salt appended. salt must be 32 lowercase hex digits, the
   * shape salt() returns.
   */
  public List<String> arguments(String executable, List<String> targets, long rootNetwork, long generation,
      String salt) throws Exception {
    if (generation < 1 || salt == null || !salt.matches("[0-9a-f]{32}")) {
      throw NativePolicy.error("format");
    }
    // The base list is validated and built first, and --gen and --salt always come last.
    final List<String> arguments = arguments(executable, targets, rootNetwork);
    arguments.add("--gen");
    arguments.add(Long.toString(generation));
    arguments.add("--salt");
    arguments.add(salt);
    return arguments;
  }

  /**
   * Returns the larger of current + 1 and clockFloor. With current 5 and floor 3 it returns 6;
   * with floor 100 it returns 100. Long.MAX_VALUE is refused because adding one would wrap to a
   * negative value.
   */
  public static long nextGeneration(long current, long clockFloor) throws Exception {
    if (current == Long.MAX_VALUE) throw NativePolicy.error("format");
    return Math.max(current + 1, clockFloor);
  }

  /** Random 16-byte salt as 32 lowercase hex digits. */
  public static String salt(SecureRandom random) {
    final byte[] value = new byte[16];
    random.nextBytes(value);
    final StringBuilder encoded = new StringBuilder(value.length * 2);
    for (byte entry : value) {
      // The & 15 drops sign extension: byte 0xff shifted right gives -1, and masking gives 15,
      // which becomes 'f'. forDigit yields lowercase, matching the [0-9a-f]{32} check in
      // arguments().
      encoded.append(Character.forDigit((entry >> 4) & 15, 16));
      encoded.append(Character.forDigit(entry & 15, 16));
    }
    return encoded.toString();
  }

  List<String> arguments(String executable, List<String> targets, long rootNetwork) throws Exception {
    // Between 1 and 8 targets are allowed. One invalid target fails the whole call, so no partial
    // list is returned.
    if (targets.isEmpty() || targets.size() > 8) throw NativePolicy.error("format");
    final List<String> arguments = new ArrayList<>(Arrays.asList(
        executable, "--peer", address + ':' + port, "-n", Integer.toString(workers),
        "--listen", "127.0.0.1:0"));
    for (String target : targets) {
      if (!target(target)) throw NativePolicy.error("format");
      arguments.add("--forward");
      arguments.add("127.0.0.1:0=" + target);
    }
    if (rootNetwork != 0) {
      arguments.add("--android-network");
      // A negative handle prints as its unsigned value, and 0 means the flag is left out.
      arguments.add(Long.toUnsignedString(rootNetwork));
    }
    return arguments;
  }

  /** Environment variables that hand the credentials to the carrier process. */
  public Map<String, String> environment() {
    // Insertion order is kept. The call codes matched [A-Za-z0-9_-] in parse(), so none can
    // contain the comma used to join them.
    final Map<String, String> env = new LinkedHashMap<>();
    env.put("CSQTT_PASSWORD", password);
    env.put("CSQTT_VK", String.join(",", callCodes));
    env.put("CSQTT_EVENTS", "1");
    return env;
  }

  public static String forwardCommand(String target) throws Exception {
    // Validating with target() keeps '|' and newlines out of the command, so it stays one line of
    // the "FORWARD_ADD|…" form.
    if (!target(target)) throw NativePolicy.error("format");
    return "FORWARD_ADD|127.0.0.1:0=" + target + '\n';
  }

  /**
   * Built only by event(). listeners is set only for LISTENERS and code only for ERROR and
   * CAPTCHA. fatal is true for CAPTCHA and STOPPED and is read from the body for ERROR.
   */
  public static final class Event {
    public enum Kind { LISTENERS, TUNNEL_READY, WORKER_READY, ERROR, CAPTCHA, STOPPED }
    public final Kind kind;
    public final Map<String, Integer> listeners;
    public final String code;
    public final boolean fatal;

    private Event(Kind kind, Map<String, Integer> listeners, String code, boolean fatal) {
      this.kind = kind;
      this.listeners = listeners;
      this.code = code;
      this.fatal = fatal;
    }
  }

  public static Event event(String line) {
    if (line == null || line.length() > 16384) return null;
    // A captcha line is recognised by its prefix alone, before the event prefix is checked, and
    // always counts as fatal.
    if (line.startsWith("CAPTCHA_SOLVE|")) {
      return new Event(Event.Kind.CAPTCHA, null, "captcha", true);
    }
    if (!line.startsWith("__CSQTT_EVENT__|")) return null;
    // "__CSQTT_EVENT__|" is 16 characters, so the kind starts at index 16.
    // "__CSQTT_EVENT__|READY|{}" gives kind "READY" and body "{}".
    final int separator = line.indexOf('|', 16);
    if (separator < 0) return null;
    final String kind = line.substring(16, separator);
    try {
      // The payload must parse as a JSON object even for kinds that ignore it; a parse failure
      // lands in the catch below and returns null.
      final JSONObject body = new JSONObject(line.substring(separator + 1));
      switch (kind) {
        case "READY":
          return new Event(Event.Kind.WORKER_READY, null, null, false);
        case "FORWARD": {
          final JSONArray listen = body.getJSONArray("listen");
          final JSONArray target = body.getJSONArray("target");
          if (listen.length() != target.length() || listen.length() < 1 || listen.length() > MAX_LISTENERS) {
            return null;
          }
          final Map<String, Integer> mapped = new LinkedHashMap<>();
          for (int i = 0; i < listen.length(); i++) {
            final String local = listen.getString(i);
            final String origin = target.getString(i);
            if (!local.matches("127\\.0\\.0\\.1:[1-9]\\d{0,4}") || !target(origin)) return null;
            final int localPort = Integer.parseInt(local.substring(local.indexOf(':') + 1));
            if (localPort < 1024 || localPort > 65535) return null;
            // The map is keyed by origin target. A repeated origin keeps its first position but
            // takes the later port.
            mapped.put(origin, localPort);
          }
          return new Event(Event.Kind.LISTENERS,
              Collections.unmodifiableMap(mapped), null, false);
        }
        case "FORWARD_READY":
          // A missing or false "ready" yields null rather than an event.
          return body.optBoolean("ready") ? new Event(Event.Kind.TUNNEL_READY, null, null, false) : null;
        case "ERROR": {
          // optString gives "" when the code is missing, and "" fails the pattern, so it becomes
          // "unknown".
          String code = body.optString("code").toLowerCase(Locale.ROOT);
          if (!code.matches("[a-z0-9_-]{1,48}")) code = "unknown";
          return new Event(Event.Kind.ERROR, null, code, body.optBoolean("fatal"));
        }
        case "STOPPED":
        // TUN_LOST is reported the same way as STOPPED: a fatal STOPPED event.
        case "TUN_LOST":
          return new Event(Event.Kind.STOPPED, null, null, true);
        default:
          return null;
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  public static JSONObject chain(JSONObject config, String peer, int peerPort, int listenerPort) throws Exception {
    if (!publicAddress(peer) || peerPort < 1 || peerPort > 65535 || listenerPort < 1024 || listenerPort > 65535) {
      throw NativePolicy.error("format");
    }
    final JSONObject copy = new JSONObject(config.toString());
    int rewritten = 0;
    final JSONArray outbounds = copy.getJSONArray("outbounds");
    for (int i = 0; i < outbounds.length(); i++) {
      final JSONObject outbound = outbounds.getJSONObject(i);
      if (!"vless".equals(outbound.optString("protocol"))) continue;
      final JSONObject settings = outbound.optJSONObject("settings");
      final JSONArray vnext = settings == null ? null : settings.optJSONArray("vnext");
      if (vnext == null) continue;
      for (int j = 0; j < vnext.length(); j++) {
        final JSONObject server = vnext.getJSONObject(j);
        // optInt returns 0 for a missing port, and peerPort is at least 1, so such servers never
        // match.
        if (!peer.equals(server.optString("address")) || server.optInt("port") != peerPort) continue;
        server.put("address", "127.0.0.1").put("port", listenerPort);
        rewritten++;
      }
    }
    if (rewritten == 0) throw NativePolicy.error("format");
    return copy;
  }

  /**
   * Changes config in place. It takes 1 to 4 listeners and adds a SOCKS inbound on loopback, with
   * user "native", the endpoint password, and UDP off.
   */
  private static JSONObject control(JSONObject config, NativeRuntime.Endpoint endpoint, Map<String, Integer> listeners)
      throws Exception {
    if (listeners.isEmpty() || listeners.size() > 4) throw NativePolicy.error("format");
    final JSONArray inbounds = config.getJSONArray("inbounds");
    final JSONArray outbounds = config.getJSONArray("outbounds");
    final JSONArray rules = new JSONArray();
    inbounds.put(new JSONObject().put("tag", CONTROL).put("listen", "127.0.0.1")
        .put("port", endpoint.port).put("protocol", "socks")
        .put("settings", new JSONObject().put("auth", "password")
            .put("accounts", new JSONArray().put(new JSONObject().put("user", "native").put("pass", endpoint.password)))
            .put("udp", false)));
    int index = 0;
    for (Map.Entry<String, Integer> entry : listeners.entrySet()) {
      if (!NativeControlPolicy.trustedHost(entry.getKey())
          || entry.getValue() < 1024 || entry.getValue() > 65535) throw NativePolicy.error("format");
      // Tags follow the map's iteration order: the first entry is "belsabex-csq-api-0".
      final String tag = API + index;
      outbounds.put(new JSONObject().put("tag", tag).put("protocol", "freedom")
          .put("settings", new JSONObject().put("redirect", "127.0.0.1:" + entry.getValue())));
      // Only TCP to port 443 for this exact host, entering through the control inbound, is sent to
      // the listener's redirect outbound.
      rules.put(new JSONObject().put("type", "field")
          .put("inboundTag", new JSONArray().put(CONTROL))
          .put("domain", new JSONArray().put("full:" + entry.getKey()))
          .put("network", "tcp").put("port", "443").put("outboundTag", tag));
      index++;
    }
    outbounds.put(new JSONObject().put("tag", DENY).put("protocol", "blackhole").put("settings", new JSONObject()));
    // Catch-all for the control inbound: anything not matched above goes to the blackhole.
    rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put(CONTROL))
        .put("outboundTag", DENY));
    final JSONArray previous = config.getJSONObject("routing").getJSONArray("rules");
    // Existing rules are appended after the new ones, so the control rules come first in the list,
    // while traffic from other inbounds falls through to the earlier rules.
    for (int i = 0; i < previous.length(); i++) rules.put(previous.get(i));
    config.getJSONObject("routing").put("rules", rules);
    return config;
  }

  public static JSONObject bootstrap(NativeRuntime.Endpoint endpoint, Map<String, Integer> listeners) throws Exception {
    // A minimal config with empty inbounds, outbounds and rules and logging off, so the result
    // holds only what control() adds.
    return control(new JSONObject().put("inbounds", new JSONArray()).put("outbounds", new JSONArray())
        .put("log", new JSONObject().put("loglevel", "none").put("access", "none"))
        .put("routing", new JSONObject().put("rules", new JSONArray())), endpoint, listeners);
  }

  /**
   * Unlike the single-peer chain(), every vnext server of every vless outbound must have a
   * listener; one unmatched server throws. Outbounds that already set proxySettings or
   * sockopt.dialerProxy are refused.
   */
  public static JSONObject chain(JSONObject config, Map<String, Integer> listeners,
      NativeRuntime.Endpoint endpoint, Map<String, Integer> controlListeners) throws Exception {
    final JSONObject copy = new JSONObject(config.toString());
    int rewritten = 0;
    final JSONArray outbounds = copy.getJSONArray("outbounds");
    for (int i = 0; i < outbounds.length(); i++) {
      final JSONObject outbound = outbounds.getJSONObject(i);
      if (!"vless".equals(outbound.optString("protocol"))) continue;
      if (outbound.has("proxySettings")) throw NativePolicy.error("format");
      final JSONObject stream = outbound.optJSONObject("streamSettings");
      final JSONObject sockopt = stream == null ? null : stream.optJSONObject("sockopt");
      if (sockopt != null && sockopt.has("dialerProxy")) throw NativePolicy.error("format");
      final JSONArray vnext = outbound.getJSONObject("settings").getJSONArray("vnext");
      for (int j = 0; j < vnext.length(); j++) {
        final JSONObject server = vnext.getJSONObject(j);
        final Integer listenerPort = listeners.get(server.optString("address") + ':' + server.optInt("port"));
        if (listenerPort == null || listenerPort < 1024 || listenerPort > 65535) throw NativePolicy.error("format");
        server.put("address", "127.0.0.1").put("port", listenerPort.intValue());
        rewritten++;
      }
    }
    if (rewritten == 0) throw NativePolicy.error("format");
    // Control entries are added to the rewritten copy, so the caller's config stays untouched.
    return control(copy, endpoint, controlListeners);
  }

  public static Set<String> targets(JSONObject config) throws Exception {
    // A set, so duplicate servers appear once and order is not kept. Servers named by hostname
    // fail target() and are skipped without error.
    final Set<String> result = new HashSet<>();
    final JSONArray outbounds = config.getJSONArray("outbounds");
    for (int i = 0; i < outbounds.length(); i++) {
      final JSONObject outbound = outbounds.getJSONObject(i);
      if (!"vless".equals(outbound.optString("protocol"))) continue;
      final JSONObject settings = outbound.optJSONObject("settings");
      final JSONArray vnext = settings == null ? null : settings.optJSONArray("vnext");
      if (vnext == null) continue;
      for (int j = 0; j < vnext.length(); j++) {
        final String target = vnext.getJSONObject(j).optString("address") + ':' + vnext.getJSONObject(j).optInt("port");
        if (target(target)) result.add(target);
      }
    }
    return result;
  }
}
