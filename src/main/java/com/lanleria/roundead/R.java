package com.lanleria.roundead;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130968659;
    }

    public static final class drawable {
        private drawable() {}
        public static int kus_logo = 2131099779;
        public static int splash_background = 2131099876;
    }

    public static final class font {
        private font() {}
        public static int nunito_black = 2131165193;
        public static int nunito_bold = 2131165194;
        public static int nunito_extrabold = 2131165195;
        public static int nunito_medium = 2131165196;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}
        public static int Theme_RounDead = 2131689778;
    }
}
