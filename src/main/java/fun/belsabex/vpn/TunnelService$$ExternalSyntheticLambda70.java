package fun.belsabex.vpn;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Consumer that passes each string, with the WdttBridge and f$2, to the service's startWdtt
 * handler.
 */
public final /* synthetic */ class TunnelService$$ExternalSyntheticLambda70 implements Consumer {
    public final /* synthetic */ TunnelService f$0;
    public final /* synthetic */ WdttBridge f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ TunnelService$$ExternalSyntheticLambda70(TunnelService tunnelService, WdttBridge wdttBridge, long j) {
        this.f$0 = tunnelService;
        this.f$1 = wdttBridge;
        this.f$2 = j;
    }

    public final void accept(Object obj) {
        this.f$0._lambda$startWdtt$35$fun_belsabex_vpn_TunnelService(this.f$1, this.f$2, (String) obj);
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
