package com.gardarel.roominru;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034853;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_home_24 = 2131165306;
        public static int baseline_person_24 = 2131165307;
        public static int ic_launcher_background = 2131165325;
        public static int ic_launcher_foreground = 2131165326;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomNavigationView = 2131230814;
        public static int buttonLogin = 2131230819;
        public static int buttonLogout = 2131230820;
        public static int contPermissionWarn = 2131230847;
        public static int frame_layout = 2131230920;
        public static int home_id = 2131230935;
        public static int inputLogin = 2131230948;
        public static int inputPass = 2131230949;
        public static int loadProg = 2131230966;
        public static int profile_id = 2131231066;
        public static int progressBar = 2131231067;
        public static int textLogin = 2131231172;
        public static int textName = 2131231173;
        public static int textVersion = 2131231178;
        public static int textView = 2131231179;
        public static int textView2 = 2131231180;
        public static int userName = 2131231211;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_work = 2131427358;
        public static int fragment_home = 2131427375;
        public static int fragment_profile = 2131427376;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int hello_blank_fragment = 2131755053;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Roominru = 2131820658;
        public static int Theme_Roominru = 2131821161;

        private style() {
        }
    }

    public static final class xml {
        public static int authenticator = 2131951616;
        public static int backup_rules = 2131951617;
        public static int data_extraction_rules = 2131951618;
        public static int syncadapter = 2131951619;

        private xml() {
        }
    }

    private R() {
    }
}
