/*
 * Adapts a reflectively loaded rtcbridge runtime to RtcStartup.Attempt. create builds the runtime
 * and reserves a local endpoint. It then passes the carrier fields, client id, endpoint password
 * and port to configure, and installs a dynamic proxy as the socket protector that forwards
 * protect calls to the supplied callback. The lifecycle methods go through call, which turns
 * failures into exceptions with "vpn."-prefixed messages.
 */
package fun.belsabex.vpn;

import fun.belsabex.vpn.platform.NativeRuntime;
import fun.belsabex.vpn.platform.RtcCarrier;
import fun.belsabex.vpn.platform.RtcStartup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

final class OlcrtcBridge implements RtcStartup.Attempt {
    interface Protect { boolean socket(int fd); }

    final NativeRuntime.Endpoint endpoint;
    private final Object runtime;

    private OlcrtcBridge(Object runtime, NativeRuntime.Endpoint endpoint) {
        this.runtime = runtime;
        this.endpoint = endpoint;
    }

    static OlcrtcBridge create(RtcCarrier carrier, String clientId, Protect protect)
        throws Exception {
        Object runtime = Class.forName("rtcbridge.Rtcbridge").getMethod("newRuntime")
            .invoke(null);
        Class<?> protector = Class.forName("rtcbridge.SocketProtector");
        // The handler converts protect's first argument to an int descriptor and gives hashCode
        // and equals identity semantics. Any other method, such as toString, returns the fixed
        // name string.
        Object callback = Proxy.newProxyInstance(protector.getClassLoader(),
            new Class<?>[]{protector}, (proxy, method, args) -> {
                if (method.getName().equals("protect"))
                    return protect.socket(((Number) args[0]).intValue());
                if (method.getName().equals("hashCode"))
                    return System.identityHashCode(proxy);
                if (method.getName().equals("equals")) return proxy == args[0];
                return "BelsaBexRTCProtector";
            });
        NativeRuntime.Endpoint endpoint = NativeRuntime.reserveEndpoint();
        // Looks up configure by seven String parameters and one long; the argument order here must
        // match that signature.
        runtime.getClass().getMethod("configure", String.class, String.class,
            String.class, String.class, String.class, String.class, String.class,
            long.class).invoke(runtime, carrier.provider, carrier.transport,
            carrier.room, carrier.key, carrier.dns, clientId, endpoint.password,
            (long) endpoint.port);
        runtime.getClass().getMethod("setProtector", protector).invoke(runtime, callback);
        return new OlcrtcBridge(runtime, endpoint);
    }

    @Override
    public void start() throws Exception { call("start"); }

    @Override
    public boolean ready(int timeoutMs) throws Exception {
        // Unboxing the returned Boolean throws if the runtime returns null.
        return (Boolean) call("ready", (long) timeoutMs);
    }
    boolean running() throws Exception {
        return "running".equals(call("state"));
    }
    @Override
    public void stop() throws Exception { call("stop", 5000L); }

    /**
     * With no arguments a no-arg method is used; otherwise the lookup expects exactly one long
     * parameter. A target exception whose message matches a listed code becomes "vpn." plus that
     * message, so "rtc.dns" becomes "vpn.rtc.dns". Other or null messages, and reflective lookup
     * failures, become "vpn.rtc-unavailable".
     */
    private Object call(String name, Object... args) throws Exception {
        try {
            if (args.length == 0)
                return runtime.getClass().getMethod(name).invoke(runtime);
            return runtime.getClass().getMethod(name, long.class)
                .invoke(runtime, args);
        } catch (InvocationTargetException e) {
            String message = e.getCause() == null ? "" : e.getCause().getMessage();
            if (message != null && message.matches(
                "rtc\\.(?:unavailable|dns|socket-protection|control-handshake|"
                    + "peer-confirmation|multiplexer|rtc-connect|rtc-setup|"
                    + "loopback|stop-timeout)"))
                throw new Exception("vpn." + message);
            throw new Exception("vpn.rtc-unavailable");
        } catch (ReflectiveOperationException e) {
            throw new Exception("vpn.rtc-unavailable");
        }
    }
}
