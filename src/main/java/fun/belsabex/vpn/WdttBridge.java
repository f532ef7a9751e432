/*
 * Launches the carrier executable from the app's native library directory as a child process and
 * turns its output into state the VPN code polls. create picks a free loopback port and reserves a
 * native endpoint. start passes the peer, channel count, listen address and optional network
 * handle as arguments, writes the startup JSON line to the child's input, and starts a daemon
 * thread that feeds each output line to accept. accept stores the first READY configuration, logs
 * flow samples, and routes fatal errors and STOPPED to fail. fail keeps one failure, which check
 * rethrows and the onFailure listener receives. stop sets stopping first, so the process exit it
 * causes is not reported as a failure.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import fun.belsabex.vpn.platform.NativeRuntime;
import fun.belsabex.vpn.platform.WdttCarrier;
import fun.belsabex.vpn.platform.WdttFlowSample;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Runs the WDTT carrier binary as a child process, as CsqBridge runs its carrier. The startup JSON
 * of WdttCarrier.startup goes to its input, whose end means stop; its output lines
 * ("__WDTT_EVENT__|KIND|json") give the WireGuard configuration that WdttCarrier.wireguard reads
 * for serverPort, the flow samples WdttFlowSample describes, and failures.
 */
final class WdttBridge {
  static final String BINARY = "libsubvost_wdtt.so";
  /**
   * Only lines with this prefix are events; any other output, including merged stderr, is ignored.
   */
  static final String EVENT = "__WDTT_EVENT__|";

  private final Context context;
  private final WdttCarrier carrier;
  private final Network network;
  /** The control inbound of WdttCarrier.chain. */
  final NativeRuntime.Endpoint endpoint;
  /** The local port the carrier serves WireGuard on. */
  final int serverPort;
  /**
   * Read by check and stop on other threads than the one that set it, hence volatile.
   */
  private volatile Process process;
  private Thread reader;
  private volatile String wireguard;
  private volatile boolean stopping;
  /**
   * The empty string means no failure; fail sets it once to a fixed code.
   */
  private volatile String failure = "";
  private volatile Consumer<String> failureListener;
  private long startedAt;

  private WdttBridge(Context context, WdttCarrier carrier, Network network,
      NativeRuntime.Endpoint endpoint, int serverPort) {
    this.context = context;
    this.carrier = carrier;
    this.network = network;
    this.endpoint = endpoint;
    this.serverPort = serverPort;
  }

  static WdttBridge create(Context context, WdttCarrier carrier, Network network) throws Exception {
    if (network == null) throw new Exception("vpn.private-unavailable");
    int port;
    // Binding port 0 on loopback lets the system choose a free port. The socket closes at the end
    // of the try, which leaves the port for the carrier's --listen.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    return new WdttBridge(context, carrier, network, NativeRuntime.reserveEndpoint(), port);
  }

  void start(JSONObject startup) throws Exception {
    // A bridge starts once: a second start, or a start after stop, is refused.
    if (process != null || stopping) throw new Exception("vpn.private-unavailable");
    File executable = new File(context.getApplicationInfo().nativeLibraryDir, BINARY);
    // A missing or non-executable binary gets its own code instead of the generic one.
    if (!executable.isFile() || !executable.canExecute()) throw new Exception("vpn.wdtt-binary");
    List<String> command = new ArrayList<>(Arrays.asList(executable.getAbsolutePath(),
        "--peer", carrier.peer, "--channels", String.valueOf(carrier.channels),
        "--listen", "127.0.0.1:" + serverPort));
    // The carrier's sockets go over the physical network, as CsqCarrier's arguments say.
    if (network.getNetworkHandle() != 0)
      command.addAll(Arrays.asList("--android-network",
          Long.toUnsignedString(network.getNetworkHandle())));
    ProcessBuilder builder = new ProcessBuilder(command);
    // The cache directory is the working directory, and stderr is merged into the one stream the
    // reader drains.
    builder.directory(context.getCacheDir()).redirectErrorStream(true);
    CsqBridge.withoutProxies(builder.environment());
    Process launched = builder.start();
    // process is set before the reader starts, so check sees a running process once start returns.
    process = launched;
    startedAt = SystemClock.elapsedRealtime();
    OutputStream input = launched.getOutputStream();
    // The startup JSON goes as one newline-terminated line, and the input stays open, since
    // closing it stops the carrier.
    input.write((startup.toString() + "\n").getBytes(StandardCharsets.UTF_8));
    input.flush();
    // The thread reads from the local launched, so it keeps draining output after stop clears the
    // field.
    reader = new Thread(() -> read(launched.getInputStream()), "belsabex-wdtt-ipc");
    reader.setDaemon(true);
    reader.start();
  }

