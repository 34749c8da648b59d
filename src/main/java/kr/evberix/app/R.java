package kr.evberix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130968583;
        public static int design_reference = 2130968576;
        public static int saix_logo_on_dark = 2130968598;
        public static int saix_logo_on_light = 2130968599;
        public static int saix_logo_blue_tip = 2130968597;
        public static int saix_sunset_sea = 2130968600;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 2131427330;
        public static int data_extraction_rules = 2131427328;
        public static int debug_network_security = 2131427329;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Ieum = 2131296265;

        private style() {}
    }
}
