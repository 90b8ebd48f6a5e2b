package cc.midetor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099719;
        public static int windowDark = 2131099757;
        private color() {}
    }

    public static final class drawable {
        public static int car_turn_arrive = 2131230808;
        public static int car_turn_left = 2131230809;
        public static int car_turn_right = 2131230810;
        public static int car_turn_roundabout = 2131230811;
        public static int car_turn_sharp_left = 2131230812;
        public static int car_turn_sharp_right = 2131230813;
        public static int car_turn_slight_left = 2131230814;
        public static int car_turn_slight_right = 2131230815;
        public static int car_turn_straight = 2131230816;
        public static int car_turn_uturn = 2131230817;
        public static int car_warn_crash = 2131230818;
        public static int car_warn_red = 2131230819;
        public static int car_warn_yellow = 2131230820;
        public static int ic_launcher_background = 2131230850;
        public static int ic_launcher_foreground = 2131230851;
        public static int ic_stat_drive = 2131230852;
        public static int splash = 2131230867;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689527;
        public static int gcm_defaultSenderId = 2131689529;
        public static int google_api_key = 2131689530;
        public static int google_app_id = 2131689531;
        public static int google_crash_reporting_api_key = 2131689532;
        public static int google_storage_bucket = 2131689533;
        public static int package_name = 2131689536;
        public static int project_id = 2131689537;
        public static int title_activity_main = 2131689540;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131886080;
        public static int config = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;
        private xml() {}
    }
}
