// Stand-in for the device's DNS resolver service behind android.net.DnsResolver (API 29+), which
// Robolectric lacks: each query is answered off the calling thread by the host's resolver (in the
// stand-in network namespace, the local server's names), with rcode 3 and no records for a name
// that does not exist, and no answer once the query is cancelled.
package fun.belsabex.vpn;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DnsResolver.class, minSdk = 29)
public class DnsResolverShadow {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
        Thread lookup = new Thread(() -> {
            List<InetAddress> answer;
            int rcode;
            try {
                answer = Arrays.asList(InetAddress.getAllByName(domain));
                rcode = 0;
            } catch (UnknownHostException missing) {
                answer = Collections.emptyList();
                rcode = 3;
            }
            List<InetAddress> records = answer;
            int code = rcode;
            if (cancel == null || !cancel.isCanceled()) {
                executor.execute(() -> callback.onAnswer(records, code));
            }
        }, "dns-resolver");
        lookup.setDaemon(true);
        lookup.start();
    }
}
