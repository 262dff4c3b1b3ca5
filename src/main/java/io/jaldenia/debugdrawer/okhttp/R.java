package io.jaldenia.debugdrawer.okhttp;

public final class R {
    public static final class drawable {
        public static final int dd_debug_drawer_header_bg=0x7f0200bb;
    }
    public static final class id {
        public static final int dd_debug_okhttp_cache_hit_count=0x7f0f00f8;
        public static final int dd_debug_okhttp_cache_max_size=0x7f0f00f4;
        public static final int dd_debug_okhttp_cache_network_count=0x7f0f00f7;
        public static final int dd_debug_okhttp_cache_request_count=0x7f0f00f6;
        public static final int dd_debug_okhttp_cache_write_error=0x7f0f00f5;
    }
    public static final class layout {
        public static final int dd_debug_drawer_module_okhttp=0x7f04003e;
    }
    public static final class style {
        public static final int None=0x7f0a00cc;
        public static final int Widget_DebugDrawer_Base_Header=0x7f0a016b;
        public static final int Widget_DebugDrawer_Base_RowTitle=0x7f0a016c;
        public static final int Widget_DebugDrawer_Base_RowValue=0x7f0a016d;
        public static final int Widget_DebugDrawer_Base_RowWidget=0x7f0a016e;
    }
}
