package com.telvenix.medicus;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165277;
        public static int ic_stat = 2131165278;
        public static int logo_medicus = 2131165279;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492892;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558405;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131689472;
    }
}
