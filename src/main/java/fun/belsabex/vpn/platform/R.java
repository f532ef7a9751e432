package fun.belsabex.vpn.platform;

public final class R {
    private R() {}
}
