/*
 * Records sockets the core dials so they can be shut down later, and builds the controller
 * callbacks that protect each new socket. One static registry checks descriptors with fstat and
 * stores each socket's device and inode numbers, so a descriptor number later reused by another
 * file is not shut down. replace limits bulk shutdowns to one per interval and closes either every
 * recorded socket or only those whose peer is in the set last given to nodes. Sweep repeats
 * shutdownAll on a background thread until finish is called.
 */
package fun.belsabex.vpn;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;

import renreNo.DialerController;

final class CoreSockets
{
	interface Protection
	{
		boolean protect(int socket);
	}

	static final long REPLACE_INTERVAL_MS = 10000L;

	/**
	 * Zero means replace has never run, so the first call is never throttled; reads and writes
	 * happen only inside the static synchronized replace.
	 */
	private static long replacedAt;
	private static volatile Set<String> nodes = Collections.emptySet();

	private static final CoreSocketRegistry registry = new CoreSocketRegistry(new CoreSocketRegistry.Sockets() {
		@Override
		public long[] identity(int socket)
		{
			// fromFd works on a duplicate of the descriptor, so closing it here leaves the
			// caller's socket open, while a shutdown through the duplicate still reaches the
			// shared socket.
			try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(socket)) {
				StructStat status = Os.fstat(descriptor.getFileDescriptor());
				return OsConstants.S_ISSOCK(status.st_mode)
					? new long[] { status.st_dev, status.st_ino }
					: null;
			} catch (Exception ignored) {
				return null;
			}
		}

		@Override
		public boolean shutdown(int socket, long[] identity)
		{
			try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(socket)) {
				StructStat status = Os.fstat(descriptor.getFileDescriptor());
				if (!OsConstants.S_ISSOCK(status.st_mode) ||
					status.st_dev != identity[0] ||
					status.st_ino != identity[1])
					return false;
				// Once the identity matches, the socket counts as shut down even if the shutdown
				// call itself fails; only a mismatch or a failed open or stat returns false.
				try {
					Os.shutdown(descriptor.getFileDescriptor(), OsConstants.SHUT_RDWR);
				} catch (ErrnoException ignored) {
				}
			} catch (Exception ignored) {
				return false;
			}
			return true;
		}

		@Override
		public String peer(int socket, long[] identity)
		{
			try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(socket)) {
				StructStat status = Os.fstat(descriptor.getFileDescriptor());
				if (!OsConstants.S_ISSOCK(status.st_mode) ||
					status.st_dev != identity[0] ||
					status.st_ino != identity[1])
					return null;
				SocketAddress address = Os.getpeername(descriptor.getFileDescriptor());
				if (!(address instanceof InetSocketAddress))
					return null;
				InetAddress host = ((InetSocketAddress) address).getAddress();
				return host == null ? null : plain(host.getHostAddress());
			} catch (Exception ignored) {
				return null;
			}
		}
	});

	static String plain(String value)
	{
		String lowercase = value.toLowerCase(Locale.ROOT);
		return lowercase.startsWith("::ffff:") && lowercase.indexOf('.') > 0
			? lowercase.substring(7)
			: lowercase;
	}

	static void nodes(Set<String> value)
	{
		// The caller's set is copied, so later changes to it have no effect; the volatile write
		// makes the new set visible to the next replace.
		nodes = Collections.unmodifiableSet(new HashSet<>(value));
	}

	static synchronized int replace(boolean all, long now)
	{
		// With a previous run at 5000, a call at 14999 returns -1 and one at 15000 proceeds; the
		// time is stored before shutting down, so a slow pass still starts the next interval.
		if (replacedAt != 0 && now - replacedAt < REPLACE_INTERVAL_MS)
			return -1;
		replacedAt = now;
		return all ? registry.shutdownAll() : registry.shutdownPeers(nodes);
	}

	static void dialed(int socket)
	{
		registry.dialed(socket);
	}

	static DialerController dialer(Protection protection, IntConsumer dialed)
	{
		return socket -> {
			// renreNo hands the descriptor over as a long, narrowed here to int.
			int value = (int) socket;
			if (!protection.protect(value))
				return false;
			// The socket is recorded only after protect succeeds; a false return tells the
			// controller the dial failed and nothing is recorded.
			dialed.accept(value);
			return true;
		};
	}

	static DialerController listener(Protection protection)
	{
		return socket -> protection.protect((int) socket);
	}

	static Sweep sweep()
	{
		return new Sweep();
	}

	static final class Sweep
	{
		private final Thread thread;
		private volatile boolean finished;
		private int count;

		private Sweep()
		{
			thread = new Thread(() -> {
				// Rounds 0 to 2 sleep 150, 350 and 500 ms and each later round 1000 ms, so 64
				// rounds take roughly 62 seconds plus shutdown time.
				long[] delays = { 150, 350, 500, 1000 };
				for (int round = 0; round < 64 && !finished; round++) {
					int shutdown = registry.shutdownAll();
					// Inside the lambda this is the Sweep, so the count written here and read by
					// finish share the Sweep's lock.
					synchronized (this) {
						count += shutdown;
					}
					try {
						Thread.sleep(delays[Math.min(round, delays.length - 1)]);
					} catch (InterruptedException ignored) {
						return;
					}
				}
			}, "core-socket-sweep");
			thread.setDaemon(true);
			thread.start();
		}

		int finish()
		{
			// The flag stops the loop between rounds and the interrupt cuts the sleep short; join
			// waits at most one second, so a round still running then may be left out of the
			// returned count.
			finished = true;
			thread.interrupt();
			try {
				thread.join(1000);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
			synchronized (this) {
				return count;
			}
		}
	}

	private CoreSockets()
	{
	}
}
