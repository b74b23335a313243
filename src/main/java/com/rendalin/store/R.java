package com.rendalin.store;

/**
 * 本工程资源 ID 常量。
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 0x7f050021;
        public static int brand_light = 0x7f050023;
        public static int brand_dark = 0x7f050022;
        public static int ink = 0x7f050039;
        public static int ink_sub = 0x7f05003a;
        public static int line = 0x7f05003b;
        public static int white = 0x7f050062;
        public static int card_bg = 0x7f05002e;
        public static int text = 0x7f05005e;
        public static int text_sub = 0x7f05005f;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn = 0x7f07004f;
        public static int bg_toolbar = 0x7f070050;
        public static int bg_toolbar_dark = 0x7f070051;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_short_customer = 0x7f070062;
        public static int ic_short_staff = 0x7f070063;
        public static int pb_web = 0x7f070071;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int entry_customer = 0x7f0f0026;
        public static int entry_staff = 0x7f0f0027;
        public static int err_default = 0x7f0f0028;
        public static int menu_clear = 0x7f0f0032;
        public static int menu_exit = 0x7f0f0033;
        public static int menu_reload = 0x7f0f0034;
        public static int menu_switch = 0x7f0f0035;
        public static int retry = 0x7f0f0036;
        public static int short_customer_long = 0x7f0f0038;
        public static int short_customer_short = 0x7f0f0039;
        public static int short_staff_long = 0x7f0f003a;
        public static int short_staff_short = 0x7f0f003b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
        public static int shortcuts = 0x7f120002;
    }

    public static final class style {
        private style() {}
        public static int Theme_Store = 0x7f10010a;
    }

    public static final class menu {
        private menu() {}
        public static int menu_main = 0x7f0c0000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int action_clear = 0x7f08002e;
        public static int action_customer = 0x7f080031;
        public static int action_exit = 0x7f080033;
        public static int action_reload = 0x7f08003a;
        public static int action_staff = 0x7f08003b;
        public static int action_switch = 0x7f08003c;
        public static int btnRetry = 0x7f080047;
        public static int errBox = 0x7f08005a;
        public static int errMsg = 0x7f08005b;
        public static int errTitle = 0x7f08005c;
        public static int progress = 0x7f08007d;
        public static int swipe = 0x7f08009f;
        public static int toolbar = 0x7f0800b6;
        public static int web = 0x7f0800c2;
    }
}
