package renreNo;

import go.Seq;

/**
 * Package-level functions of the Go core. Loading the class initializes the Go side once.
 */
public abstract class RenreNo {
    static {
        Seq.touch();
        _init();
    }

    private RenreNo() {
    }

    /**
     * Called from every class of the package so that the package is initialized first.
     */
    public static void touch() {
    }

    private static native void _init();

    /**
     * One JSON request to the engine, one JSON reply: {"apiVersion", "method", "payload"} in,
     * {"success", "data"} out.
     */
    public static native String invoke(String requestJSON);

    public static native ProtectedRuntime newProtectedRuntime(PhysicalHost host) throws Exception;

    /**
     * Every socket the core dials is handed to this controller before it connects.
     */
    public static native void setDialerController(DialerController controller);

    /**
     * Every socket the core listens on is handed to this controller before it binds.
     */
    public static native void setListenerController(DialerController controller);
}
