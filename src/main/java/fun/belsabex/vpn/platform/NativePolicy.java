/*
 * Checks the JSON catalog, capacity and route proof documents, and rejects unexpected keys, types,
 * ranges or timing, mostly by throwing a Failure with a short code such as "format" or "expired".
 * catalog() builds an immutable Catalog of places and routes. capacity() is checked against that
 * Catalog and yields per-route weights and optional headroom samples. Catalog.plan then orders
 * routes by a seeded, weighted random score. Rebalance and Recovery are small stateful timers, fed
 * by periodic observations, that decide when to move to another route or when to recover; proof()
 * checks a route proof against a route, revision, challenge and clock.
 */
package fun.belsabex.vpn.platform;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validation of native catalog, capacity and route proof documents, plus
 * route ordering, rebalancing and recovery decisions.
 */
public final class NativePolicy {
    public static final String AUTO_ID = "belsabex-native-auto";
    /**
     * One of the two hosts that subscriptionToken accepts.
     */
    public static final String HOST = "sub.vpn-service.example";

    /**
     * Checked exception carrying a short code; the message adds a "native." prefix, so code
     * "format" reads "native.format".
     */
    public static final class Failure extends Exception {
        public final String code;
        Failure(String code) {
            super("native." + code);
            this.code = code;
        }
    }

    /**
     * Builds the Failure rather than throwing it, so callers write throw error(code) and the
     * compiler sees the throw.
     */
    public static Failure error(String code) {
        return new Failure(code);
    }

