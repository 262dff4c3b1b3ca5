package io.jaldenia.debugdrawer.commons;

public final class R {
    public static final class drawable {
        public static final int dd_debug_drawer_header_bg=0x7f0200bb;
        public static final int dd_ic_battery_unknown_white_24dp=0x7f0200bc;
        public static final int dd_ic_delete_white_24dp=0x7f0200bd;
        public static final int dd_ic_developer_mode_white_24dp=0x7f0200be;
        public static final int dd_ic_info_outline_white_24dp=0x7f0200bf;
        public static final int dd_ic_location_on_white_24dp=0x7f0200c0;
        public static final int dd_ic_settings_white_24dp=0x7f0200c1;
    }
    public static final class id {
        public static final int dd_debug_build_code=0x7f0f00e8;
        public static final int dd_debug_build_name=0x7f0f00e9;
        public static final int dd_debug_build_package=0x7f0f00ea;
        public static final int dd_debug_device_api=0x7f0f00f0;
        public static final int dd_debug_device_density=0x7f0f00ee;
        public static final int dd_debug_device_make=0x7f0f00eb;
        public static final int dd_debug_device_model=0x7f0f00ec;
        public static final int dd_debug_device_release=0x7f0f00ef;
        public static final int dd_debug_device_resolution=0x7f0f00ed;
        public static final int dd_debug_location_settings=0x7f0f00fe;
        public static final int dd_debug_location_settings_title=0x7f0f00fd;
        public static final int dd_debug_network_bluetooth=0x7f0f00f3;
        public static final int dd_debug_network_mobile=0x7f0f00f2;
        public static final int dd_debug_network_wifi=0x7f0f00f1;
        public static final int dd_debug_settings_batery=0x7f0f00fc;
        public static final int dd_debug_settings_batery_title=0x7f0f00fb;
        public static final int dd_debug_settings_delete=0x7f0f0104;
        public static final int dd_debug_settings_delete_title=0x7f0f0103;
        public static final int dd_debug_settings_developer=0x7f0f00fa;
        public static final int dd_debug_settings_developer_title=0x7f0f00f9;
        public static final int dd_debug_settings_info=0x7f0f0102;
        public static final int dd_debug_settings_info_title=0x7f0f0101;
        public static final int dd_debug_settings_settings=0x7f0f0100;
        public static final int dd_debug_settings_settings_title=0x7f0f00ff;
    }
    public static final class layout {
        public static final int dd_debug_drawer_module_build=0x7f04003b;
        public static final int dd_debug_drawer_module_device=0x7f04003c;
        public static final int dd_debug_drawer_module_network=0x7f04003d;
        public static final int dd_debug_drawer_module_settings=0x7f04003f;
    }
    public static final class style {
        public static final int None=0x7f0a00cc;
        public static final int Widget_DebugDrawer_Base_Header=0x7f0a016b;
        public static final int Widget_DebugDrawer_Base_RowTitle=0x7f0a016c;
        public static final int Widget_DebugDrawer_Base_RowValue=0x7f0a016d;
        public static final int Widget_DebugDrawer_Base_RowWidget=0x7f0a016e;
    }
}
