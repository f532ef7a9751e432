package fun.belsabex.vpn;

import j$.util.function.IntConsumer$_CC;

import java.util.function.IntConsumer;

/**
 * Captures nothing and reports each int to CoreSockets.dialed.
 */
public final /* synthetic */ class TunnelService$NativeController$$ExternalSyntheticLambda1 implements IntConsumer {
    public final /* synthetic */ void accept(int i) {
        CoreSockets.dialed(i);
    }

    public /* synthetic */ IntConsumer andThen(IntConsumer intConsumer) {
        return IntConsumer$_CC.$default$andThen(this, intConsumer);
    }
}
