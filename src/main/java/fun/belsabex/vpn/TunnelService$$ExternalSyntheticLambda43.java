package fun.belsabex.vpn;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Consumer with no service captured. It passes each string with f$0 and f$1 to sampleNative$55.
 */
public final /* synthetic */ class TunnelService$$ExternalSyntheticLambda43 implements Consumer {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ TunnelService$$ExternalSyntheticLambda43(String str, long j) {
        this.f$0 = str;
        this.f$1 = j;
    }

    public final void accept(Object obj) {
        TunnelService._lambda$sampleNative$55(this.f$0, this.f$1, (String) obj);
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
