package com.zenbevio.udp.sdk.resources;

public final class R {

    private R() {}
}
