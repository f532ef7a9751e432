// Stand-in for the gomobile runtime class go.Seq (golang.org/x/mobile, bind/java), which the
// generated renreNo binding calls. The real class loads the Go library and tracks references
// across JNI; here there is no Go side, so the calls only keep the binding's shape.
package go;

public final class Seq {
    private Seq() {
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, GoObject object) {
    }

    public static void trackGoRef(int refnum, GoObject object) {
    }

    /** A Java object standing for a Go value, named by its reference number. */
    public interface GoObject {
        int incRefnum();
    }

    /** A generated class that wraps a Go value. */
    public interface Proxy extends GoObject {
    }
}