    /**
     * Requires the object's key set to equal the given names exactly: a missing key or any extra
     * key fails with "format". Duplicate names in the argument collapse in the set, so passing a
     * name twice acts as passing it once.
     */
    public static void keys(JSONObject object, String... names)
            throws Exception {
        Set<String> actual = new HashSet<String>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            actual.add(it.next());
        }
        if (!actual.equals(new HashSet<String>(Arrays.asList(names)))) {
            throw error("format");
        }
    }

    /**
     * Accepts any JSON Number whose value is whole, non-negative and no larger than 253402300799.
     * For example, 5.0 passes and returns 5, while 5.5, -1 or a string fail with "format". The
     * check goes through double, so very large long values lose precision before the comparison.
     */
    public static long integer(Object value) throws Exception {
        if (!(value instanceof Number)) throw error("format");
        double v = ((Number) value).doubleValue();
        if (Double.isNaN(v) || Double.isInfinite(v) || v != Math.rint(v)
                || v < 0 || v > 253402300799d)
            throw error("format");
        // The cast is exact because the value is whole and below the bound above, which is smaller
        // than 2^53.
        return (long) v;
    }

    /**
     * Strict type check: a JSON number or null is not turned into text; it fails with "format".
     */
    public static String string(Object value) throws Exception {
        if (!(value instanceof String)) throw error("format");
        return (String) value;
    }

    /**
     * Identifiers are 1 to 64 letters, digits, underscores, dots or hyphens; an empty string
     * fails.
     */
    public static String id(Object value) throws Exception {
        String v = string(value);
        if (!v.matches("[A-Za-z0-9_.-]{1,64}")) throw error("format");
        return v;
    }

    public static boolean bool(Object value) throws Exception {
        if (!(value instanceof Boolean)) throw error("format");
        return (Boolean) value;
    }

    public static String subscriptionToken(String text) throws Exception {
        URI uri = new URI(text);
        if (!"https".equals(uri.getScheme())
                || !(HOST.equals(uri.getHost()) || "cdn.vpn-service.example".equals(uri.getHost()))
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !uri.getRawPath().matches("/[A-Za-z0-9_-]{8,512}"))
            throw error("format");
        return uri.getRawPath().substring(1);
    }

    /**
     * Boolean form of subscriptionToken; any exception, including a URI syntax error, counts as
     * unsupported.
     */
    public static boolean supportedURL(String text) {
        try {
            subscriptionToken(text);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean ip(String address) {
        if (address.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
            for (String part : address.split("\\.")) {
                try {
                    // Length above three is checked first, so Integer.parseInt never sees a long
                    // digit string; the catch covers any remaining parse failure.
                    if (part.length() > 3 || (part.length() > 1 && part.startsWith("0"))
                            || Integer.parseInt(part) > 255)
                        return false;
                } catch (Exception ignored) {
                    return false;
                }
            }
            return true;
        }
        // Only strings made of hex digits, colons and dots reach InetAddress.getByName, and a
        // colon makes it treat the text as an IPv6 literal; the result must be an Inet6Address.
        if (address.contains(":") && address.matches("[0-9a-fA-F:.]+")) {
            try {
                return InetAddress.getByName(address) instanceof Inet6Address;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Finds the single outbound tagged "proxy" that Profiles.supported accepts; none, or two such
     * outbounds, fails with "format". A "proxy" outbound that is not supported is skipped, not
     * rejected.
     */
    public static JSONObject primary(JSONObject config) throws Exception {
        JSONObject chosen = null;
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if ("proxy".equals(outbound.optString("tag"))
                    && Profiles.supported(outbound)) {
                if (chosen != null) throw error("format");
                chosen = outbound;
            }
        }
        if (chosen == null) throw error("format");
        return chosen;
    }

    /**
     * A validated location from the catalog: id, display name and two-letter country code.
     */
    public static final class Place {
        public final String id;
        public final String name;
        public final String country;

        Place(String id, String name, String country) {
            this.id = id;
            this.name = name;
            this.country = country;
        }
    }

    /**
     * A validated catalog route. configuration holds canonical JSON text from
     * NativeJson.canonical, possibly with server-first variants applied. base is a
     * 64-hex-character revision, and ips are the addresses a route proof may report.
     */
    public static final class Route {
        public final String id;
        public final String location;
        public final String role;
        public final String configuration;
        public final String base;
        public final Set<String> ips;

        Route(String id, String location, String role, String configuration,
              String base, Set<String> ips) {
            this.id = id;
            this.location = location;
            this.role = role;
            this.configuration = configuration;
            this.base = base;
            // A read-only view over the set that catalog() built for this route.
            this.ips = Collections.unmodifiableSet(ips);
        }

        /**
         * After catalog() the role is "ordinary" or "restricted", so every non-ordinary route is
         * restricted.
         */
        public boolean ordinary() {
            return "ordinary".equals(role);
        }

        /**
         * Parses the stored text on each call, so callers get a new object they can change without
         * affecting the route.
         */
        public JSONObject config() throws Exception {
            return new JSONObject(configuration);
        }
    }

    /**
     * Immutable result of catalog(). generated and until bound the window in which plan() and
     * capacity() accept it, and serverFirstRoutes counts routes that carried server-first
     * variants.
     */
    public static final class Catalog {
        public final String revision;
        public final long generated;
        public final long until;
        public final List<Place> places;
        public final List<Route> routes;
        public final int serverFirstRoutes;

        private Catalog(String revision, long generated, long until,
                        List<Place> places, List<Route> routes,
                        int serverFirstRoutes) {
            this.revision = revision;
            this.generated = generated;
            this.until = until;
            this.places = Collections.unmodifiableList(places);
            this.routes = Collections.unmodifiableList(routes);
            this.serverFirstRoutes = serverFirstRoutes;
        }

        /**
         * Valid from generated, inclusive, to until, exclusive. For example, generated 1000 and
         * until 1300 accept now from 1000 through 1299.9 and reject 1300.
         */
        public void fresh(double now) throws Exception {
            if (now < generated || now >= until) throw error("expired");
        }

        /**
         * Linear lookup over at most 64 routes; returns null when the id is absent.
         */
        public Route route(String routeId) {
            for (Route route : routes) if (route.id.equals(routeId)) return route;
            return null;
        }

        /**
         * Returns the route with the given role at a location. catalog() ensures each location has
         * exactly one ordinary route and at most one restricted route, so an ordinary lookup for a
         * known location finds one.
         */
        public Route route(String location, boolean ordinary) {
            for (Route route : routes) {
                if (route.location.equals(location) && route.ordinary() == ordinary)
                    return route;
            }
            return null;
        }

        public Place place(String locationId) {
            for (Place place : places) if (place.id.equals(locationId)) return place;
            return null;
        }

        /**
         * Plans routes of both roles; see the five-argument form.
         */
        public List<Route> plan(String location, Map<String, Integer> weights,
                                byte[] seed, double now) throws Exception {
            return plan(location, weights, seed, now, null);
        }

        /**
         * Returns routes grouped by role, ordinary first and restricted second (or only one role
         * when ordinary is set), each group sorted by ascending score. With a location, every
         * route there is listed whatever its weight. Without one, only routes with a positive
         * weight appear. The seed must be 16 to 64 bytes, and each weight must lie in 0..1000000.
         */
        public List<Route> plan(String location, Map<String, Integer> weights,
                                byte[] seed, double now, Boolean ordinary)
                throws Exception {
            fresh(now);
            if (seed.length < 16 || seed.length > 64 || (location != null && place(location) == null))
                throw error("format");
            // Without a location, the weight map is the only filter, so a plan cannot be made
            // without it.
            if (location == null && weights == null) throw error("unavailable");
            if (weights != null) {
                for (int value : weights.values())
                    if (value < 0 || value > 1000000) throw error("format");
            }

            // Weighted random ranking: an exponential variate derived from the
            // seed and route id, divided by the route's weight.
            Map<String, Double> scores = new HashMap<String, Double>();
            for (Route route : routes) {
                // Uses a new digest per route: the seed, a zero separator byte, then the UTF-8 id.
                // The same seed and id always give the same score.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(seed);
                digest.update((byte) 0);
                byte[] ranking = digest.digest(route.id.getBytes(StandardCharsets.UTF_8));
                long value = 0;
                // The first eight hash bytes form a big-endian 64-bit value. Its top 52 bits,
                // taken by the unsigned shift of 12, give u = (v+1)/(2^52+1), which lies strictly
                // between 0 and 1, so -log(u) is finite and positive.
                for (int i = 0; i < 8; i++) value = (value << 8) | (ranking[i] & 0xff);
                // Math.max raises a weight of 0, or a missing one, to 1, so there is no division
                // by zero. For example, with -log(u) = 0.7 a route of weight 7 scores 0.1 and one
                // of weight 1 scores 0.7, so heavier routes tend to sort first.
                scores.put(route.id, -Math.log(((double) (value >>> 12) + 1) / (double) ((1L << 52) + 1))
                        / Math.max(1, weights == null ? 1
                        : weights.getOrDefault(route.id, 0)));
            }

            List<Route> result = new ArrayList<Route>();
            // true selects ordinary routes and is visited first, which puts ordinary routes before
            // restricted ones.
            for (boolean priority : new boolean[] {true, false}) {
                if (ordinary != null && ordinary != priority) continue;
                List<Route> group = new ArrayList<Route>();
                // A route joins the group when its role matches and it sits at the requested
                // location; with no location, it also needs a positive weight. weights cannot be
                // null in that case because of the check above.
                for (Route route : routes) {
                    if (route.ordinary() == priority
                            && (location == null || location.equals(route.location))
                            && (location != null || weights.getOrDefault(route.id, 0) > 0))
                        group.add(route);
                }
                // Equal scores fall back to comparing route ids, so the order is fixed for a given
                // seed.
                Collections.sort(group, (first, second) -> {
                    int score = Double.compare(scores.get(first.id), scores.get(second.id));
                    return score != 0 ? score : first.id.compareTo(second.id);
                });
                result.addAll(group);
            }
            return result;
        }

        /**
         * Maps a configuration back to its location by the realitySettings serverName of its
         * primary outbound, compared with each ordinary route's primary outbound. Restricted
         * routes are skipped. Two ordinary matches fail with "format", and none fails with
         * "no-route". A missing streamSettings, realitySettings or serverName throws JSONException
         * from org.json.
         */
        public String match(JSONObject configuration) throws Exception {
            JSONObject primary = primary(configuration);
            String serverName = primary.getJSONObject("streamSettings")
                    .getJSONObject("realitySettings").getString("serverName");
            String match = null;
            for (Route route : routes) {
                if (!route.ordinary()) continue;
                JSONObject candidate = primary(route.config());
                String candidateName = candidate.getJSONObject("streamSettings")
                        .getJSONObject("realitySettings").getString("serverName");
                if (!serverName.equals(candidateName)) continue;
                if (match != null) throw error("format");
                match = route.location;
            }
            if (match == null) throw error("no-route");
            return match;
        }
    }

    /**
     * Checks one route configuration before it is stored. It allows only known top-level keys,
     * empty stats and no balancers. It needs 1 to 128 outbounds with unique tags and allowed
     * protocols, no proxy chaining or socket binding options, and rules that point only at
     * declared tags. It ends by requiring one supported primary proxy and building a runtime
     * configuration, so anything RuntimeConfig.build rejects also fails here.
     */
    private static void validateConfig(JSONObject configuration, String role)
            throws Exception {
        Set<String> allowed = new HashSet<String>(Arrays.asList(
                "remarks", "inbounds", "outbounds", "dns", "routing", "policy",
                "log", "burstObservatory", "observatory", "meta", "stats"));
        for (Iterator<String> it = configuration.keys(); it.hasNext(); )
            if (!allowed.contains(it.next())) throw error("format");
        // stats may be present only as an empty object.
        if (configuration.has("stats")
                && configuration.getJSONObject("stats").length() != 0)
            throw error("format");
        JSONArray outbounds = configuration.getJSONArray("outbounds");
        // routing and its rules array are required; a missing one throws JSONException rather than
        // a Failure.
        JSONArray rules = configuration.getJSONObject("routing").getJSONArray("rules");
        JSONObject routing = configuration.getJSONObject("routing");
        if (routing.has("balancers") && routing.getJSONArray("balancers").length() != 0)
            throw error("format");
        Set<String> tags = new HashSet<String>();
        if (outbounds.length() < 1 || outbounds.length() > 128) throw error("format");
        int vless = 0;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String protocol = string(outbound.get("protocol"));
            // A false return from tags.add catches a duplicate tag; the same tag set later checks
            // rule targets.
            if (!tags.add(string(outbound.get("tag")))
                    || !Arrays.asList("vless", "freedom", "blackhole", "dns").contains(protocol)
                    || outbound.has("proxySettings") || outbound.has("sendThrough")) {
                throw error("format");
            }
            JSONObject stream = outbound.optJSONObject("streamSettings");
            // Refuses sockopt keys that send the dial through another outbound, pick an interface
            // or mark, or bind a local address or port.
            JSONObject socket = stream == null ? null : stream.optJSONObject("sockopt");
            if (socket != null)
                for (String key : new String[] {
                        "dialerProxy", "interface", "mark", "bindAddress", "bindPort"
                })
                    if (socket.has(key)) throw error("format");
            // Each vless outbound must pass Profiles.supported and have exactly one server with
            // one user. CDN-transport outbounds are allowed only in restricted routes, and only
            // they may use a server address that is not a literal IP per ip().
            if ("vless".equals(protocol)) {
                boolean cdn = CdnTransportPolicy.accepts(outbound);
                vless++;
                if (!Profiles.supported(outbound) || (cdn && !"restricted".equals(role)))
                    throw error("format");
                JSONArray servers = outbound.getJSONObject("settings").getJSONArray("vnext");
                if (servers.length() != 1
                        || (!cdn && !ip(string(servers.getJSONObject(0).get("address"))))
                        || servers.getJSONObject(0).getJSONArray("users").length() != 1)
                    throw error("format");
            }
        }
        // Ordinary routes need at least one vless outbound; restricted routes need exactly one.
        if (vless < 1 || ("restricted".equals(role) && vless != 1))
            throw error("format");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Rules may not use balancers, and each needs an outboundTag that names a declared
            // outbound.
            if (rule.has("balancerTag")
                    || !tags.contains(string(rule.get("outboundTag"))))
                throw error("format");
        }
        // Called only for its checks; the returned outbound is discarded.
        primary(configuration);
        // The built result is discarded; only a thrown failure matters here.
        RuntimeConfig.build(configuration, 0, "/native-validation");
    }

    /**
     * Validates without applying server-first variants.
     */
    public static Catalog catalog(JSONObject document, double now) throws Exception {
        return catalog(document, now, false);
    }

    /**
     * Checks a full catalog document and returns an immutable Catalog. Routes keep canonical
     * configuration text. With compile set, routes that carry server-first variants have them
     * applied, and the result is built again to check it. Its own checks fail with "format", or
     * with "expired" for the timestamp window.
     */
    public static Catalog catalog(JSONObject document, double now, boolean compile)
            throws Exception {
        keys(document, "format", "schemaVersion", "revision", "generatedAt",
                "validUntil", "locations", "routes");
        if (!"belsabex-native-catalog".equals(document.get("format"))
                || integer(document.get("schemaVersion")) != 1)
            throw error("format");
        String revision = id(document.get("revision"));
        long generatedAt = integer(document.get("generatedAt"));
        long validUntil = integer(document.get("validUntil"));
        // The catalog may stay valid for at most 300 seconds after generation. For example,
        // generatedAt 1000 allows validUntil up to 1300, and only while now is in [1000,
        // validUntil).
        if (now < generatedAt || now >= validUntil || validUntil > generatedAt + 300)
            throw error("expired");

        JSONArray rawLocations = document.getJSONArray("locations");
        JSONArray rawRoutes = document.getJSONArray("routes");
        // Between 1 and 32 locations, and between 1 and 64 routes.
        if (rawLocations.length() < 1 || rawLocations.length() > 32
                || rawRoutes.length() < 1 || rawRoutes.length() > 64)
            throw error("format");

        List<Place> places = new ArrayList<Place>();
        List<Route> routes = new ArrayList<Route>();
        Set<String> placeIds = new HashSet<String>();
        Set<String> routeIds = new HashSet<String>();
        for (int i = 0; i < rawLocations.length(); i++) {
            JSONObject item = rawLocations.getJSONObject(i);
            keys(item, "id", "name", "countryCode");
            String location = id(item.get("id"));
            String name = string(item.get("name"));
            String country = string(item.get("countryCode"));
            // Location ids must be unique. Names are 1 to 256 UTF-8 bytes with no control
            // characters, and country codes are two uppercase ASCII letters.
            if (!placeIds.add(location) || name.isEmpty()
                    || name.getBytes(StandardCharsets.UTF_8).length > 256
                    || name.matches("(?s).*[\\p{Cc}].*")
                    || !country.matches("[A-Z]{2}")) {
                throw error("format");
            }
            places.add(new Place(location, name, country));
        }

        int serverFirstRoutes = 0;
        for (int i = 0; i < rawRoutes.length(); i++) {
            JSONObject item = rawRoutes.getJSONObject(i);
            // serverFirst is the only optional route key; otherwise keys() demands the exact set.
            if (item.has("serverFirst"))
                keys(item, "id", "locationID", "role", "configuration",
                        "baseRevision", "expectedIPs", "serverFirst");
            else keys(item, "id", "locationID", "role", "configuration",
                    "baseRevision", "expectedIPs");
            String routeId = id(item.get("id"));
            String locationId = id(item.get("locationID"));
            String role = string(item.get("role"));
            String base = string(item.get("baseRevision"));
            // Route ids must be unique and must name a location declared above; locations are read
            // first for this reason.
            if (!routeIds.add(routeId) || !placeIds.contains(locationId)
                    || !Arrays.asList("ordinary", "restricted").contains(role)
                    || !base.matches("[a-f0-9]{64}")) {
                throw error("format");
            }
            JSONArray rawIps = item.getJSONArray("expectedIPs");
            // One to eight expected IPs; duplicates are accepted but collapse in the set.
            if (rawIps.length() < 1 || rawIps.length() > 8) throw error("format");
            Set<String> ips = new HashSet<String>();
            for (int j = 0; j < rawIps.length(); j++) {
                String address = string(rawIps.get(j));
                if (!ip(address)) throw error("format");
                ips.add(address);
            }
            JSONObject configuration = item.getJSONObject("configuration");
            // Validation runs on the parsed object before canonicalisation, so the stored text
            // comes from a configuration that passed every check.
            validateConfig(configuration, role);
            String canonical = NativeJson.canonical(configuration);
            Map<String, NativeServerFirst.Variant> variants = null;
            // Server-first variants are allowed only on ordinary routes, and each variant key must
            // be an existing outbound tag.
            if (item.has("serverFirst")) {
                if (!"ordinary".equals(role)) throw error("format");
                variants = NativeServerFirst.variants(item.get("serverFirst"));
                Set<String> tags = new HashSet<String>();
                JSONArray outbounds = configuration.getJSONArray("outbounds");
                for (int j = 0; j < outbounds.length(); j++)
                    tags.add(outbounds.getJSONObject(j).optString("tag"));
                if (!tags.containsAll(variants.keySet())) throw error("format");
                serverFirstRoutes++;
            }
            // Only with compile set are the variants merged into the stored text. The result is
            // built again because validateConfig did not see the merged output.
            if (compile && variants != null) {
                canonical = NativeServerFirst.apply(canonical, variants);
                RuntimeConfig.build(new JSONObject(canonical), 0, "/native-validation");
            }
            routes.add(new Route(routeId, locationId, role, canonical, base, ips));
        }

        // Each location needs exactly one ordinary route, at most one
        // restricted route, and all its routes must share base and IPs.
        for (Place place : places) {
            int ordinary = 0;
            int restricted = 0;
            String base = null;
            Set<String> baseIps = null;
            for (Route route : routes) {
                if (!route.location.equals(place.id)) continue;
                if (route.ordinary()) ordinary++; else restricted++;
                // Each route after the first is compared with the previous one. Since equality is
                // transitive, all routes of a location end up sharing one base and one IP set.
                if (base != null && (!base.equals(route.base)
                        || !baseIps.equals(route.ips))) {
                    throw error("format");
                }
                base = route.base;
                baseIps = route.ips;
            }
            // Also fails for a location with no routes at all, since ordinary is then 0.
            if (ordinary != 1 || restricted > 1) throw error("format");
        }
        return new Catalog(revision, generatedAt, validUntil, places, routes,
                serverFirstRoutes);
    }

    /**
     * Headroom sample for one route, in the range 0..1, plus whether the document marks the route
     * eligible.
     */
    public static final class Resource {
        public final double headroom;
        public final boolean eligible;
        public Resource(double headroom, boolean eligible) {
            this.headroom = headroom;
            this.eligible = eligible;
        }
    }

    /**
     * Result of capacity(): per-route weights for plan(), optional headroom samples keyed by route
     * id, and the document's validUntil.
     */
    public static final class Capacity {
        public final Map<String, Integer> weights;
        public final Map<String, Resource> resources;
        public final long until;

        Capacity(Map<String, Integer> weights, Map<String, Resource> resources,
                 long until) {
            this.weights = Collections.unmodifiableMap(weights);
            this.resources = Collections.unmodifiableMap(resources);
            this.until = until;
        }
    }

    /**
     * Checks a capacity document against a catalog. It must name the catalog's revision and have
     * validUntil no more than 60 seconds after generatedAt. It lists each known route at most
     * once, with a weight in 0..1000000, and its admit flag must be true exactly when the weight
     * is positive. Routes not listed get no weight, so they drop out of plans made without a
     * location.
     */
    public static Capacity capacity(JSONObject document, Catalog catalog,
                                    double now, boolean supportsRebalance)
            throws Exception {
        // When rebalancing is supported, the optional rebalance key is removed from the caller's
        // document first, so the exact key check below passes; this changes the passed object.
        // Without support, a rebalance key makes keys() fail.
        Object rebalance = supportsRebalance ? document.remove("rebalance") : null;
        keys(document, "format", "schemaVersion", "catalogRevision", "revision",
                "generatedAt", "validUntil", "routes");
        if (!"belsabex-capacity".equals(document.get("format"))
                || integer(document.get("schemaVersion")) != 1
                || !catalog.revision.equals(document.get("catalogRevision")))
            throw error("format");
        // The revision is checked only for format; its value is not kept.
        id(document.get("revision"));
        long generatedAt = integer(document.get("generatedAt"));
        long validUntil = integer(document.get("validUntil"));
        // The catalog must also still be fresh, not only the capacity window.
        catalog.fresh(now);
        if (now < generatedAt || now >= validUntil
                || validUntil > generatedAt + 60)
            throw error("expired");
        JSONArray rawRoutes = document.getJSONArray("routes");
        if (rawRoutes.length() > 128) throw error("format");
        Map<String, Integer> weights = new HashMap<String, Integer>();
        for (int i = 0; i < rawRoutes.length(); i++) {
            JSONObject item = rawRoutes.getJSONObject(i);
            keys(item, "routeID", "weight", "admit");
            String route = id(item.get("routeID"));
            long weight = integer(item.get("weight"));
            if (weights.containsKey(route) || catalog.route(route) == null
                    || weight > 1000000 || bool(item.get("admit")) != (weight > 0))
                throw error("format");
            weights.put(route, (int) weight);
        }

        Map<String, Resource> resources = new HashMap<String, Resource>();
        // The rebalance sample must carry the same generatedAt and validUntil as the outer
        // document, and only ordinary catalog routes may have headroom entries.
        if (rebalance != null) {
            if (!(rebalance instanceof JSONObject)) throw error("format");
            JSONObject sample = (JSONObject) rebalance;
            keys(sample, "generatedAt", "validUntil", "routes");
            if (integer(sample.get("generatedAt")) != generatedAt
                    || integer(sample.get("validUntil")) != validUntil)
                throw error("format");
            JSONObject rawSamples = sample.getJSONObject("routes");
            if (rawSamples.length() > 128) throw error("format");
            for (Iterator<String> it = rawSamples.keys(); it.hasNext(); ) {
                String route = it.next();
                Route catalogRoute = catalog.route(route);
                JSONObject item = rawSamples.getJSONObject(route);
                keys(item, "headroom", "eligible");
                Object headroomValue = item.get("headroom");
                if (catalogRoute == null || !catalogRoute.ordinary()
                        || !(headroomValue instanceof Number))
                    throw error("format");
                double headroom = ((Number) headroomValue).doubleValue();
                // headroom is a fraction in [0, 1]; infinities fail the range test, so only NaN
                // needs its own check.
                if (Double.isNaN(headroom) || headroom < 0 || headroom > 1)
                    throw error("format");
                resources.put(route, new Resource(
                        headroom, bool(item.get("eligible"))));
            }
        }
        return new Capacity(weights, resources, validUntil);
    }

    /**
     * Decides when to try moving off a route whose headroom stays low. reset() starts a quiet
     * period of 1200 to 1500 seconds, and sample() limits polling to once every 60 to 90 seconds.
     * observe() returns true only after low headroom has lasted 300 seconds, at most once per
     * 300-second wall-clock epoch, and then for roughly one epoch in ten.
     */
    public static final class Rebalance {
        /**
         * Monotonic time of the next poll that sample() allows; infinite until reset().
         */
        private double nextSample = Double.POSITIVE_INFINITY;
        /**
         * No observe() call can return true before this time; infinite until reset().
         */
        private double earliest = Double.POSITIVE_INFINITY;
        /**
         * Monotonic time when the current low-headroom streak began, or -1 when no streak is
         * running.
         */
        private double pressure = -1;
        /**
         * Monotonic time of the previous observation, or -1 when there is none; gaps over 180
         * seconds restart the streak.
         */
        private double lastAt = -1;
        /**
         * The last 300-second wall-clock bucket that had a draw; -1 allows any bucket.
         */
        private long epoch = -1;
        /**
         * Random key per instance, so different instances draw differently for the same epoch.
         */
        private final byte[] seed = new byte[16];

        public Rebalance() {
            new SecureRandom().nextBytes(seed);
        }

        /**
         * jitter is clamped to 0..300. For example, now 5000 with jitter 400 sets both times to
         * 6500.
         */
        public void reset(double now, double jitter) {
            invalidate();
            epoch = -1;
            nextSample = earliest = now + 1200 + Math.max(0, Math.min(300, jitter));
        }

        public void invalidate() {
            pressure = lastAt = -1;
        }

        /**
         * Returns true at most once per interval, then schedules the next poll after 60 seconds
         * plus jitter clamped to 0..30. Before reset() it never fires, since nextSample is
         * infinite.
         */
        public boolean sample(double now, double jitter) {
            if (now < nextSample) return false;
            nextSample = now + 60 + Math.max(0, Math.min(30, jitter));
            return true;
        }

        public boolean observe(Resource resource, double monotonicAt,
                               double wallAt, Double uniform) throws Exception {
            // A missing resource, or any non-finite, negative or out-of-range input, clears the
            // streak and returns false.
            if (resource == null || Double.isNaN(monotonicAt)
                    || Double.isInfinite(monotonicAt) || monotonicAt < 0
                    || Double.isNaN(wallAt) || Double.isInfinite(wallAt)
                    || wallAt < 0
                    || Double.isNaN(resource.headroom) || resource.headroom < 0
                    || resource.headroom > 1) {
                invalidate();
                return false;
            }
            // A clock that goes backward, or a gap above 180 seconds, breaks the streak.
            if (lastAt >= 0 && (monotonicAt < lastAt || monotonicAt - lastAt > 180))
                pressure = -1;
            lastAt = monotonicAt;
            // Headroom above 0.2 on an eligible route ends the streak; an ineligible route counts
            // as under pressure whatever its headroom.
            if (resource.eligible && resource.headroom > 0.2) {
                pressure = -1;
                return false;
            }
            if (pressure < 0) pressure = monotonicAt;
            // Requires the quiet period to be over and the streak to have lasted 300 seconds. For
            // example, a streak starting at 1000 first qualifies at 1300.
            if (monotonicAt < earliest || monotonicAt - pressure < 300)
                return false;
            // At most one draw per 300-second wall-clock epoch.
            long current = (long) (wallAt / 300);
            // The epoch is marked before the draw, so a losing draw is not retried until the next
            // epoch.
            if (epoch == current) return false;
            epoch = current;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(seed);
            // Hashes the seed and the decimal epoch number; the first four bytes form an unsigned
            // 32-bit value scaled to [0, 1]. A non-null uniform replaces that value, so callers
            // can supply the draw.
            byte[] output = digest.digest(Long.toString(current)
                    .getBytes(StandardCharsets.UTF_8));
            long value = 0;
            for (int i = 0; i < 4; i++)
                value = (value << 8) | (output[i] & 0xff);
            double sample = uniform == null
                    ? value / 4294967295D : uniform;
            // About a 10% chance per epoch. A supplied uniform is not range-checked, so any value
            // outside [0, 0.1) simply returns false.
            return sample >= 0 && sample < 0.1;
        }

        /**
         * A candidate is better when both samples exist and it is eligible with headroom of at
         * least 0.4 and at least 0.25 above the current one. Its plan value must also be positive
         * and at least double the current one, or any positive value when the current is 0. For
         * example, current 0.1 with plan 3 against candidate 0.5 with plan 6 passes; plan 5 would
         * fail.
         */
        public static boolean better(Resource current, Resource candidate,
                                     int currentPlan, int candidatePlan) {
            return current != null && candidate != null
                    && candidate.eligible && candidate.headroom >= 0.4
                    && candidate.headroom - current.headroom >= 0.25
                    && candidatePlan > 0
                    && (currentPlan == 0
                    || candidatePlan >= 2 * (double) currentPlan);
        }
    }

    /**
     * Checks that a route proof echoes the catalog revision, route id and challenge, and reports
     * one of the route's expected IPs. It must carry exactly 1024 'x' padding characters and an
     * observedAt less than 15 seconds from now in either direction. Any mismatch fails with
     * "format"; nothing is returned.
     */
    public static void proof(JSONObject document, Route route, String revision,
                             String challenge, double now) throws Exception {
        keys(document, "format", "schemaVersion", "catalogRevision", "routeID",
                "challenge", "observedIP", "observedAt", "padding");
        if (!"belsabex-route-proof".equals(document.get("format"))
                || integer(document.get("schemaVersion")) != 1
                || !revision.equals(document.get("catalogRevision"))
                || !route.id.equals(document.get("routeID"))
                || !challenge.equals(document.get("challenge"))
                || !route.ips.contains(string(document.get("observedIP")))
                || !string(document.get("padding")).matches("x{1024}")
                || Math.abs(integer(document.get("observedAt")) - now) >= 15) {
            throw error("format");
        }
    }

    /**
     * Counts consecutive good or bad observations to decide when to act. With timeout set, it
     * fires after two consecutive insufficient observations while reconnecting. Otherwise it fires
     * after three consecutive sufficient ones spanning at least 30 seconds. Neither fires before
     * next, which starts at 0 and is set by reset().
     */
    public static final class Recovery {
        private double firstSuccessAt = -1;
        private double lastAt = -1;
        private int successes;
        private int failures;
        private double next;

        /**
         * coolDown delays any positive result by 60 seconds from now.
         */
        public void reset(double now, boolean coolDown) {
            successes = failures = 0;
            firstSuccessAt = lastAt = -1;
            next = now + (coolDown ? 60 : 0);
        }

        public boolean observe(boolean timeout, boolean sufficient,
                               boolean reconnecting, double monotonicAt) {
            if (Double.isNaN(monotonicAt) || Double.isInfinite(monotonicAt)
                    || monotonicAt < 0) return false;
            // A backward clock or a gap over 45 seconds discards the counts. The reset has no
            // cool-down and moves next to the current time, which also clears any pending
            // cool-down.
            if (lastAt >= 0 && (monotonicAt < lastAt
                    || monotonicAt - lastAt > 45)) reset(monotonicAt, false);
            lastAt = monotonicAt;
            if (sufficient) {
                failures = 0;
                if (firstSuccessAt < 0) firstSuccessAt = monotonicAt;
                successes++;
            } else {
                failures++;
                successes = 0;
                firstSuccessAt = -1;
            }
            // For example, sufficient observations at 0, 15 and 30 give three successes spanning
            // 30 seconds, so the call at 30 returns true when timeout is false.
            return monotonicAt >= next && (timeout
                    ? failures >= 2 && reconnecting
                    : successes >= 3 && monotonicAt - firstSuccessAt >= 30);
        }
    }

    /**
     * Holds only static helpers; not instantiable.
     */
    private NativePolicy() {}
}
