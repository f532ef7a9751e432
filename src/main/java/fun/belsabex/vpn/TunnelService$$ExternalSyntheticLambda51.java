package fun.belsabex.vpn;

import android.net.Network;

import fun.belsabex.vpn.platform.NativeHttp;

import java.net.Socket;

/**
 * Direct connector that passes the host and port, with the captured network and two longs, to
 * nativeRequestNow's handler.
 */
public final /* synthetic */ class TunnelService$$ExternalSyntheticLambda51 implements NativeHttp.Direct {
    public final /* synthetic */ TunnelService f$0;
    public final /* synthetic */ Network f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;

    public /* synthetic */ TunnelService$$ExternalSyntheticLambda51(TunnelService tunnelService, Network network, long j, long j2) {
        this.f$0 = tunnelService;
        this.f$1 = network;
        this.f$2 = j;
        this.f$3 = j2;
    }

    public final Socket connect(String str, int i) throws Exception {
        return this.f$0._lambda$nativeRequestNow$43$fun_belsabex_vpn_TunnelService(this.f$1, this.f$2, this.f$3, str, i);
    }
}
