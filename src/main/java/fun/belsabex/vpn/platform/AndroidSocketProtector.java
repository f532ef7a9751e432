/*
 * Shields sockets from the VPN tunnel through VpnService.protect, either as a raw file descriptor
 * or as a probe socket built from a given Network's socket factory. newProbeSocket records a
 * diagnostic string at the factory stage and at the protect stage, then returns the socket only
 * when protection succeeded.
 */
package fun.belsabex.vpn.platform;

import android.net.Network;
import android.net.VpnService;

import java.io.IOException;
import java.net.Socket;

/** Protects platform Java sockets from the VPN. */
public final class AndroidSocketProtector {
    private final VpnService service;
    private final NativeControlPolicy.Diagnostic diagnostic;

    public AndroidSocketProtector(VpnService service) {
        // Passes a no-op diagnostic, so later record calls never need a null check.
        this(service, evidence -> {});
    }

    public AndroidSocketProtector(
            VpnService service,
            NativeControlPolicy.Diagnostic diagnostic
    ) {
        this.service = service;
        this.diagnostic = diagnostic;
    }

    public boolean protect(int fileDescriptor) {
        // A negative descriptor short-circuits to false, and the service is not called.
        return fileDescriptor >= 0 && service.protect(fileDescriptor);
    }

    /** Creates a socket on the given Network and protects it from the VPN. */
    public Socket newProbeSocket(Network network) throws IOException {
        Socket socket;
        try {
            socket = network.getSocketFactory().createSocket();
            diagnostic.record(
                    "network.socket; stage=network-factory; result=created"
            );
        } catch (IOException | RuntimeException error) {
            diagnostic.record(
                    "network.socket; stage=network-factory; result=failed; "
                            + NativeDialEvidence.failure(error)
            );
            // The original exception is rethrown unchanged once the failure has been recorded.
            throw error;
        }
        try {
            boolean protectedSocket = service.protect(socket);
            diagnostic.record(
                    "network.socket; stage=protect; result=" + protectedSocket
            );
            if (!protectedSocket) {
                // A false result from protect becomes an IOException, which sends it through the
                // catch below so the socket is closed.
                throw new IOException("network.protect-failed");
            }
            return socket;
        } catch (IOException | RuntimeException error) {
            // Closes the created but unprotected socket so it is not leaked; if close itself
            // throws, that exception replaces the one being handled.
            socket.close();
            throw error;
        }
    }
}
