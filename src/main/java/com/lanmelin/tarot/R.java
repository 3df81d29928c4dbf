package com.lanmelin.tarot;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int lanmelin_launcher_background = 0x7f020011;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notification = 0x7f04001b;
        public static int ic_lanmelin = 0x7f04001c;
        public static int ic_lanmelin_foreground = 0x7f04001d;
    }

    public static final class raw {
        private raw() {
        }

        public static int lanmelin_intro = 0x7f080002;
    }

    public static final class string {
        private string() {
        }

        public static int android_update_action = 0x7f090000;
        public static int android_update_default = 0x7f090001;
        public static int android_update_downloaded = 0x7f090002;
        public static int android_update_later = 0x7f090003;
        public static int android_update_restart = 0x7f090004;
        public static int android_update_title = 0x7f090005;
        public static int app_name = 0x7f090007;
        public static int launcher_name = 0x7f090021;
        public static int reminder_channel = 0x7f090022;
        public static int reminder_text = 0x7f090023;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0002;
        public static int locales_config = 0x7f0c0003;
    }
}
