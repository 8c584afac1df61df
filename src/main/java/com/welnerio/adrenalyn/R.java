package com.welnerio.adrenalyn;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131623980;
        public static final int facebook_app_id = 2131624024;
        public static final int facebook_client_token = 2131624025;
        public static final int fb_login_protocol_scheme = 2131624026;
        public static final int gigya_api_domain = 2131624031;
        public static final int gigya_api_key = 2131624032;
        public static final int gigya_path_prefix = 2131624033;
        public static final int google_client_id = 2131624036;

        private string() {}
    }

    public static final class style {
        public static final int Theme_AppCompat_Translucent = 2131689749;

        private style() {}
    }
}
