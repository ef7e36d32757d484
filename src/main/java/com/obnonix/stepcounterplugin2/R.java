package com.obnonix.stepcounterplugin2;

public final class R {
    private R() {}
}
