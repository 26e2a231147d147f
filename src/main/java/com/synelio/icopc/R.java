package com.synelio.icopc;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837506;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296256;
    }

    public static final class style {
        private style() {}

        public static int IcoTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int game_mode_config = 2131492866;
        public static int report_paths = 2131492867;
    }
}
