package net.dratevik.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int dratevik_icon_gold = 0x7f030004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int voice_balance = 0x7f0b000a;
        public static int voice_estimate = 0x7f0b000b;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
        public static int StudioDialogAnimation = 0x7f0c0001;
        public static int StudioDialogButton = 0x7f0c0002;
        public static int StudioDialogTheme = 0x7f0c0003;
    }

    public static final class drawable {
        private drawable() {}
        public static int dialog_surface = 0x7f050000;
        public static int ic_dratevik = 0x7f050007;
        public static int ic_dratevik_launcher_foreground = 0x7f050008;
        public static int ic_dratevik_mark_a = 0x7f050009;
        public static int ic_dratevik_wave = 0x7f05000a;
        public static int dratevik_ai_creation = 0x7f05000b;
        public static int dratevik_mic = 0x7f05000c;
    }

    public static final class anim {
        private anim() {}
        public static int pill_in = 0x7f010000;
        public static int sheet_out = 0x7f010001;
    }

    public static final class font {
        private font() {}
        public static int studio_round_medium = 0x7f060000;
        public static int studio_round_regular = 0x7f060001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0e0000;
        public static int share_paths = 0x7f0e0001;
    }
}
