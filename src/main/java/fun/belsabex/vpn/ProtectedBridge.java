/*
 * Wraps one ProtectedRuntime built for a CapturedPhysicalHost and guards the runtime calls behind
 * two volatile flags that only ever go from false to true. Once cancel or stop sets them, the
 * guarded calls fail at once with a fixed reason code and do not reach the runtime. start,
 * control, runCore and openBootstrap time their runtime call with the monotonic clock. On error
 * they pass through failed, which logs the stage, operation, owner id and the host snapshot, then
 * returns a NativeBypassRetry.Failure for the caller to throw. openBootstrap keeps the endpoint it
 * validated so endpoint() can return it later.
 */
package fun.belsabex.vpn;

import android.os.SystemClock;

import fun.belsabex.vpn.platform.NativeBypassRetry;
import fun.belsabex.vpn.platform.NativeRuntime;
import fun.belsabex.vpn.platform.NativeTransportPolicy;

import java.util.concurrent.atomic.AtomicLong;

import renreNo.RenreNo;
import renreNo.ProtectedRuntime;

import org.json.JSONObject;

final class ProtectedBridge implements CsqControl {
    /**
     * Process-wide counter: each bridge takes the next value, starting at 1, as its
     * diagnosticOwner so log lines from different bridges can be told apart.
     */
    private static final AtomicLong IDS = new AtomicLong();

    private final CapturedPhysicalHost host;
    private final ProtectedRuntime runtime;
    private final long diagnosticOwner = IDS.incrementAndGet();
    /**
     * Set by both cancel and stop; checked together with retired at the top of each guarded call.
     */
    private volatile boolean stopping;
    /**
     * Becomes true only after runtime.stop(10_000) returns normally, so a failed stop leaves the
     * bridge retryable.
     */
    private volatile boolean retired;
    private NativeRuntime.Endpoint endpoint;

    ProtectedBridge(CapturedPhysicalHost host) throws Exception {
        this.host = host;
        runtime = RenreNo.newProtectedRuntime(host);
        // A null runtime makes construction fail, so every built bridge holds a runtime.
        if (runtime == null) throw new Exception("vpn.private-unavailable");
    }

    private NativeBypassRetry.Failure failed(
            String defaultStage,
            String operation,
            Exception error,
            long started
    ) {
        // Only the "control" and "paid-start" stages get stage-specific evidence, which may
        // replace both stage and reason; "core" and "local-channel" keep the given stage and a
        // generic reason.
        ConnectionEvidence.NativeFailure failure = "control".equals(defaultStage)
                ? ConnectionEvidence.controlFailure(error)
                : "paid-start".equals(defaultStage)
                ? ConnectionEvidence.startFailure(error)
                : null;
        String reason = failure == null ? ConnectionEvidence.reason(error) : failure.reason;
        String stage = failure == null ? defaultStage : failure.stage;
        AppState.log("connection.bypass-stage-failed; stage=" + stage +
                "; operation=" + operation + "; owner=" + diagnosticOwner +
                "; reason=" + reason + "; elapsed-ms=" + Math.max(0L,
                SystemClock.elapsedRealtime() - started) + "; " +
                host.diagnosticSnapshot());
        return new NativeBypassRetry.Failure(stage, reason);
    }

    void configureTransport(boolean bypassRequested) throws Exception {
        if (!bypassRequested) return;
        if (stopping || retired) throw new Exception("vpn.private-unavailable");
        try {
            // The fixed tcp-first reply goes to NativeTransportPolicy.accepted; any exception from
            // the call or that check is logged as rejected and replaced by a code that drops the
            // cause.
            NativeTransportPolicy.accepted(runtime.control(
                    "{\"op\":\"configureTransport\",\"policy\":\"tcp-first\"}"));
            AppState.log("connection.bypass-transport; policy=tcp-first" +
                    "; outcome=configured");
        } catch (Exception ignored) {
            AppState.log("connection.bypass-transport; policy=tcp-first" +
                    "; outcome=rejected");
            throw new Exception("vpn.private-unavailable");
        }
    }

    void start(
            String configuration,
            String sourceIdentity,
            String installationIdentity
    ) throws Exception {
        if (stopping || retired) throw new Exception("vpn.private-unavailable");
        long started = SystemClock.elapsedRealtime();
        try {
            runtime.start(configuration, sourceIdentity, installationIdentity);
        } catch (Exception error) {
            throw failed("paid-start", "start", error, started);
        }
    }

