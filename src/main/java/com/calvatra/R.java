package com.calvatra;

public final class R {
    private R() {}
    public static final class style { public static int AppTheme = 0x7f090000; private style() {} }
    public static final class string { public static int app_name = 0x7f080001; private string() {} }
    public static final class drawable {
        public static int ajax_bridge_mark = 0x7f040000;
        public static int app_logo = 0x7f040001;
        public static int ic_notification_empty = 0x7f040008;
        public static int ic_notification_safebutton = 0x7f040009;
        public static int notification_ready_logo = 0x7f040013;
        public static int notification_transmitting_logo = 0x7f040017;
        private drawable() {}
    }
    public static final class xml { public static int data_extraction_rules = 0x7f0b0000; public static int network_security_config = 0x7f0b0001; private xml() {} }
}
