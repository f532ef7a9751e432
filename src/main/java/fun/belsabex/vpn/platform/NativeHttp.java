/*
 * Sends one native control request as hand-built HTTP/1.1 over TLS. The connection is opened
 * either by a caller-supplied Direct connector or through a local SOCKS5 proxy with
 * username/password login. The public entry points validate their input and give
 * NativeControlPolicy.run a callback that calls runHost for each host it is handed. runHost
 * connects, wraps the socket in TLS, runs the TlsSetup hook, handshakes, verifies the hostname,
 * writes the request and parses the reply with readResponse. The request thread and cancel share
 * the current socket and the cancelled flag, and every markStage call logs how long the previous
 * stage took.
 */
package fun.belsabex.vpn.platform;

import java.util.Objects;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class NativeHttp {
    /**
     * Called after the SSL socket is created and before the handshake, with that socket and the
     * target host name.
     */
    public interface TlsSetup { void prepare(SSLSocket socket, String host) throws Exception; }
    /**
     * Used only when no loopback endpoint is given, to open a plain socket to the host on port
     * 443.
     */
    public interface Direct { Socket connect(String host, int port) throws Exception; }
    private final TlsSetup tlsSetup;
    /**
     * The socket most recently registered by own; volatile so that cancel on another thread sees
     * it and can close it.
     */
    private volatile Socket socket;
    /**
     * Never cleared once set, so every later runHost fails with cancelled; it is checked before
     * connecting, before TLS setup and after the reply is read.
     */
    private volatile boolean cancelled;
    private final NativeControlPolicy.Diagnostic diagnostic;
    /**
     * Name of the current step, read by diagnosticStage and written into every failure record.
     */
    private volatile String stage = "not-started";
    private final String appVersion;
    private final int appBuild;
    private final boolean pacedCarrier;
    private final boolean privateCarrier;
    /**
     * Start time of the current stage in nanoseconds; only markStage updates it.
     */
    private long stageStarted = System.nanoTime();

    /**
     * The shorter constructors fill in defaults: a diagnostic that discards records, no app
     * version (so no compatibility headers) and both carrier flags false.
     */
    public NativeHttp(TlsSetup tlsSetup) { this(tlsSetup, ignored -> { }); }
    public NativeHttp(TlsSetup tlsSetup, NativeControlPolicy.Diagnostic diagnostic) {
        this(tlsSetup, diagnostic, null, 0);
    }
    public NativeHttp(
            TlsSetup tlsSetup,
            NativeControlPolicy.Diagnostic diagnostic,
            String appVersion,
            int appBuild
    ) {
        this(tlsSetup, diagnostic, appVersion, appBuild, false);
    }
    public NativeHttp(
            TlsSetup tlsSetup,
            NativeControlPolicy.Diagnostic diagnostic,
            String appVersion,
            int appBuild,
            boolean pacedCarrier
    ) {
        this(tlsSetup, diagnostic, appVersion, appBuild, pacedCarrier, false);
    }
    public NativeHttp(
            TlsSetup tlsSetup,
            NativeControlPolicy.Diagnostic diagnostic,
            String appVersion,
            int appBuild,
            boolean pacedCarrier,
            boolean privateCarrier
    ) {
        this.tlsSetup = Objects.requireNonNull(tlsSetup);
        this.diagnostic = Objects.requireNonNull(diagnostic);
        // A null version skips every check, including the one on the build number. A non-null
        // version is rejected unless it passes the format check, is at most 96 characters and
        // comes with a build of 1 or more.
        if (appVersion != null && (!appVersion.matches("") || appVersion.length() > 96 || appBuild < 1)) throw new IllegalArgumentException("app-version");
        this.appVersion = appVersion;
        this.appBuild = appBuild;
        this.pacedCarrier = pacedCarrier;
        this.privateCarrier = privateCarrier;
    }

    private void markStage(String name) {
        long now = System.nanoTime();
        // Integer division truncates and negative gaps are clamped, so a stage that began
        // 2,500,000 ns ago logs previous-ms=2.
        long elapsed = Math.max(0L, (now - stageStarted) / 1_000_000L);
        diagnostic.record("stage=" + name + "; previous-stage=" + stage + "; previous-ms=" + elapsed);
        stage = name;
        stageStarted = now;
    }

    /**
     * Each header ends in CRLF, so the result can be appended straight into the header block;
     * without an app version it adds nothing.
     */
    String compatibilityHeaders() {
        if (appVersion == null) return "";
        return "X-BelsaBex-Platform: android\r\n"
                + "X-App-Version: " + appVersion + "\r\n"
                + "X-App-Build: " + appBuild + "\r\n";
    }
    /**
     * The X-Native-Transport line is always sent, and privateCarrier picks its value.
     */
    String capabilityHeaders() {
        return "X-Native-Transport: " + (privateCarrier ? "private-v2" : "") + "\r\n";
    }
    /**
     * Gzip is requested only for session on a paced carrier; readResponse still accepts a gzip
     * reply for any operation.
     */
    String acceptedEncoding(String operation) {
        return pacedCarrier && "session".equals(operation) ? "gzip" : "identity";
    }

    public String diagnosticStage() {
        return stage;
    }

    /**
     * Synchronized with own, so a socket registered at the same moment is either closed here or
     * closed by own when it sees the flag.
     */
    public synchronized void cancel() {
        cancelled = true;
        close(socket);
    }

    /**
     * Takes the socket into the field so cancel can close it; if cancel already ran, the new
     * socket is closed at once and the request fails with cancelled.
     */
    private synchronized void own(Socket value) throws Exception {
        if (cancelled) {
            close(value);
            throw NativePolicy.error("cancelled");
        }
        socket = value;
    }

    /**
     * Ignores null and any IOException thrown while closing.
     */
    private static void close(Socket value) {
        if (value != null) try { value.close(); } catch (IOException ignored) {}
    }

    /**
     * Same as runReply, but drops the server time, bypass state and timing and returns only the
     * body.
     */
    public byte[] run(
            String operation,
            byte[] body,
            Map<String, String> headers,
            int maxResponse,
            NativeRuntime.Endpoint loopback,
            Direct direct,
            SSLSocketFactory tls
    ) throws Exception {
        return runReply(operation, body, headers, maxResponse, loopback, direct, tls).body;
    }

    public NativeApi.Reply runReply(
            String operation,
            byte[] body,
            Map<String, String> headers,
            int maxResponse,
            NativeRuntime.Endpoint loopback,
            Direct direct,
            SSLSocketFactory tls
    ) throws Exception {
        // The operation must be one of three names, a body must be present exactly for session,
        // the body may be at most 2048 bytes, and maxResponse must lie between 1 and 10,000,000.
        // For example, probe with a body or session without one fails with format.
        if (
                !Arrays.asList("session", "capacity", "probe").contains(operation)
                        || operation.equals("session") != (body != null)
                        || (body != null && body.length > 2048)
                        || maxResponse < 1
                        || maxResponse > 10_000_000
        ) {
            throw NativePolicy.error("format");
        }
        // The flag is true only with a loopback and neither carrier option; each attempt calls
        // runHost for the host it receives and ignores the attempt number.
        return NativeControlPolicy.run(
                operation,
                loopback != null && !privateCarrier && !pacedCarrier,
                (host, attempt) -> runHost(host, operation, body, headers, maxResponse, loopback, direct, tls),
                diagnostic
        );
    }

    /**
     * Allowed only with privateCarrier. It skips runReply's checks and always connects directly
     * with a GET to bootstrap-v2, no extra headers, a 4096-byte limit and a timeout chosen per
     * host.
     */
    public byte[] runBootstrap(Direct direct, SSLSocketFactory tls) throws Exception {
        if (!privateCarrier) throw NativePolicy.error("format");
        return NativeControlPolicy.run(
                "bootstrap",
                (host, attempt) -> runHost(
                        host,
                        "bootstrap-v2",
                        null,
                        Collections.emptyMap(),
                        4096,
                        null,
                        direct,
                        tls,
                        bootstrapTimeoutMillis(host)
                ),
                diagnostic
        ).body;
    }

    /**
     * Exactly one host name gets a 3 s deadline; every other host gets 6 s.
     */
    int bootstrapTimeoutMillis(String host) {
        return "vk-origin.video.vpnservice.example".equals(host) ? 3_000 : 6_000;
    }

    private NativeApi.Reply runHost(
            String host,
            String operation,
            byte[] body,
            Map<String, String> headers,
            int maxResponse,
            NativeRuntime.Endpoint loopback,
            Direct direct,
            SSLSocketFactory tls
    ) throws Exception {
        // Without an explicit deadline, the carrier-dependent TLS timeout is used.
        return runHost(host, operation, body, headers, maxResponse, loopback, direct, tls, tlsTimeoutMillis());
    }

    private NativeApi.Reply runHost(
            String host,
            String operation,
            byte[] body,
            Map<String, String> headers,
            int maxResponse,
            NativeRuntime.Endpoint loopback,
            Direct direct,
            SSLSocketFactory tls,
            int timeoutMillis
    ) throws Exception {
        // Declared outside the try so the finally block can close them on every path.
        Socket base = null;
        SSLSocket secure = null;
        try {
            if (cancelled) throw NativePolicy.error("cancelled");
            // Only one exact host string is logged as origin; every other host is logged as
            // domestic.
            diagnostic.record(
                    "ingress="
                            + ("sub.vpnservice.example".equals(host) ? "origin" : "domestic")
                            + "; stage=begin; operation=" + operation
            );
            markStage(loopback == null ? "direct-connect" : "loopback-connect");
            // On the direct path the socket is registered after connecting. On the loopback path
            // it is registered before connect, so cancel can break a blocking connect, which has
            // its own 6 s limit.
            if (loopback == null) {
                base = direct.connect(host, 443);
                own(base);
            } else {
                base = new Socket();
                own(base);
                base.connect(new InetSocketAddress("", loopback.port), 6_000);
                base.setSoTimeout(socksTimeoutMillis());
                // Passing markStage makes each SOCKS sub-step show up as its own diagnostic stage.
                socks(base.getInputStream(), base.getOutputStream(), loopback.password, host, this::markStage);
            }
            // After the SOCKS exchange, the read timeout switches from the SOCKS value to the
            // TLS/HTTP value.
            base.setSoTimeout(timeoutMillis);
            markStage("tls-create");
            // autoClose is true, so closing the TLS socket also closes the underlying socket.
            secure = (SSLSocket) tls.createSocket(base, host, 443, true);
            secure.setSoTimeout(timeoutMillis);
            // Checked again so a cancel that arrived during connect or SOCKS stops the request
            // before the setup hook and handshake run.
            if (cancelled) throw NativePolicy.error("cancelled");
            markStage("tls-setup");
            tlsSetup.prepare(secure, host);
            markStage("tls-handshake");
            // Origin probes over the plain loopback get a shorter handshake deadline.
            boolean watchdogHandshake = "probe".equals(operation)
                    && loopback != null
                    && !privateCarrier
                    && !pacedCarrier
                    && "sub.vpnservice.example".equals(host);
            if (watchdogHandshake) secure.setSoTimeout(3_000);
            secure.startHandshake();
            // Restores the normal timeout for the HTTP exchange; if the handshake throws, the
            // socket is closed anyway, so nothing is restored.
            if (watchdogHandshake) secure.setSoTimeout(timeoutMillis);
            markStage("tls-hostname");
            // Hostname verification uses the platform default verifier on the finished session; a
            // mismatch is reported as unavailable, not as a certificate error.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, secure.getSession()))
                throw NativePolicy.error("unavailable");
            // The request is GET without a body and POST with one, with path /native/v1/ plus the
            // operation. Connection: close lets readResponse read a body without a length until
            // EOF.
            StringBuilder request = new StringBuilder(body == null ? "GET" : "POST").append(" /native/v1/")
                    .append(operation).append(" HTTP/1.1\r\nHost: ").append(host)
                    .append("\r\nAccept: application/json\r\nAccept-Encoding: ")
                    .append(acceptedEncoding(operation))
                    .append("\r\nCache-Control: no-cache\r\nConnection: close\r\nUser-Agent: BelsaBexVPN-native/1\r\n")
                    .append(capabilityHeaders())
                    .append(compatibilityHeaders());
            // Only the listed header names are allowed, and each value must pass the format check;
            // any other header aborts the request with format before a byte is sent.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (
                        !Arrays.asList(
                                "Authorization",
                                "X-Device-ID",
                                "X-Native-Rebalance",
                                "X-Native-Route-ID",
                                "X-Native-Challenge",
                                "X-Native-Bypass",
                                "X-Native-Route-Variant"
                        ).contains(header.getKey())
                                || !header.getValue().matches("")
                ) {
                    throw NativePolicy.error("format");
                }
                request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            // Content-Length is the byte length of the body, which is written raw after the blank
            // line.
            if (body != null) request.append("Content-Type: application/json\r\nContent-Length: ").append(body.length).append("\r\n");
            request.append("\r\n");
            markStage("http");
            OutputStream output = secure.getOutputStream();
            output.write(request.toString().getBytes(StandardCharsets.US_ASCII));
            if (body != null) output.write(body);
            output.flush();
            NativeApi.Reply reply = responseReply(
                    new BufferedInputStream(secure.getInputStream()),
                    maxResponse,
                    diagnostic
            );
            // A cancel that lands while the reply is being read discards the parsed reply.
            if (cancelled) throw NativePolicy.error("cancelled");
            return reply;
        } catch (NativePolicy.Failure failure) {
            if (cancelled) throw NativePolicy.error("cancelled");
            // Policy failures are logged and rethrown unchanged, unless cancellation happened,
            // which turns every outcome into cancelled without a log record.
            diagnostic.record("stage=" + stage + "; result=failed; " + NativeDialEvidence.failure(failure));
            throw failure;
        } catch (Exception transport) {
            // Any other exception, including the SOCKS reply errors, is logged through
            // NativeDialEvidence and replaced by unavailable (or cancelled), with the original
            // kept as the cause.
            diagnostic.record("stage=" + stage + "; result=failed; " + NativeDialEvidence.failure(transport));
            NativePolicy.Failure failure = NativePolicy.error(cancelled ? "cancelled" : "unavailable");
            failure.initCause(transport);
            throw failure;
        } finally {
            // Runs on every exit, return or throw; close accepts null, so an early failure before
            // TLS creation is handled too.
            close(socket);
            close(secure);
        }
    }

    /**
     * A paced carrier allows 60 s for SOCKS and 15 s for TLS and HTTP; otherwise each gets 6 s.
     */
    int socksTimeoutMillis() {
        return pacedCarrier ? 60_000 : 6_000;
    }
    int tlsTimeoutMillis() {
        return pacedCarrier ? 15_000 : 6_000;
    }

    /**
     * These overloads fix a default destination or a stage callback that does nothing, then run
     * the same SOCKS5 exchange.
     */
    static void socks(InputStream input, OutputStream output, String password) throws Exception {
        socks(input, output, password, "sub.vpnservice.example");
    }

    static void socks(
            InputStream input,
            OutputStream output,
            String password,
            String destination
    ) throws Exception {
        socks(input, output, password, destination, ignored -> { });
    }

    private interface SocksStage { void next(String name); }

    private static void socks(
            InputStream input,
            OutputStream output,
            String password,
            String destination,
            SocksStage stage
    ) throws Exception {
        // The destination must pass NativeControlPolicy.trustedHost and the password its format
        // check before anything is written.
        if (!NativeControlPolicy.trustedHost(destination))
            throw NativePolicy.error("format");
        if (!password.matches("")) throw NativePolicy.error("format");
        stage.next("socks-greeting");
        output.write(new byte[] { });
        output.flush();
        // The proxy must answer the greeting with version 5 and method 2, username/password
        // authentication; anything else, including EOF, fails.
        if (read(input) != 5 || read(input) != 2) throw NativePolicy.error("unavailable");
        stage.next("socks-auth");
        byte[] name = "native".getBytes(StandardCharsets.US_ASCII);
        byte[] pass = password.getBytes(StandardCharsets.US_ASCII);
        output.write(1);
        // Username/password sub-negotiation version 1 with the fixed user name native; each length
        // goes out as a single byte.
        output.write(name.length);
        output.write(name);
        output.write(pass.length);
        output.write(pass);
        output.flush();
        // Status 0 after version 1 means the login was accepted.
        if (read(input) != 1 || read(input) != 0) throw NativePolicy.error("unavailable");
        stage.next("socks-connect");
        // The connect request names the destination as a domain, preceded by its one-byte length.
        byte[] domain = destination.getBytes(StandardCharsets.US_ASCII);
        output.write(new byte[] { });
        output.write(domain.length);
        output.write(domain);
        output.write(new byte[] { });
        output.flush();
        if (read(input) != 5) throw NativePolicy.error("unavailable");
        int connectReply = read(input);
        // Success (0) and codes 3 to 6 are accepted for now, so the rest of the reply is read
        // before the error is raised; other codes fail at once.
        if (connectReply != 0 && (connectReply < 3 || connectReply > 6)) {
            throw NativePolicy.error("unavailable");
        }
        try {
            if (read(input) != 0) throw NativePolicy.error("unavailable");
            int family = read(input);
            // The bound address is 4 bytes for type 1, 16 for type 4 and length-prefixed for type
            // 3; an unknown type or a zero-length domain fails. For example, type 1 reads 4
            // address bytes plus 2 port bytes.
            int length = family == 1 ? 4 : family == 4 ? 16 : family == 3 ? read(input) : -1;
            if (length < 0 || (family == 3 && length == 0)) throw NativePolicy.error("unavailable");
            for (int i = 0; i < length + 2; i++) read(input);
        } catch (EOFException invalidReply) {
            // A reply cut short by EOF counts as unavailable.
            throw NativePolicy.error("unavailable");
        } catch (IOException bindReadFailure) {
            // Other read errors become unavailable after a failure code, but after success they
            // propagate as is, so runHost wraps them with the transport error as cause.
            if (connectReply != 0) throw NativePolicy.error("unavailable");
            throw bindReadFailure;
        }
        // Codes 3 to 6 become standard socket exceptions with distinct messages, which runHost
        // logs and turns into unavailable.
        if (connectReply == 3) throw new NoRouteToHostException("socks-network-unreachable");
        if (connectReply == 4) throw new NoRouteToHostException("socks-host-unreachable");
        if (connectReply == 5) throw new ConnectException("socks-connection-refused");
        if (connectReply == 6) throw new SocketException("socks-ttl-expired");
    }

    /**
     * Returns one byte as 0 to 255, and turns end of stream into an EOFException in place of -1.
     */
    private static int read(InputStream input) throws IOException {
        int value = input.read();
        if (value < 0) throw new EOFException();
        return value;
    }

    /**
     * Reads one CRLF-terminated line of at most 8192 printable ASCII bytes. A bare LF fails the
     * range check and a CR not followed by LF fails with format.
     */
    private static String line(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (output.size() < 8192) {
            int value = read(input);
            if (value == '\r') {
                if (read(input) != '\n') throw NativePolicy.error("format");
                return output.toString("US-ASCII");
            }
            if (value < 32 || value > 126) throw NativePolicy.error("format");
            output.write(value);
        }
        throw NativePolicy.error("format");
    }

    /**
     * Parses a response without server-time checks, so the Reply's time is 0.
     */
    static byte[] response(InputStream input, int maxBytes) throws Exception {
        return readResponse(input, maxBytes, false, null).body;
    }

    static NativeApi.Reply responseReply(InputStream input, int maxBytes) throws Exception {
        return responseReply(input, maxBytes, null);
    }

    static NativeApi.Reply responseReply(
            InputStream input,
            int maxBytes,
            NativeControlPolicy.Diagnostic diagnostic
    ) throws Exception {
        return readResponse(input, maxBytes, true, diagnostic);
    }

    private static long serverDate(String value) throws Exception {
        // Parsing is strict and in GMT. The round-trip comparison rejects any variant form, such
        // as a weekday that does not match the date or a one-digit day.
        if (value == null || !value.matches("")) throw NativePolicy.error("server-time-invalid");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(value, position);
        if (
                parsed == null
                        || position.getIndex() != value.length()
                        || !format.format(parsed).equals(value)
                        || parsed.getTime() < 0
        ) {
            throw NativePolicy.error("server-time-invalid");
        }
        // Returns whole seconds since the epoch; dates before 1970 were already rejected.
        return Math.floorDiv(parsed.getTime(), 1_000L);
    }

    private static NativeApi.Reply readResponse(
            InputStream input,
            int maxBytes,
            boolean parseServerTime,
            NativeControlPolicy.Diagnostic diagnostic
    ) throws Exception {
        String status = line(input);
        // The status line must be HTTP/1.0 or 1.1 with a code from 100 to 599. For "HTTP/1.1 200
        // OK", characters 9 to 11 give 200.
        if (!status.matches("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?")) throw NativePolicy.error("format");
        int code = Integer.parseInt(status.substring(9, 12));
        Map<String, String> response = new HashMap<>();
        // Status line, header lines and the closing blank line, each counted with 2 bytes for
        // CRLF, may total at most 32768 bytes.
        int size = status.length();
        while (true) {
            String value = line(input);
            size += value.length() + 2;
            if (size > 32768) throw NativePolicy.error("format");
            if (value.isEmpty()) break;
            int separator = value.indexOf(':');
            if (separator < 1 || !value.substring(0, separator).matches(""))
                throw NativePolicy.error("format");
            // Names are lowercased and values trimmed. A repeated header not in the list below
            // overwrites the earlier value, while a repeated listed header fails with format.
            String key = value.substring(0, separator).toLowerCase(Locale.ROOT);
            String item = value.substring(separator + 1).trim();
            if (
                    response.containsKey(key) && Arrays.asList(
                            "content-length",
                            "transfer-encoding",
                            "content-type",
                            "content-encoding",
                            "date",
                            "age",
                            "retry-after",
                            "x-belsabex-access",
                            "x-belsabex-bypass-state"
                    ).contains(key)
            ) throw NativePolicy.error("format");
            response.put(key, item);
        }
        // Timing starts after the headers, so the Reply's seconds covers only reading and decoding
        // the body.
        long startedNanos = System.nanoTime();
        if (diagnostic != null && code != 200) diagnostic.record("http.response; status=" + code);
        if (code == 401 || code == 403) {
            String state = response.get("x-belsabex-access");
            if ("device-revoked".equals(state)) {
                throw NativePolicy.error("revoked");
            }
            // Any other access state is mapped by SubscriptionClient; a kind such as
            // subscription.x becomes account-x, and no kind gives unauthorized.
            String accountKind = SubscriptionClient.accessState(state);
            throw NativePolicy.error(
                    accountKind == null ? "unauthorized" : accountKind.replace("subscription.", "account-")
            );
        }
        // Order matters: update-required, the bypass-state check, bypass maintenance on 503, rate
        // limit, wrong egress, gateway retry, and then any other non-200 as unavailable.
        if (code == 426) throw NativePolicy.error("update-required");
        // The bypass header, when present, must be exactly maintenance or available, even on a
        // 200.
        String bypassState = response.get("x-belsabex-bypass-state");
        if (
                bypassState != null
                        && !bypassState.equals("maintenance")
                        && !bypassState.equals("available")
        ) throw NativePolicy.error("format");
        if (
                code == 503
                        && "maintenance".equals(bypassState)
                        && "bypass-maintenance".equals(response.get("x-belsabex-error"))
        ) throw NativePolicy.error("bypass-maintenance");
        if (code == 429) throw NativePolicy.error("rate-limited");
        if (code == 409) throw NativePolicy.error("wrong-egress");
        // When NativeControlPolicy allows a retry for this code and Retry-After, the failure
        // carries a GatewayFailure with the code as its cause.
        if (NativeControlPolicy.gatewayRetryAllowed(code, response.get("retry-after"))) {
            NativePolicy.Failure failure = NativePolicy.error("unavailable");
            failure.initCause(new NativeControlPolicy.GatewayFailure(code, false));
            throw failure;
        }
        if (code != 200) throw NativePolicy.error("unavailable");
        String encoding = response.getOrDefault("content-encoding", "identity");
        boolean gzip = encoding.equalsIgnoreCase("gzip");
        // Parameters after the media type are ignored, so "application/json; charset=utf-8"
        // passes; a missing Content-Type fails.
        String mediaType = response.getOrDefault("content-type", "").split(";", 2)[0].trim();
        if (!mediaType.equalsIgnoreCase("application/json")
                || (!gzip && !encoding.equalsIgnoreCase("identity")))
            throw NativePolicy.error("format");
        // When server time is wanted, a valid Date is required and Age must be absent or exactly
        // "0".
        long serverTime = parseServerTime ? serverDate(response.get("date")) : 0L;
        if (parseServerTime && response.containsKey("age") && !response.get("age").equals("0"))
            throw NativePolicy.error("server-time-invalid");
        String length = response.get("content-length");
        String transfer = response.get("transfer-encoding");
        // A reply with both a length and a transfer encoding is rejected, not resolved.
        if (length != null && transfer != null) throw NativePolicy.error("format");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compressed data may exceed maxBytes by 1024 bytes, up to 10,000,000. For example,
        // maxBytes 4096 allows 5120 wire bytes with gzip and 4096 without.
        int wireLimit = gzip ? Math.min(10_000_000, maxBytes + 1024) : maxBytes;
        if (transfer != null) {
            // Only chunked is accepted; chunk extensions and trailers are not.
            if (!transfer.equalsIgnoreCase("chunked")) throw NativePolicy.error("format");
            while (true) {
                String value = line(input);
                if (!value.matches("")) throw NativePolicy.error("format");
                long chunk = Long.parseLong(value, 16);
                // Checked against the room left before the zero test. For example, with a 4096
                // limit and 4000 bytes buffered, a 0x100 chunk (256) exceeds the 96 left and
                // fails.
                if (chunk > wireLimit - output.size()) {
                    throw NativePolicy.error("format");
                }
                if (chunk == 0) break;
                copy(input, output, (int) chunk);
                // Each chunk must be followed by an empty line, and after the zero-size chunk one
                // more empty line must end the body.
                if (!line(input).isEmpty()) throw NativePolicy.error("format");
            }
            if (!line(input).isEmpty()) throw NativePolicy.error("format");
        } else if (length != null) {
            // At most 10 digits, parsed as a long so it cannot overflow; after the limit check the
            // int cast is exact.
            if (!length.matches("[0-9]{1,10}")) throw NativePolicy.error("format");
            long count = Long.parseLong(length);
            if (count > wireLimit) throw NativePolicy.error("format");
            copy(input, output, (int) count);
        } else {
            // With neither header, the body runs until the server closes the connection, which the
            // Connection: close request allows.
            byte[] value = new byte[8192];
            while (true) {
                int count = input.read(value);
                if (count == -1) break;
                if (count > wireLimit - output.size()) {
                    throw NativePolicy.error("format");
                }
                output.write(value, 0, count);
            }
        }
        byte[] wire = output.toByteArray();
        // The decoder is given maxBytes, the caller's limit on decoded size.
        byte[] decoded = gzip ? NativeGzip.decode(wire, maxBytes) : wire;
        double seconds = (System.nanoTime() - startedNanos) / 1_000_000_000.0;
        if (diagnostic != null)
            diagnostic.record(
                    "response; encoding=" + (gzip ? "gzip" : "identity")
                            + "; wire-bytes=" + wire.length
                            + "; decoded-bytes=" + decoded.length
                            + "; body-ms=" + (long) (seconds * 1_000.0)
            );
        // The bypass field is null without the header, true for maintenance and false for
        // available.
        return new NativeApi.Reply(
                decoded,
                serverTime,
                bypassState == null ? null : bypassState.equals("maintenance"),
                seconds
        );
    }

    /**
     * Copies exactly length bytes in blocks of up to 8192, and throws EOFException if the stream
     * ends first.
     */
    private static void copy(InputStream input, OutputStream output, int length) throws IOException {
        byte[] value = new byte[8192];
        while (length > 0) {
            int count = input.read(value, 0, Math.min(value.length, length));
            if (count < 0) throw new EOFException();
            output.write(value, 0, count);
            length -= count;
        }
    }
}