    String control(JSONObject command) throws Exception {
        if (stopping || retired) throw new Exception("vpn.private-unavailable");
        long started = SystemClock.elapsedRealtime();
        try {
            String reply = runtime.control(command.toString());
            // Only commands whose op maps to "bootstrap" log a completion line; other replies
            // return without logging.
            if ("bootstrap".equals(ConnectionEvidence.operation(command.optString("op")))) {
                AppState.log("connection.bypass-stage-complete; stage=control" +
                        "; operation=bootstrap; owner=" + diagnosticOwner +
                        "; elapsed-ms=" + Math.max(0L, SystemClock.elapsedRealtime() - started));
            }
            return reply;
        } catch (Exception error) {
            // A null command throws from toString inside the try, and this null test stops the
            // catch itself from throwing again.
            throw failed("control", ConnectionEvidence.operation(
                    command == null ? null : command.optString("op")), error, started);
        }
    }

    /** The carrier profile the Go core asks for; CsqProfile checks the answer. */
    @Override
    public String csqttProfile(String protocolJson) throws Exception {
        // Uses its own cancel code rather than "vpn.private-unavailable" once stopping or retired.
        if (stopping || retired) throw new Exception("csqtt-profile/v1/cancelled");
        return runtime.csqttProfile(protocolJson);
    }

    /**
     * Neither this nor localCoreRunning checks the flags, so both still reach the runtime during
     * shutdown.
     */
    String localDiagnostics() throws Exception {
        return runtime.control("{\"op\":\"diagnostics\"}");
    }

    boolean localCoreRunning() {
        return runtime.running();
    }

    void runCore(JSONObject command) throws Exception {
        if (stopping || retired) throw new Exception("vpn.private-unavailable");
        long started = SystemClock.elapsedRealtime();
        try {
            runtime.runCore(command.toString());
        } catch (Exception error) {
            throw failed("core", "run", error, started);
        }
    }

    NativeRuntime.Endpoint openBootstrap() throws Exception {
        if (stopping || retired) throw new Exception("vpn.private-unavailable");
        long started = SystemClock.elapsedRealtime();
        try {
            JSONObject opened = new JSONObject(runtime.openBootstrap());
            // The reply must hold exactly two keys, port and password; port must lie in
            // 1025..65535 and password must be 43 characters from A-Z, a-z, 0-9, '_' and '-'. A
            // port of 1024 or a third key throws a bare exception, reported as local-channel/open.
            if (opened.length() != 2) throw new Exception();
            int port = opened.getInt("port");
            String password = opened.getString("password");
            if (port <= 1024 || port > 65535 ||
                    !password.matches("[A-Za-z0-9_-]{43}")) throw new Exception();
            // Stored only on success, so a failed open leaves any earlier endpoint in place.
            endpoint = new NativeRuntime.Endpoint(port, password);
            return endpoint;
        } catch (Exception error) {
            throw failed("local-channel", "open", error, started);
        }
    }

    NativeRuntime.Endpoint endpoint() {
        return endpoint;
    }

    void closeCore() throws Exception {
        if (stopping || retired) throw new Exception("vpn.cleanup-failed");
        try {
            // Fixed 10 s timeout, and any error becomes "vpn.cleanup-failed"; closeCoreFirst takes
            // a caller timeout and returns false instead of throwing.
            runtime.closeCore(10_000L);
        } catch (Exception ignored) {
            throw new Exception("vpn.cleanup-failed");
        }
    }

    boolean closeCoreFirst(long timeoutMilliseconds) {
        if (stopping || retired) return false;
        try {
            runtime.closeCore(timeoutMilliseconds);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Best effort: a 1 ms stop whose errors are swallowed, and retired stays false so a later
     * stop() can still finish the shutdown.
     */
    void cancel() {
        stopping = true;
        host.cancel();
        try {
            runtime.stop(1L);
        } catch (Exception ignored) {
        }
    }

    boolean running() {
        return !stopping && !retired && runtime.running();
    }

    /**
     * stopping is set before the retired test so concurrent guarded calls start failing at once; a
     * second stop after success returns without touching the runtime.
     */
    @Override
    public void stop() throws Exception {
        stopping = true;
        if (retired) return;
        host.cancel();
        try {
            runtime.stop(10_000L);
            retired = true;
        } catch (Exception error) {
            throw new Exception("vpn.cleanup-failed", error);
        }
    }
}
