/*
 * Adapts PhysicalSocketPolicy to the core's DialerController: each descriptor goes through the
 * policy with a bind step onto the given network and a protect step through the VPN service, and
 * invalidate() forwards to the policy.
 */
package fun.belsabex.vpn;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import fun.belsabex.vpn.platform.PhysicalSocketPolicy;

import renreNo.DialerController;

final class CapturedPhysicalSocketController implements DialerController {
    private final PhysicalSocketPolicy policy;

    CapturedPhysicalSocketController(VpnService service,
                                     Network network,
                                     PhysicalSocketPolicy.Guard guard) {
        if (network == null || guard == null) {
            throw new IllegalArgumentException("vpn.physical-unavailable");
        }
        policy = new PhysicalSocketPolicy(guard,
            fd -> {
                // fromFd works on a duplicate of the descriptor, so closing it here leaves the
                // caller's descriptor open.
                try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(fd)) {
                    network.bindSocket(descriptor.getFileDescriptor());
                }
            },
            fd -> service != null ? service.protect(fd) : guard.current());
    }

    @Override
    public boolean protectFd(long fd) {
        return policy.bindAndProtect(fd);
    }

    void invalidate() {
        policy.invalidate();
    }
}
