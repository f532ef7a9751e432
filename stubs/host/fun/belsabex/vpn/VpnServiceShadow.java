// Stand-in for the device's VPN service side of android.net.VpnService, which Robolectric lacks:
// protect exempts a socket from the tunnel (the host has no tunnel routing, so it only checks that
// the descriptor is an open socket), and Builder.establish hands back a real file descriptor for
// the tunnel, or null while the app has no VPN consent (VpnService.prepare answers an intent).
// The Builder's address forms parse numeric addresses as the platform's own parser does, which
// the host's java.net lacks.
package fun.belsabex.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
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
        @RealObject private VpnService.Builder builder;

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

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
            File tun = Files.createTempFile(RuntimeEnvironment.getTempDirectory()
                    .createIfNotExists("tun"), "tun", "").toFile();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
