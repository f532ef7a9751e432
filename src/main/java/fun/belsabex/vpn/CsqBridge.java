/*
 * Launches a carrier executable from the app's native library directory as a child process,
 * passing it the handle of a given network, and tracks its state from the lines it prints. start
 * builds the arguments through CsqCarrier with a stored launch generation and a random salt,
 * removes proxy variables from the environment, and starts a daemon thread that turns each output
 * line into an event. Events fill the map of listener ports, count ready workers, mark the tunnel
 * ready or record a single failure, which is passed once to the failure listener. ensure writes
 * requests for missing forwards to the child's input and polls until their ports appear; stop
 * closes that input and waits for the child to exit.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;

import fun.belsabex.vpn.platform.CsqCarrier;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.NativeRuntime;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class CsqBridge {
  static final String PREFERENCES = "settings";
  static final String GENERATION = "csqLaunchGeneration";
  static final String BINARY = "libsubvost_csq.so";

  private static final Object GENERATION_LOCK = new Object();
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Context context;
  private final CsqCarrier carrier;
  private final Network network;
  final NativeRuntime.Endpoint endpoint;
  /**
   * Written by the reader thread and read by ready, ports and ensure on other threads, hence the
   * concurrent map.
   */
  private final Map<String, Integer> listeners = new ConcurrentHashMap<>();
  private volatile Process process;
  private OutputStream commands;
  private Thread reader;
  /**
   * Changed and read only in accept, which runs on the reader thread.
   */
  private int workers;
  private volatile boolean captcha, tunnelReady, stopping;
  private volatile String failure = "";
  private volatile Consumer<String> failureListener;
  private long startedAt;

  private CsqBridge(
      Context context, CsqCarrier carrier, Network network, NativeRuntime.Endpoint endpoint) {
    this.context = context;
    this.carrier = carrier;
    this.network = network;
    this.endpoint = endpoint;
  }

  static CsqBridge create(Context context, CsqCarrier carrier, Network network) throws Exception {
    // A missing network fails before an endpoint is reserved.
    if (network == null) throw new Exception("vpn.private-unavailable");
    return new CsqBridge(context, carrier, network, NativeRuntime.reserveEndpoint());
  }

  void start(List<String> targets) throws Exception {
    // stop sets stopping and clears process, so a stopped bridge can never be started again, and a
    // second start on a running bridge fails too.
    if (process != null || stopping) throw new Exception("vpn.private-unavailable");
    File executable = new File(context.getApplicationInfo().nativeLibraryDir, BINARY);
    if (!executable.isFile() || !executable.canExecute())
      throw new Exception("vpn.private-unavailable");
    ProcessBuilder builder =
        new ProcessBuilder(
            command(executable.getAbsolutePath(), targets, System.currentTimeMillis()));
    // Error output is merged into standard output so the one reader thread sees both streams.
    builder.directory(context.getCacheDir()).redirectErrorStream(true);
    Map<String, String> environment = builder.environment();
    withoutProxies(environment);
    // Carrier variables are applied after the removal, so only the carrier can put proxy names
    // back.
    environment.putAll(carrier.environment());
    Process launched = builder.start();
    // Fields are set only after the process has started; the reader captures launched, so it keeps
    // reading this process even after stop clears the field.
    process = launched;
    commands = launched.getOutputStream();
    startedAt = SystemClock.elapsedRealtime();
    reader = new Thread(() -> read(launched.getInputStream()), "belsabex-csq-ipc");
    reader.setDaemon(true);
    reader.start();
  }

  /** Removes the inherited proxy variables, which a carrier process must not follow. */
  static void withoutProxies(Map<String, String> environment) {
    for (String name :
        new String[] {
          "HTTP_PROXY", "HTTPS_PROXY", "ALL_PROXY", "http_proxy", "https_proxy", "all_proxy"
        })
      environment.remove(name);
  }

  List<String> command(String executable, List<String> targets, long now) throws Exception {
    return carrier.arguments(
        executable,
        targets,
        network.getNetworkHandle(),
        nextGeneration(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE), now),
        CsqCarrier.salt(RANDOM));
  }

  static long nextGeneration(SharedPreferences preferences, long now) throws Exception {
    synchronized (GENERATION_LOCK) {
      // The lock makes read, increment and commit one step within this process; commit writes
      // synchronously, and a failed write throws so a generation that was not stored is never
      // used.
      long generation = CsqCarrier.nextGeneration(preferences.getLong(GENERATION, 0L), now);
      if (!preferences.edit().putLong(GENERATION, generation).commit()) {
        throw new Exception("storage.write");
      }
      return generation;
    }
  }

  private void read(InputStream stream) {
    try {
      readLines(stream, this::accept);
    } catch (Exception ignored) {
    } finally {
      // End of output or a read error both report "stopped", which fail ignores once stop has
      // begun or a failure is already recorded.
      fail("stopped");
    }
  }

  /** Hands each line of a carrier's output to accept, until the output ends. */
  static void readLines(InputStream stream, Consumer<String> accept)
      throws Exception {
    try (Reader source = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      StringBuilder line = new StringBuilder();
      boolean overflow = false;
      int next;
      // A 20,000-character line appends 16,384 characters, then the next one clears the buffer and
      // sets overflow; the rest is discarded and the whole line is dropped at its newline. Text
      // after the last newline is never passed on.
      while ((next = source.read()) != -1) {
        if (next == '\n') {
          if (!overflow) accept.accept(line.toString());
          line.setLength(0);
          overflow = false;
        } else if (line.length() >= 16_384 || overflow) {
          line.setLength(0);
          overflow = true;
        } else line.append((char) next);
      }
    }
  }

  void onFailure(Consumer<String> listener) {
    failureListener = listener;
  }

  /**
   * The lock and the empty check let only the first failure through; its code is only logged, and
   * failure is always set to the generic "vpn.private-unavailable".
   */
  private synchronized void fail(String code) {
    if (stopping || !failure.isEmpty()) return;
    failure = "vpn.private-unavailable";
    AppState.log(
        "csq.failed; code="
            + code
            + "; elapsed-ms="
            + Math.max(0, SystemClock.elapsedRealtime() - startedAt));
    Consumer<String> listener = failureListener;
    if (listener != null) listener.accept(failure);
  }

  private void accept(String message) {
    if (stopping) return;
    CsqCarrier.Event event = CsqCarrier.event(message);
    if (event == null) return;
    switch (event.kind) {
      case LISTENERS -> listeners.putAll(event.listeners);
      case WORKER_READY -> workers++;
      case TUNNEL_READY -> {
        if (!tunnelReady) {
          tunnelReady = true;
          AppState.log(
              "csq.tunnel-ready; workers-ready="
                  + workers
                  + "; elapsed-ms="
                  + Math.max(
                      0, SystemClock.elapsedRealtime() - startedAt));
        }
      }
      case CAPTCHA -> {
        // The captcha flag is set only when no earlier failure exists, so a captcha after another
        // failure is not reported as the cause.
        if (failure.isEmpty()) {
          captcha = true;
        }
        fail("captcha");
      }
      case ERROR -> {
        // Errors not marked fatal are ignored.
        if (event.fatal) fail(event.code);
      }
      case STOPPED -> fail("stopped");
      default -> {}
    }
  }

  boolean captcha() {
    return captcha;
  }

  boolean ready(Collection<String> forwards) {
    // With an empty collection this is true as soon as the tunnel is ready.
    return tunnelReady && listeners.keySet().containsAll(forwards);
  }

  void check() throws Exception {
    String error = failure;
    if (!error.isEmpty()) throw new Exception(error);
    Process current = process;
    // A recorded failure is reported before liveness is checked; a process cleared by stop also
    // counts as unavailable.
    if (current == null || !alive(current)) throw new Exception("vpn.private-unavailable");
  }

  private static boolean alive(Process process) {
    try {
      // exitValue throws while the child runs, so returning means it has exited.
      process.exitValue();
      return false;
    } catch (IllegalThreadStateException still) {
      return true;
    }
  }

  Map<String, Integer> ports() {
    return new HashMap<>(listeners);
  }

  void ensure(Collection<String> forwards, long timeout) throws Exception {
    check();
    // The lock keeps these writes from meeting stop's close; a command is written for every
    // forward without a port, even one already requested by an earlier call.
    synchronized (this) {
      for (String forward : forwards)
        if (!listeners.containsKey(forward)) {
          commands.write(CsqCarrier.forwardCommand(forward).getBytes(StandardCharsets.US_ASCII));
          commands.flush();
        }
    }
    long deadline = SystemClock.elapsedRealtime() + timeout;
    // Polls every 25 ms and calls check each round, so a crashed child or recorded failure ends
    // the wait early instead of waiting out the timeout.
    while (!listeners.keySet().containsAll(forwards)) {
      check();
      if (SystemClock.elapsedRealtime() >= deadline)
        throw NativePolicy.error("unavailable");
      Thread.sleep(25L);
    }
  }

  void stop() {
    // stopping is set first so accept and fail ignore the output and end of stream that the
    // shutdown causes.
    stopping = true;
    Process current = process;
    process = null;
    if (current == null) return;
    try {
      synchronized (this) {
        if (commands != null) commands.close();
      }
    } catch (Exception ignored) {
    }
    awaitExit(current, reader);
  }

  /** Waits for the child to exit, killing it when it lingers, then for its reader thread. */
  static void awaitExit(Process current, Thread reader) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On API 26 and later the child gets 700 ms to exit after its input closes, then is killed
        // and given up to 1.5 s more; older releases destroy it at once, as does any exception.
        if (!current.waitFor(700L, TimeUnit.MILLISECONDS)) {
          current.destroyForcibly();
          current.waitFor(1_500L, TimeUnit.MILLISECONDS);
        }
      } else current.destroy();
    } catch (Exception ignored) {
      current.destroy();
    }
    if (reader != null)
      try {
        // Waits at most 500 ms for the reader; an interrupt is restored for the caller.
        reader.join(500L);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
  }
}
