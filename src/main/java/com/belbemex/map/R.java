package com.belbemex.map;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_marker = 2130968607;
        public static int ic_notify = 2130968612;
        public static int ic_launcher_foreground = 2130968606;

        private drawable() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2130837519;

        private color() {}
    }
    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {}
    }
}
