package io.jaldenia.debugdrawer.scalpel;

public final class R {
    public static final class drawable {
        public static final int dd_debug_drawer_header_bg=0x7f0200bb;
    }
    public static final class id {
        public static final int dd_debug_disable_graphics=0x7f0f00e6;
        public static final int dd_debug_enable_scalpel=0x7f0f00e5;
        public static final int dd_debug_show_ids=0x7f0f00e7;
    }
    public static final class layout {
        public static final int dd_debug_drawer_item_scalpel=0x7f04003a;
    }
    public static final class style {
        public static final int None=0x7f0a00cc;
        public static final int Widget_DebugDrawer_Base_Header=0x7f0a016b;
        public static final int Widget_DebugDrawer_Base_RowTitle=0x7f0a016c;
        public static final int Widget_DebugDrawer_Base_RowValue=0x7f0a016d;
        public static final int Widget_DebugDrawer_Base_RowWidget=0x7f0a016e;
    }
}
