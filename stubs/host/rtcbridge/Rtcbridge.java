// Stand-in for the rtcbridge library (the RTC carrier's gomobile binding) that OlcrtcBridge drives
// through reflection: newRuntime hands out a runtime that keeps its configuration and state and
// reports ready once started. It joins no room and moves no traffic.
package rtcbridge;

public abstract class Rtcbridge {
    public static Runtime newRuntime() {
        return new Runtime();
    }

    public static final class Runtime {
        private String state = "idle";
        private SocketProtector protector;

        public void configure(String provider, String transport, String room, String key,
                String dns, String clientId, String password, long port) throws Exception {
            if (port <= 1024 || port > 65535) throw new Exception("rtc.loopback");
            state = "configured";
        }

        public void setProtector(SocketProtector value) {
            protector = value;
        }

        public void start() throws Exception {
            if (protector == null) throw new Exception("rtc.socket-protection");
            state = "running";
        }

        public boolean ready(long timeoutMs) {
            return "running".equals(state);
        }

        public String state() {
            return state;
        }

        public void stop(long timeoutMs) {
            state = "stopped";
        }
    }
}
