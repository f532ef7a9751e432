// Stand-in for the device's VPN service side of android.net.VpnService, which Robolectric lacks:
// protect exempts a socket from the tunnel (the host has no tunnel routing, so it only checks that
// the descriptor is an open socket), and Builder.establish hands back a real file descriptor for
// the tunnel, or null while the app has no VPN consent (VpnService.prepare answers an intent).
// The Builder's address forms parse numeric addresses as the platform's own parser does, which
// the host's java.net lacks. Its application lists check the package as the platform does and are
// kept for tests; establish shows the tunnel's VPN network to ConnectivityManager, in place of
// the one an earlier tunnel showed, as a device has one VPN at a time.
package fun.belsabex.vpn;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class VpnServiceShadow extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + socket)).toString()
                    .startsWith("socket:");
        } catch (IOException | UnsupportedOperationException closed) {
            return false;
        }
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        /** The lists of the last tunnel established. */
        public static List<String> allowed = new ArrayList<>();
        public static List<String> disallowed = new ArrayList<>();
        /** The VPN network of the last tunnel established. */
        public static Network vpn;
        private static int netId = 100;

        @RealObject private VpnService.Builder builder;
        private final List<String> allowing = new ArrayList<>();
        private final List<String> disallowing = new ArrayList<>();

        private static InetAddress numeric(String address) throws UnknownHostException {
            if (!address.matches("[0-9.]+|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) {
                throw new IllegalArgumentException("Not a numeric address: " + address);
            }
            return InetAddress.getByName(address);
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
            return builder.addAddress(numeric(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
            return builder.addRoute(numeric(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(numeric(address));
        }

        private VpnService.Builder application(List<String> list, String name)
                throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(name, 0);
            list.add(name);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String name)
                throws PackageManager.NameNotFoundException {
            return application(allowing, name);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String name)
                throws PackageManager.NameNotFoundException {
            return application(disallowing, name);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
            allowed = new ArrayList<>(allowing);
            disallowed = new ArrayList<>(disallowing);
            ShadowConnectivityManager connectivity = Shadow.extract(RuntimeEnvironment
                    .getApplication().getSystemService(ConnectivityManager.class));
            if (vpn != null) connectivity.removeNetwork(vpn);
            vpn = ShadowNetwork.newInstance(netId++);
            connectivity.addNetwork(vpn, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                    NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            ShadowNetworkCapabilities shadow = Shadow.extract(capabilities);
            shadow.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            connectivity.setNetworkCapabilities(vpn, capabilities);
            File tun = Files.createTempFile(RuntimeEnvironment.getTempDirectory()
                    .createIfNotExists("tun"), "tun", "").toFile();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
