package com.norlenor.d_c_g;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_splash_countdown = 2131165305;
        public static int ic_nav_0 = 2131165336;
        public static int ic_nav_1 = 2131165337;
        public static int ic_nav_2 = 2131165338;
        public static int ic_nav_3 = 2131165339;
        public static int ic_nav_4 = 2131165340;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomNav = 2131230807;
        public static int defaultSplash = 2131230844;
        public static int defaultSplashLogo = 2131230845;
        public static int defaultSplashTitle = 2131230846;
        public static int errorText = 2131230880;
        public static int mainContent = 2131230939;
        public static int splash = 2131231094;
        public static int splashCountdown = 2131231095;
        public static int swipeRefresh = 2131231115;
        public static int toolbar = 2131231151;
        public static int webContainer = 2131231178;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int error_network_unavailable = 2131689521;
        public static int error_page_load_failed = 2131689522;
        public static int error_security_blocked = 2131689523;
        public static int error_ssl_certificate_invalid = 2131689524;
        public static int error_unknown = 2131689525;
        public static int splash_countdown = 2131689643;
        public static int update_download_failed = 2131689644;
        public static int update_downloading = 2131689645;
        public static int update_force_message = 2131689646;
        public static int update_ignore = 2131689647;
        public static int update_install = 2131689648;
        public static int update_later = 2131689649;
        public static int update_message = 2131689650;
        public static int update_now = 2131689651;
        public static int update_title = 2131689652;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GeneratedApp = 2131755559;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
