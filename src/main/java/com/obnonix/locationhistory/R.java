package com.obnonix.locationhistory;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_ic_notification = 2131165298;

        private drawable() {}
    }
}
