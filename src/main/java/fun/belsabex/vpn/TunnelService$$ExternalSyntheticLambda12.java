package fun.belsabex.vpn;

import android.net.Network;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Predicate that tests each Network against the captured service through findPhysical$48.
 */
public final /* synthetic */ class TunnelService$$ExternalSyntheticLambda12 implements Predicate {
    public final /* synthetic */ TunnelService f$0;

    public /* synthetic */ TunnelService$$ExternalSyntheticLambda12(TunnelService tunnelService) {
        this.f$0 = tunnelService;
    }

    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public /* synthetic */ Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    /**
     * A non-Network argument throws ClassCastException.
     */
    public final boolean test(Object obj) {
        return TunnelService._lambda$findPhysical$48(this.f$0, (Network) obj);
    }
}
