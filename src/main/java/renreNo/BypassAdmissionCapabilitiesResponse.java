/*
 * Java handle for a Go-side record holding a long admission schema and a transport-ready flag.
 * Every getter and setter reads or writes the Go value directly, so no field state is kept in
 * Java. The package-private constructor wraps an existing reference number, while the public one
 * asks Go for a new record.
 */
package renreNo;

import go.Seq;

public final class BypassAdmissionCapabilitiesResponse implements Seq.Proxy {
    private static native int __New();

    static {
        // Runs RenreNo's static initialiser before any native method of this class can be called.
        RenreNo.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    BypassAdmissionCapabilitiesResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public BypassAdmissionCapabilitiesResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public final native long getAdmissionSchema();
    public final native void setAdmissionSchema(long admissionSchema);
    public final native boolean getTransportReady();
    public final native void setTransportReady(boolean transportReady);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BypassAdmissionCapabilitiesResponse)) {
            return false;
        }
        BypassAdmissionCapabilitiesResponse that = (BypassAdmissionCapabilitiesResponse)o;
        // Both fields are fetched through native calls on each comparison, so equality follows the
        // current Go values and can change after a setter runs.
        if (this.getAdmissionSchema() != that.getAdmissionSchema()) {
            return false;
        }
        if (this.getTransportReady() != that.getTransportReady()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Both values are boxed first, so a schema of 0 with the flag true gives 31*(31*1+0)+1231
        // = 2192.
        return java.util.Arrays.hashCode(new Object[] {getAdmissionSchema(), getTransportReady()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BypassAdmissionCapabilitiesResponse").append("{");
        // Each field is followed by a comma, so the text ends like TransportReady:true,}.
        b.append("AdmissionSchema:").append(getAdmissionSchema()).append(",");
        b.append("TransportReady:").append(getTransportReady()).append(",");
        return b.append("}").toString();
    }
}
