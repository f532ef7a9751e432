package fun.belsabex.vpn;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Consumer that forwards each value, cast to Integer, to MainActivity's addQuickTile handler.
 */
public final class MainActivity$$ExternalSyntheticLambda44 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda44(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.f$0._lambda$addQuickTile$74$fun_belsabex_vpn_MainActivity((Integer) obj);
    }

    /**
     * Composes through the library's default andThen.
     */
    public Consumer andThen(Consumer after) {
        return Consumer$_CC.$default$andThen(this, after);
    }
}
