package fun.belsabex.vpn;

import android.net.ConnectivityManager;
import android.net.Network;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Predicate that tests each Network against the captured ConnectivityManager through
 * findPhysical$47.
 */
public final /* synthetic */ class TunnelService$$ExternalSyntheticLambda11 implements Predicate {
    public final /* synthetic */ ConnectivityManager f$0;

    public /* synthetic */ TunnelService$$ExternalSyntheticLambda11(ConnectivityManager connectivityManager) {
        this.f$0 = connectivityManager;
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
        return TunnelService._lambda$findPhysical$47(this.f$0, (Network) obj);
    }
}
