package com.miretro.recivaconnectframework;

public final class R {
    public static final class raw {
        public static final int ap_minx10yr_1 = 2131099648;
        public static final int reciva = 2131099653;
        public static final int reciva_10_yr = 2131099654;
    }
}
