// Stand-in for the rtcbridge library's socket callback (see Rtcbridge.java).
package rtcbridge;

public interface SocketProtector {
    boolean protect(long fd);
}
