/*
 * Java handle for a Go-side response holding one closed flag, with equality, hashing and text all
 * built from that flag as read from Go at call time.
 */
package renreNo;

import go.Seq;

public final class CloseBypassAdmissionResponse implements Seq.Proxy {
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

    CloseBypassAdmissionResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public CloseBypassAdmissionResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public final native boolean getClosed();
    public final native void setClosed(boolean closed);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CloseBypassAdmissionResponse)) {
            return false;
        }
        CloseBypassAdmissionResponse that = (CloseBypassAdmissionResponse)o;
        // Only the closed flag decides equality, so two responses with the same flag are equal
        // even when they wrap distinct Go objects.
        if (this.getClosed() != that.getClosed()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A true flag hashes to 31+1231 = 1262 and a false one to 31+1237 = 1268.
        return java.util.Arrays.hashCode(new Object[] {getClosed()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CloseBypassAdmissionResponse").append("{");
        b.append("Closed:").append(getClosed()).append(",");
        return b.append("}").toString();
    }
}
