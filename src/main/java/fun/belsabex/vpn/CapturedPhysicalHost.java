/*
 * Gives the native core access to the physical network underneath the VPN: it protects and binds
 * socket descriptors, resolves host names to a JSON array of numeric addresses, and stores a
 * minimum revision that can only rise, in private preferences. A lookup first runs on the
 * network's own resolver in a pool of at most two threads. For names PhysicalApiDns allows, an
 * empty result falls back to three direct queries to fixed servers, and non-empty answers are
 * cached for 60 seconds. The cancelled flag and the guard are rechecked around each blocking step.
 * cancel() closes open fallback sockets and shuts the pool down, and join() then waits for running
 * lookups to end.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.VpnService;
import android.os.SystemClock;

import fun.belsabex.vpn.platform.NativeAddressText;
import fun.belsabex.vpn.platform.PhysicalSocketPolicy;

import java.util.concurrent.ConcurrentHashMap;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import renreNo.PhysicalHost;

import org.json.JSONArray;

final class CapturedPhysicalHost implements PhysicalHost {
    /**
     * Static, so reads and writes of the stored floor are serialized across every instance sharing
     * the same preferences file.
     */
    private static final Object FLOOR_LOCK = new Object();
    private final VpnService service;
    private final Network network;
    private final PhysicalSocketPolicy.Guard guard;
    private final CapturedPhysicalSocketController sockets;
    private final SharedPreferences trust;
    private final ConnectionEvidence.Physical evidence = new ConnectionEvidence.Physical();
    /**
     * Monitor that guards activeResolvers and the cancelled transition, and the object join()
     * waits on.
     */
    private final Object tasks = new Object();
    /**
     * Fallback DNS sockets that are currently open, kept so cancel() can close them and unblock a
     * pending send, receive or connect.
     */
    private final Set<Closeable> dnsSockets = new HashSet<>();
    /**
     * Non-empty answers for cacheable names only, keyed by the exact lower-case host string.
     */
    private final Map<String, Cached> dnsCache = new ConcurrentHashMap<>();
    private final SecureRandom dnsRandom = new SecureRandom();
    /**
     * A SynchronousQueue holds no waiting work, so with two lookups already running a third
     * execute() is rejected at once by AbortPolicy instead of queued; idle daemon threads end
     * after 30 seconds.
     */
    private final ThreadPoolExecutor resolver = new ThreadPoolExecutor(
        0, 2, 30L, TimeUnit.SECONDS,
        new SynchronousQueue<>(),
        runnable -> {
            Thread thread = new Thread(runnable, "belsabex-physical-resolver");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Count of lookups handed to the pool and not yet finished; changed only while holding tasks.
     */
    private int activeResolvers;
    /**
     * Set once by cancel() and never cleared, so an instance cannot be reused after cancellation.
     */
    private volatile boolean cancelled;

    /**
     * service may be null; the protect steps below then skip VpnService.protect, while context,
     * network and guard are required.
     */
    CapturedPhysicalHost(Context context, VpnService service, Network network, PhysicalSocketPolicy.Guard guard) {
        if (context == null || network == null || guard == null) {
            throw new IllegalArgumentException("vpn.physical-unavailable");
        }
        this.network = network;
        this.service = service;
        this.guard = guard;
        // The socket controller is allowed to act only while this host is not cancelled and the
        // guard still reports current.
        sockets = new CapturedPhysicalSocketController(service, network,
            () -> !cancelled && guard.current());
        trust = context.getSharedPreferences("native-release-trust", Context.MODE_PRIVATE);
    }

    String diagnosticSnapshot() {
        return evidence.snapshot();
    }

    @Override
    public boolean bindAndProtect(long fd) {
        // Once cancelled, the descriptor is not touched and the call counts as a denied socket.
        boolean ready = !cancelled && sockets.protectFd(fd);
        evidence.socket(ready);
        return ready;
    }

    @Override
    public String resolve(String host) {
        evidence.resolveStarted();
        // Only 1 to 253 characters of lower-case letters, digits, dots and hyphens pass, so
        // "Example.com" is refused as stale; an empty JSON array is the "no answer" result for
        // every refusal.
        if (host == null ||
            host.length() < 1 ||
            host.length() > 253 ||
            !host.matches("[a-z0-9.-]+") ||
            cancelled ||
            !guard.current()) {
            evidence.stale();
            return "[]";
        }
        // Only names PhysicalApiDns allows get caching and the direct-server fallback; others rely
        // on the system lookup alone.
        boolean cacheable = PhysicalApiDns.allowed(host);
        long startedAt = SystemClock.elapsedRealtime();
        Cached cached = cacheable ? dnsCache.get(host) : null;
        // Expiry is compared on the same elapsedRealtime clock used when the entry was built.
        if (cached != null && cached.until > startedAt) {
            evidence.dnsPath(host, "cache", 0L);
            return cached.value;
        }
        // The lookup rechecks cancellation after the blocking call too, and more than 16 answers
        // is treated as no answer.
        FutureTask<String> task = new FutureTask<>(() -> {
            if (cancelled || !guard.current()) return "[]";
            InetAddress[] answers = NetworkDns.resolve(network, host);
            if (cancelled ||
                !guard.current() ||
                answers == null ||
                answers.length > 16) return "[]";
            return encode(answers);
        });
        // Checking cancelled and incrementing under the same lock cancel() uses means no lookup
        // can be counted after cancel() has set the flag, so join() cannot miss one.
        synchronized (tasks) {
            if (cancelled) return "[]";
            activeResolvers++;
        }
        try {
            // The decrement sits in finally on the pool thread, so the count drops even if the
            // task throws.
            resolver.execute(() -> {
                try {
                    task.run();
                } finally {
                    synchronized (tasks) {
                        activeResolvers--;
                        tasks.notifyAll();
                    }
                }
            });
        } catch (RejectedExecutionException exception) {
            // The pool is full (two lookups running) or was shut down by cancel(), so undo the
            // increment and wake join(). The task is cancelled unrun, so the wait below ends at
            // once and a cacheable name still gets the fallback.
            synchronized (tasks) {
                activeResolvers--;
                tasks.notifyAll();
            }
            evidence.failed(exception);
            task.cancel(false);
        }
        String value = "[]";
        try {
            // The outcome is recorded as a system lookup even when it comes back empty.
            value = PhysicalApiDns.awaitSystem(task, cacheable);
            evidence.resolved("[]".equals(value));
            evidence.dnsPath(host, "system", SystemClock.elapsedRealtime() - startedAt);
        } catch (InterruptedException exception) {
            evidence.failed(exception);
            Thread.currentThread().interrupt();
            return "[]";
        } catch (ExecutionException | TimeoutException exception) {
            evidence.failed(exception);
        } catch (CancellationException exception) {
            // Only a task the pool refused is cancelled here; its failure is recorded above.
        } finally {
            // Interrupts a lookup that is still running after the wait gave up, so the pool thread
            // is not left holding it.
            task.cancel(true);
        }
        // An empty system answer for a cacheable name goes to the direct fallback before being
        // returned.
        if (cacheable && "[]".equals(value)) value = fallback(host, startedAt);
        // Empty results are never cached, and nothing is stored once cancellation or a stale guard
        // has been seen.
        if (cacheable && !"[]".equals(value) && !cancelled && guard.current()) {
            dnsCache.put(host, new Cached(value));
        }
        // Cancellation during the work still turns a found answer into an empty array for the
        // caller.
        return cancelled || !guard.current() ? "[]" : value;
    }

    /**
     * Counts the answers by family in the evidence, then writes each as numeric text into a JSON
     * array string.
     */
    private String encode(InetAddress[] answers) {
        evidence.answers(answers);
        JSONArray values = new JSONArray();
        for (InetAddress answer : answers) {
            values.put(NativeAddressText.numeric(answer));
        }
        return values.toString();
    }

    /**
     * Registering under the same lock cancel() closes under means a socket is either registered
     * before cancel() closes the set, or sees the flag here and is closed at once.
     */
    private void ownDnsSocket(Closeable socket) throws IOException {
        synchronized (dnsSockets) {
            if (cancelled || !guard.current()) {
                socket.close();
                throw new IOException("dns.cancelled");
            }
            dnsSockets.add(socket);
        }
    }

    private void forgetDnsSocket(Closeable socket) {
        synchronized (dnsSockets) {
            dnsSockets.remove(socket);
        }
    }

    // Queries 77.88.8.8 over UDP, then 77.88.8.1 over UDP, then 77.88.8.8 over TCP.
    private String fallback(String host, long startedAt) {
        // Attempt 0 and attempt 1 use UDP and attempt 2 uses TCP; the first attempt that yields
        // answers ends the loop.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (cancelled || !guard.current()) break;
            boolean tcp = attempt == 2;
            // A fresh 16-bit query id per attempt, from 0 to 65535, is passed with the host to
            // both the request builder and the response parser.
            int id = dnsRandom.nextInt(0x10000);
            try {
                byte[] request = PhysicalApiDns.request(host, id);
                // Attempt 1 is the only one that uses last byte 1; attempts 0 and 2 both use 8.
                int addressByte = attempt == 1 ? 1 : 8;
                InetAddress server = InetAddress.getByAddress(
                    new byte[] {77, 88, 8, (byte) addressByte});
                byte[] response = tcp ? tcpDns(server, request) : udpDns(server, request);
                InetAddress[] answers = PhysicalApiDns.response(host, id, response);
                if (cancelled || !guard.current()) return "[]";
                evidence.resolved(false);
                evidence.dnsPath(host, tcp ? "fallback-tcp" : "fallback-udp",
                    SystemClock.elapsedRealtime() - startedAt);
                return encode(answers);
            } catch (IOException | RuntimeException exception) {
                // Any I/O or runtime failure, including a timeout or a parser exception, is
                // recorded and the next attempt is tried.
                evidence.failed(exception);
            }
        }
        // Reached only after all three attempts failed or cancellation broke the loop.
        evidence.dnsPath(host, "failed", SystemClock.elapsedRealtime() - startedAt);
        return "[]";
    }

    private byte[] udpDns(InetAddress server, byte[] request) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        ownDnsSocket(socket);
        try {
            // Protecting before binding keeps the query off the VPN interface; a refused protect
            // fails this attempt.
            if (service != null && !service.protect(socket)) throw new IOException("dns.protection");
            network.bindSocket(socket);
            if (cancelled || !guard.current()) throw new IOException("dns.cancelled");
            socket.connect(server, 53);
            // 800 ms bounds the receive; a SocketTimeoutException moves the loop to the next
            // attempt.
            socket.setSoTimeout(800);
            socket.send(new DatagramPacket(request, request.length));
            // Replies up to 4096 bytes fit; the copy is trimmed to the datagram's actual length.
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } finally {
            socket.close();
            forgetDnsSocket(socket);
        }
    }

    private byte[] tcpDns(InetAddress server, byte[] request) throws IOException {
        Socket socket = new Socket();
        ownDnsSocket(socket);
        // One 1100 ms budget covers connect and both reads together, not each step separately.
        long deadline = SystemClock.elapsedRealtime() + 1_100L;
        try {
            if (service != null && !service.protect(socket)) throw new IOException("dns.protection");
            network.bindSocket(socket);
            if (cancelled || !guard.current()) throw new IOException("dns.cancelled");
            socket.connect(new InetSocketAddress(server, 53), 1_100);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // DNS over TCP prefixes each message with its length as two big-endian bytes.
            out.writeShort(request.length);
            out.write(request);
            out.flush();
            byte[] lengthBytes = readDns(socket, 2, deadline);
            // Example: bytes 0x01 and 0x2C give 256 + 44 = 300 bytes to read.
            int length = ((lengthBytes[0] & 0xff) << 8) | (lengthBytes[1] & 0xff);
            // A reply shorter than the 12-byte DNS header, or longer than 4096, is rejected before
            // any buffer is allocated.
            if (length < 12 || length > 4096) throw new IOException("dns.format");
            return readDns(socket, length, deadline);
        } finally {
            socket.close();
            forgetDnsSocket(socket);
        }
    }

    /**
     * Loops because a stream read may return fewer bytes than asked, and fails with EOFException
     * if the peer closes early.
     */
    private byte[] readDns(Socket socket,
                           int size,
                           long deadline) throws IOException {
        byte[] buffer = new byte[size];
        InputStream inputStream = socket.getInputStream();
        int offset = 0;
        while (offset < buffer.length) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) throw new SocketTimeoutException("dns.deadline");
            // Resets the socket timeout to whatever time is left, so all reads together never
            // outlast the deadline; remaining is above zero here, so the timeout is never 0, which
            // would mean waiting forever.
            socket.setSoTimeout((int) Math.min(remaining, Integer.MAX_VALUE));
            int read = inputStream.read(buffer, offset, buffer.length - offset);
            if (read < 0) throw new EOFException("dns.eof");
            offset += read;
        }
        return buffer;
    }

    /**
     * Order matters: the flag is set and join() woken first, then cached answers dropped, open DNS
     * sockets closed to break blocked I/O, the socket policy invalidated, and the pool interrupted
     * so any later execute() is rejected.
     */
    @Override
    public void cancel() {
        synchronized (tasks) {
            cancelled = true;
            tasks.notifyAll();
        }
        dnsCache.clear();
        synchronized (dnsSockets) {
            for (Closeable socket : dnsSockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            dnsSockets.clear();
        }
        sockets.invalidate();
        resolver.shutdownNow();
    }

    /**
     * Returns true only if every counted lookup finished and the pool terminated within the
     * timeout.
     */
    @Override
    public boolean join(long timeoutMillis) {
        // Timeouts outside 1 ms to 60 s are refused outright.
        if (timeoutMillis < 1L || timeoutMillis > 60_000L) return false;
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        synchronized (tasks) {
            while (activeResolvers != 0) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0L) return false;
                try {
                    tasks.wait(remaining);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // awaitTermination can only succeed after shutdownNow in cancel(); called before cancel(),
        // this waits out the remaining time and returns false.
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0L) return resolver.isTerminated();
        try {
            return resolver.awaitTermination(remaining, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Returns the stored floor, 0 when none is stored, or -1 when the stored value is negative or
     * not a long.
     */
    @Override
    public long minimumRevision() {
        synchronized (FLOOR_LOCK) {
            try {
                long value = trust.getLong("floor", 0L);
                return value >= 0L ? value : -1L;
            } catch (ClassCastException exception) {
                return -1L;
            }
        }
    }

    /**
     * The floor may only rise: with 5 stored, 4 is refused, 5 returns true without writing, and 7
     * is written with a synchronous commit whose result is returned; an unreadable stored value
     * (-1) blocks every save.
     */
    @Override
    public boolean saveMinimumRevision(long floor) {
        synchronized (FLOOR_LOCK) {
            long current = minimumRevision();
            // The nested minimumRevision() call takes FLOOR_LOCK again, which Java monitors allow
            // for the same thread.
            if (floor < 1L || current < 0L || floor < current) return false;
            return floor == current || trust.edit().putLong("floor", floor).commit();
        }
    }

    /**
     * A cached lookup result with an expiry 60 seconds after creation, measured on the boot-time
     * clock so wall-clock changes do not affect it.
     */
    private static final class Cached {
        final String value;
        final long until;

        Cached(String value) {
            this.value = value;
            until = SystemClock.elapsedRealtime() + 60_000L;
        }
    }
}
