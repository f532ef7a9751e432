/*
 * Java handle for a Go-side request carrying one admission-handle string, read and written through
 * native accessors, with toString handing off to the Go string method.
 */
package renreNo;

import go.Seq;

public final class BypassAdmissionHandleRequest implements Seq.Proxy {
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

    BypassAdmissionHandleRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public BypassAdmissionHandleRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public final native String getAdmissionHandle();
    public final native void setAdmissionHandle(String admissionHandle);

    /**
     * goString and string both return text produced on the Go side.
     */
    public native String goString();

    public native String string();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BypassAdmissionHandleRequest)) {
            return false;
        }
        BypassAdmissionHandleRequest that = (BypassAdmissionHandleRequest)o;
        {
            // Two null handles count as equal, while a null handle against a non-null one, or two
            // differing strings, returns false.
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
        return true;
    }

    @Override
    public int hashCode() {
        // A null handle counts as 0 inside the array, giving 31, and equal handles give equal
        // hashes because both are read from Go.
        return java.util.Arrays.hashCode(new Object[] {getAdmissionHandle()});
    }

    @Override
    public String toString() {
        return string();
    }
}
