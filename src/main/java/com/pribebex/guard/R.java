package com.pribebex.guard;

// 手写最小 R 类，只需编译期常量。
public final class R {

    public static final class string {
        public static final int app_name       = 0x7f040002;
        public static final int a11y_label     = 0x7f040001;
        public static final int a11y_desc      = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher    = 0x7f030000;
        public static final int ic_launcher_fg = 0x7f030001;
    }

    public static final class drawable {
        public static final int ic_notify      = 0x7f020000;
    }

    public static final class xml {
        public static final int accessibility_service = 0x7f060000;
    }

    public static final class style {
        public static final int AppTheme       = 0x7f050000;
        public static final int RescueTheme    = 0x7f050001;
    }

    public static final class color {
        public static final int ic_launcher_bg = 0x7f010001;
        public static final int brand          = 0x7f010000;
    }
}
