// Stand-in for a device network's own connections and name lookups (android.net.Network), which
// on a device go through the platform's per-network HTTP stack and resolver and which Robolectric
// lacks: here the host has one network, so both go through the JVM's own, which in the stand-in
// network namespace reach the local server (stubs/server).
package fun.belsabex.vpn;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
