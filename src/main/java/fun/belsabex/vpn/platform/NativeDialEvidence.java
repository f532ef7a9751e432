/*
 * Builds short "key=value; ..." evidence strings for the diagnostic log from a failure's cause
 * chain and from a set of DNS answers. failure walks up to eight links of a throwable's cause
 * chain, classifying each link by exception type and, on Android errno exceptions, turning the
 * numeric errno into a name through errno. addresses counts answers per address family plus those
 * whose raw bytes match fixed patterns. The methods share no state.
 */
package fun.belsabex.vpn.platform;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

public final class NativeDialEvidence {

    private NativeDialEvidence() {
    }

    /**
     * Later links in the chain override earlier ones for the specific types, so an SSLException
     * caused by a SocketTimeoutException ends as "error=timeout". The two generic branches
     * (SocketException, IOException) apply only while error is still "other". The result always
     * has all three keys, even for a null argument, which skips the loop and yields the defaults.
     */
    public static String failure(Throwable value) {
        String error = "other";
        String cause = "none";
        String errno = "none";

        Throwable current = value;
        // The depth limit bounds the walk, so a cause chain that loops back on itself cannot spin
        // forever.
        for (int depth = 0; depth < 8 && current != null; depth++, current = current.getCause()) {
            String name = current.getClass().getSimpleName();
            if (name.matches("")) {
                cause = name;
            }
            if (current instanceof SocketTimeoutException) {
                error = "timeout";
            } else if (current instanceof UnknownHostException) {
                error = "dns";
            } else if (current instanceof NoRouteToHostException) {
                error = "no-route";
            } else if (current instanceof ConnectException) {
                error = "connect";
            } else if (current instanceof SSLException) {
                error = "tls";
            } else if (current instanceof InterruptedIOException) {
                error = "interrupted";
            } else if (error.equals("other") && current instanceof SocketException) {
                error = "socket";
            } else if (error.equals("other") && current instanceof IOException) {
                error = "";
            }

            // The class is matched by name rather than by type, so this code compiles and runs
            // where android.system.ErrnoException is absent. Any link of that class overwrites
            // errno, so the deepest one wins.
            if (!current.getClass().getName().equals("android.system.ErrnoException")) {
                continue;
            }
            errno = "unavailable";
            try {
                // The public errno field is read reflectively; a missing field or wrong type lands
                // in the catch below.
                int code = current.getClass().getField("errno").getInt(current);
                errno = errno(code);
            } catch (ReflectiveOperationException | RuntimeException failed) {
                // Leave errno as "unavailable" when the field cannot be read.
            }
        }

        return "error=" + error + "; cause=" + cause + "; errno=" + errno;
    }

    /**
     * Maps a numeric errno to its symbolic name for the listed codes only; every other value,
     * including negatives, becomes "other".
     */
    public static String errno(int value) {
        switch (value) {
            case 1:
                return "EPERM";
            case 13:
                return "EACCES";
            case 23:
                return "ENFILE";
            case 24:
                return "EMFILE";
            case 99:
                return "EADDRNOTAVAIL";
            case 100:
                return "ENETDOWN";
            case 101:
                return "ENETUNREACH";
            case 104:
                return "ECONNRESET";
            case 110:
                return "ETIMEDOUT";
            case 111:
                return "ECONNREFUSED";
            case 113:
                return "EHOSTUNREACH";
            default:
                return "other";
        }
    }

    /**
     * A null array gives all three counts as zero. Null elements are counted in neither family and
     * are skipped by the byte comparison.
     */
    public static String addresses(InetAddress[] values) {
        int ipv4 = 0;
        int ipv6 = 0;
        int reserved = 0;
        if (values != null) {
            for (InetAddress value : values) {
                if (value instanceof Inet4Address) {
                    ipv4++;
                } else if (value instanceof Inet6Address) {
                    ipv6++;
                }
                if (value != null) {
                    byte[] bytes = value.getAddress();
                    if (Arrays.equals(bytes, new byte[]{})
                            || Arrays.equals(bytes, new byte[]{})) {
                        reserved++;
                    }
                }
            }
        }
        return "answers-v4=" + ipv4 + "; answers-v6=" + ipv6
                + "; known-operator-answers=" + reserved;
    }
}
