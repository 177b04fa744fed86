package com.felipecsl.quickreturn;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2131165395;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623989;

        private string() {
        }
    }

    private R() {
    }
}
