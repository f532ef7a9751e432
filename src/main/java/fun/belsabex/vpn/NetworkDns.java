/*
 * Resolves a host name through a specific network, with a default timeout of 20 seconds. Before
 * API 29 it uses Network.getAllByName, where the timeout is not applied. From API 29 on, it issues
 * an asynchronous DnsResolver query and waits for the answer.
 */
package fun.belsabex.vpn;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.List;

final class NetworkDns {
    private NetworkDns() {
    }

    static InetAddress[] resolve(Network network, String host) throws IOException {
        return resolve(network, host, 20_000);
    }

    static InetAddress[] resolve(Network network, String host, int timeoutMs) throws IOException {
        if (network == null) throw new IOException("dns.network");
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? network.getAllByName(host)
                : Api29.resolve(network, host, timeoutMs);
    }

    /**
     * Kept in a nested class so that DnsResolver types are referenced only on API 29 and later.
     */
    private static final class Api29 {
        static InetAddress[] resolve(Network network, String host, int timeoutMs) throws IOException {
            CancellationSignal signal = new CancellationSignal();
            DnsQuery query = new DnsQuery();
            try {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // query also serves as the executor for the callback. An answer with a nonzero
                // rcode or no list, and any error, are passed on as null.
                DnsResolver.getInstance().query(network, host, DnsResolver.FLAG_EMPTY, query,
                        signal, new DnsResolver.Callback<List<InetAddress>>() {
                            @Override public void onAnswer(List<InetAddress> addresses, int rcode) {
                                query.answer(rcode == 0 && addresses != null
                                        ? addresses.toArray(new InetAddress[0])
                                        : null);
                            }

                            @Override public void onError(DnsResolver.DnsException error) {
                                query.answer(null);
                            }
                        });
                return query.await(timeoutMs);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and reports the interruption as an I/O error, as the
                // throws clause allows.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("dns.cancelled");
            } finally {
                // Runs on every exit, including timeouts, so a pending lookup is cancelled.
                query.close();
                signal.cancel();
            }
        }
    }
}
