package com.valletra.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099754;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131230955;
    }

    public static final class layout {
        private layout() {}

        public static int view_hot_video_player = 2131558521;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820574;
    }

    public static final class style {
        private style() {}

        public static int Theme_Cosmeitu = 2131886729;
    }
}
