/*
 * Java handle for a Go-side state record with two flags, admission prepared and transport ready,
 * kept only in Go and reached through native getters and setters.
 */
package renreNo;

import go.Seq;

public final class BypassAdmissionStateResponse implements Seq.Proxy {
    private static native int __New();

    static {
        RenreNo.touch();
    }

    /**
     * Go reference number, set once in either constructor and registered with Seq before the
     * object is used.
     */
    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    BypassAdmissionStateResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public BypassAdmissionStateResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public final native boolean getAdmissionPrepared();
    public final native void setAdmissionPrepared(boolean admissionPrepared);
    public final native boolean getTransportReady();
    public final native void setTransportReady(boolean transportReady);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BypassAdmissionStateResponse)) {
            return false;
        }
        BypassAdmissionStateResponse that = (BypassAdmissionStateResponse)o;
        // Fields are compared in order and the first mismatch returns false, with both reads
        // crossing into Go each time.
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
        // Booleans hash as 1231 for true or 1237 for false, so two true flags give
        // 31*(31+1231)+1231 = 40353.
        return java.util.Arrays.hashCode(new Object[] {getAdmissionPrepared(), getTransportReady()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BypassAdmissionStateResponse").append("{");
        b.append("AdmissionPrepared:").append(getAdmissionPrepared()).append(",");
        // Two false flags print as
        // BypassAdmissionStateResponse{AdmissionPrepared:false,TransportReady:false,}.
        b.append("TransportReady:").append(getTransportReady()).append(",");
        return b.append("}").toString();
    }
}
