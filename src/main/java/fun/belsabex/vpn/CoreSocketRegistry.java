/*
 * Keeps a bounded, insertion-ordered record of dialed socket descriptors, each paired with an
 * identity captured when it was recorded, and shuts them down in bulk or by peer address. The
 * Sockets callback supplies identity, shutdown and peer lookup. The registry guards only its map
 * with a lock and makes every Sockets call outside that lock.
 */
package fun.belsabex.vpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CoreSocketRegistry
{
	static final int LIMIT = 512;

	interface Sockets
	{
		long[] identity(int socket);
		boolean shutdown(int socket, long[] identity);
		String peer(int socket, long[] identity);
	}

	private final Sockets sockets;
	/**
	 * When a put makes the size exceed LIMIT, the oldest-inserted entry is dropped, so at most 512
	 * sockets are held; access order is off, so lookups never reorder entries.
	 */
	private final LinkedHashMap<Integer, long[]> dialed = new LinkedHashMap<Integer, long[]>(64, 0.75F, false) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, long[]> eldest)
		{
			return size() > LIMIT;
		}
	};

	CoreSocketRegistry(Sockets sockets)
	{
		this.sockets = sockets;
	}

	void dialed(int socket)
	{
		long[] identity = sockets.identity(socket);
		if (identity == null)
			return;
		synchronized (dialed) {
			// Removing first moves a reused descriptor number to the newest position, because a
			// plain put on an existing key keeps its old insertion slot.
			dialed.remove(socket);
			dialed.put(socket, identity);
		}
	}

	int shutdownAll()
	{
		List<Map.Entry<Integer, long[]>> snapshot;
		synchronized (dialed) {
			// Copying and clearing under one lock means sockets dialed while this pass runs land
			// in the emptied map and are left open.
			snapshot = new ArrayList<>(dialed.entrySet());
			dialed.clear();
		}
		int shutdown = 0;
		for (Map.Entry<Integer, long[]> entry : snapshot)
			if (sockets.shutdown(entry.getKey(), entry.getValue()))
				shutdown++;
		return shutdown;
	}

	int shutdownPeers(Set<String> nodes)
	{
		List<Map.Entry<Integer, long[]>> snapshot;
		synchronized (dialed) {
			snapshot = new ArrayList<>(dialed.entrySet());
		}
		int shutdown = 0;
		for (Map.Entry<Integer, long[]> entry : snapshot) {
			String peer = sockets.peer(entry.getKey(), entry.getValue());
			if (peer == null || !nodes.contains(peer))
				continue;
			synchronized (dialed) {
				// The identity array is compared by reference, so the entry is removed only if no
				// later dialed call replaced it with a fresh array for the same descriptor number.
				if (dialed.get(entry.getKey()) == entry.getValue())
					dialed.remove(entry.getKey());
			}
			if (sockets.shutdown(entry.getKey(), entry.getValue()))
				shutdown++;
		}
		return shutdown;
	}

	int size()
	{
		synchronized (dialed) {
			return dialed.size();
		}
	}
}
