package com.daltanex.id;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int SplashTheme = 2131689661;
        public static int Theme_Transparent = 2131689741;

        private style() {}
    }

    public static final class color {
        public static int colorAccent = 2131034157;
        public static int colorPrimary = 2131034158;
        public static int colorPrimaryDark = 2131034159;
        public static int ic_launcher_background = 2131034181;
        public static int splash_background = 2131034210;
        public static int text_color = 2131034217;

        private color() {}
    }

    public static final class id {
        public static int progressBar = 2131230841;
        public static int splashLogo = 2131230868;
        public static int splashView = 2131230869;
        public static int webView = 2131230910;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820546;
        public static int data_extraction_rules = 2131820547;
        public static int file_paths = 2131820548;
        public static int network_security_config = 2131820551;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int asset_statements = 2131623965;
        public static int firebase_database_url = 2131623989;
        public static int gcm_defaultSenderId = 2131623990;
        public static int google_api_key = 2131623991;
        public static int google_app_id = 2131623992;
        public static int google_crash_reporting_api_key = 2131623993;
        public static int google_storage_bucket = 2131623994;
        public static int host_name = 2131623995;
        public static int project_id = 2131623999;

        private string() {}
    }

    public static final class drawable {
        public static int splash_background = 2131165305;
        public static int splash_icon = 2131165306;
        public static int splash_icon_placeholder = 2131165307;

        private drawable() {}
    }
}
