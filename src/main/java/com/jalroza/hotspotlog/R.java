package com.jalroza.hotspotlog;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130771969;
        public static int ic_launcher_foreground = 2130771970;
        public static int ic_stat_hotspot_log = 2130771971;
        public static int ic_ui_alert = 2130771972;
        public static int ic_ui_check = 2130771973;
        public static int ic_ui_chevron = 2130771974;
        public static int ic_ui_clock = 2130771975;
        public static int ic_ui_data = 2130771976;
        public static int ic_ui_download = 2130771977;
        public static int ic_ui_file = 2130771978;
        public static int ic_ui_hotspot = 2130771979;
        public static int ic_ui_menu = 2130771980;
        public static int ic_ui_phone = 2130771981;
        public static int ic_ui_play = 2130771982;
        public static int ic_ui_settings = 2130771983;
        public static int ic_ui_stats = 2130771984;
        public static int ic_ui_stop = 2130771985;
        public static int ic_ui_tick = 2130771986;
        public static int ic_ui_wifi_off = 2130771987;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_round = 2130837505;

        private mipmap() {}
    }
}
