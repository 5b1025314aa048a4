package cz.syrizo.kuryr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f050021;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat = 0x7f070072;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class raw {
        private raw() {}

        /**<p>Type: resource URI (raw file)<br></p>*/
        public static int syrizo = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f0e0036;
        public static int google_api_key = 0x7f0e0037;
        public static int google_app_id = 0x7f0e0038;
        public static int google_crash_reporting_api_key = 0x7f0e0039;
        public static int google_storage_bucket = 0x7f0e003a;
        public static int project_id = 0x7f0e003b;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
    }

    public static final class xml {
        private xml() {}

        public static int files = 0x7f110000;
    }
}
