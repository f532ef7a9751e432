package fun.belsabex.vpn;

import j$.util.function.Consumer$_CC;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Consumer that passes each string, with f$0 to f$4, to TunnelService's startCsq handler.
 */
public final /* synthetic */ class TunnelService$$ExternalSyntheticLambda10 implements Consumer {
    public final /* synthetic */ TunnelService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ CsqBridge f$2;
    public final /* synthetic */ AtomicBoolean f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ TunnelService$$ExternalSyntheticLambda10(TunnelService tunnelService, String str, CsqBridge csqBridge, AtomicBoolean atomicBoolean, long j) {
        this.f$0 = tunnelService;
        this.f$1 = str;
        this.f$2 = csqBridge;
        this.f$3 = atomicBoolean;
        this.f$4 = j;
    }

    public final void accept(Object obj) {
        // A non-String argument throws ClassCastException.
        this.f$0._lambda$startCsq$31$fun_belsabex_vpn_TunnelService(this.f$1, this.f$2, this.f$3, this.f$4, (String) obj);
    }

    /**
     * Composition is handled by Consumer$_CC's default.
     */
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
