/*
 * Java handle for a Go-side response carrying an admission handle string and two flags, admission
 * prepared and transport ready, all read and written through native calls.
 */
package renreNo;

import go.Seq;

public final class PrepareBypassAdmissionResponse implements Seq.Proxy {
    private static native int __New();

    static {
        RenreNo.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a Go object that already exists under the given reference number instead of creating a
     * new one.
     */
    PrepareBypassAdmissionResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public PrepareBypassAdmissionResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public final native String getAdmissionHandle();
    public final native void setAdmissionHandle(String admissionHandle);
    public final native boolean getAdmissionPrepared();
    public final native void setAdmissionPrepared(boolean admissionPrepared);
    public final native boolean getTransportReady();
    public final native void setTransportReady(boolean transportReady);

    /**
     * goString and string both return text produced in Go.
     */
    public native String goString();

    public native String string();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PrepareBypassAdmissionResponse)) {
            return false;
        }
        PrepareBypassAdmissionResponse that = (PrepareBypassAdmissionResponse)o;
        {
            // The handle string is compared first with null-safe matching, then each flag in turn;
            // any difference returns false.
            String s1 = this.getAdmissionHandle();
            String s2 = that.getAdmissionHandle();
            if (s1 == null) {
                if (s2 != null) {
                    return false;
                }
            } else if (!s1.equals(s2)) {
                return false;
            }
        }
        if (this.getAdmissionPrepared() != that.getAdmissionPrepared()) {
            return false;
        }
        if (this.getTransportReady() != that.getTransportReady()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // With a null handle and both flags false, the hash is 31*(31*31+1237)+1237 = 69375.
        return java.util.Arrays.hashCode(new Object[] {getAdmissionHandle(), getAdmissionPrepared(), getTransportReady()});
    }

    @Override
    public String toString() {
        // The text comes from the Go side, so its format is set there and not by these fields.
        return string();
    }
}
