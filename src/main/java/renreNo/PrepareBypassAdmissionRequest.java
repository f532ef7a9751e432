/*
 * Java handle for a Go-side request with four string fields: generation, subscription token,
 * installation ID and server certificate SHA-256 value. Each accessor crosses into Go, and
 * toString returns the Go-side string form rather than listing the fields in Java.
 */
package renreNo;

import go.Seq;

public final class PrepareBypassAdmissionRequest implements Seq.Proxy {
    private static native int __New();

    static {
        RenreNo.touch();
    }

    /**
     * Identifies the Go object; it comes from __New in the public constructor or is taken as given
     * in the package-private one, and both constructors register it with Seq.
     */
    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    PrepareBypassAdmissionRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public PrepareBypassAdmissionRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public final native String getGeneration();
    public final native void setGeneration(String generation);
    public final native String getSubscriptionToken();
    public final native void setSubscriptionToken(String subscriptionToken);
    public final native String getInstallationID();
    public final native void setInstallationID(String installationID);
    public final native String getServerCertificateSHA256();
    public final native void setServerCertificateSHA256(String serverCertificateSHA256);

    public native String goString();

    public native String string();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PrepareBypassAdmissionRequest)) {
            return false;
        }
        // Fields are checked in declaration order, generation first, and the first mismatch ends
        // the comparison; a null field equals only another null.
        PrepareBypassAdmissionRequest that = (PrepareBypassAdmissionRequest)o;
        {
            String s1 = this.getGeneration();
            String s2 = that.getGeneration();
            if (s1 == null) {
                if (s2 != null) {
                    return false;
                }
            } else if (!s1.equals(s2)) {
                return false;
            }
        }
        {
            String s1 = this.getSubscriptionToken();
            String s2 = that.getSubscriptionToken();
            if (s1 == null) {
                if (s2 != null) {
                    return false;
                }
            } else if (!s1.equals(s2)) {
                return false;
            }
        }
        {
            String s1 = this.getInstallationID();
            String s2 = that.getInstallationID();
            if (s1 == null) {
                if (s2 != null) {
                    return false;
                }
            } else if (!s1.equals(s2)) {
                return false;
            }
        }
        {
            // The certificate value is compared as plain text with String.equals, so letter case
            // and formatting must match exactly.
            String s1 = this.getServerCertificateSHA256();
            String s2 = that.getServerCertificateSHA256();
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
        // The four values enter the hash in the same order that equals checks them, with null
        // fields counted as 0, so objects that compare equal hash alike as long as no setter runs
        // between the calls.
        return java.util.Arrays.hashCode(new Object[] {getGeneration(), getSubscriptionToken(), getInstallationID(), getServerCertificateSHA256()});
    }

    @Override
    public String toString() {
        return string();
    }
}
