/*
 * Java handle for a Go runtime created from a PhysicalHost, exposing native calls to start and
 * stop it, run a core from a JSON configuration, pass JSON control requests and fetch text
 * results. Most of these calls can throw an Exception raised from Go.
 */
package renreNo;

import go.Seq;

public final class ProtectedRuntime implements Seq.Proxy {
    private static native int __NewProtectedRuntime(PhysicalHost host);

    static {
        RenreNo.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public ProtectedRuntime(PhysicalHost host) {
        // The host goes to Go with the creation call, and the returned number is then registered
        // with Seq.
        this.refnum = __NewProtectedRuntime(host);
        Seq.trackGoRef(refnum, this);
    }

    ProtectedRuntime(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native void closeCore(long resetOwnerHandle) throws Exception;

    public native String control(String requestJSON) throws Exception;

    public native String csqttProfile(String sniHost) throws Exception;

    public native String goString();

    public native String openBootstrap() throws Exception;

    public native void runCore(String xrayConfigJSON) throws Exception;

    public native boolean running();

    public native void start(String coreConfigJSON, String deviceID, String logLevel) throws Exception;

    public native void stop(long timeoutMilliseconds) throws Exception;

    public native String string();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ProtectedRuntime)) {
            return false;
        }
        ProtectedRuntime that = (ProtectedRuntime)o;
        // Any two ProtectedRuntime proxies compare equal because no field is checked, and hashCode
        // matches this by hashing an empty array, which always gives 1.
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        return string();
    }
}
