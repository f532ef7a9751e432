package fun.belsabex.vpn;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Consumer that forwards each value, cast to Boolean, to MainActivity's bypassControl handler with
 * the two strings captured at construction.
 */
public final class MainActivity$$ExternalSyntheticLambda108 implements Consumer {
    public final MainActivity f$0;
    public final String f$1;
    public final String f$2;

    public MainActivity$$ExternalSyntheticLambda108(MainActivity mainActivity, String str, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.f$0._lambda$bypassControl$35$fun_belsabex_vpn_MainActivity(this.f$1, this.f$2, (Boolean) obj);
    }

    /**
     * Composes through the library's default andThen.
     */
    public Consumer andThen(Consumer after) {
        return Consumer$_CC.$default$andThen(this, after);
    }
}