  private void read(InputStream stream) {
    try {
      CsqBridge.readLines(stream, this::accept);
    } catch (Exception ignored) {
    } finally {
      // The end of output, whether normal or through an exception, counts as "stopped"; fail drops
      // it during stop or after an earlier failure.
      fail("stopped");
    }
  }

  void onFailure(Consumer<String> listener) {
    failureListener = listener;
  }

  /**
   * Synchronized, so only the first failure is logged and reported. The log keeps the carrier's
   * code, but callers always get vpn.private-unavailable. For example, a fatal ERROR with code "x"
   * logs code=x, and a later STOPPED is then ignored.
   */
  private synchronized void fail(String code) {
    if (stopping || !failure.isEmpty()) return;
    failure = "vpn.private-unavailable";
    AppState.log("wdtt.failed; code=" + code + "; elapsed-ms="
        + Math.max(0, SystemClock.elapsedRealtime() - startedAt));
    Consumer<String> listener = failureListener;
    if (listener != null) listener.accept(failure);
  }

  private void accept(String message) {
    if (stopping || !message.startsWith(EVENT)) return;
    // The split limit of 2 keeps any pipe inside the JSON. "__WDTT_EVENT__|READY|{...}" gives
    // ["READY", "{...}"], and "__WDTT_EVENT__|STOPPED" gives ["STOPPED"], which is parsed as "{}".
    String[] parts = message.substring(EVENT.length()).split("\\|", 2);
    try {
      JSONObject value = new JSONObject(parts.length == 2 ? parts[1] : "{}");
      switch (parts[0]) {
        case "READY" -> {
          // Later READY events leave the first configuration in place.
          if (wireguard == null) {
            wireguard = value.getString("wireguard");
            AppState.log("wdtt.ready; elapsed-ms="
                + Math.max(0, SystemClock.elapsedRealtime() - startedAt));
          }
        }
        case "FLOW" -> {
          // A FLOW line without a payload throws on parts[1] and is dropped by the catch below.
          String sample = WdttFlowSample.describe(parts[1]);
          if (!sample.isEmpty()) AppState.log("wdtt.flow; " + sample);
        }
        case "ERROR" -> {
          // Non-fatal errors are ignored.
          if (value.optBoolean("fatal")) fail(value.optString("code", "error"));
        }
        case "STOPPED" -> fail("stopped");
        default -> {}
      }
    } catch (Exception malformed) {
      // A line that is no event is ignored, as CsqCarrier.event ignores one.
    }
  }

  /** The WireGuard text once the carrier is ready, else null. */
  String wireguard() {
    return wireguard;
  }

  /**
   * A recorded failure takes precedence. Otherwise a cleared or exited process, including after
   * stop, gives the generic code.
   */
  void check() throws Exception {
    String error = failure;
    if (!error.isEmpty()) throw new Exception(error);
    Process current = process;
    if (current == null || !current.isAlive()) throw new Exception("vpn.private-unavailable");
  }

  void stop() {
    // Set first, so the exit triggered below reaches fail and accept as an expected stop.
    stopping = true;
    Process current = process;
    process = null;
    if (current == null) return;
    try {
      // Closing the input tells the carrier to stop; the process and reader thread then go to
      // CsqBridge.awaitExit.
      current.getOutputStream().close();
    } catch (Exception ignored) {
    }
    CsqBridge.awaitExit(current, reader);
  }
}
