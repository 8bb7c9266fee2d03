package net.alletor.reLiveV1;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int artist=0x7f020000;
        public static final int av_download=0x7f020001;
        public static final int delete2=0x7f020002;
        public static final int download=0x7f020003;
        public static final int emptystation1=0x7f020004;
        public static final int emptystation21=0x7f020005;
        public static final int emptystation22=0x7f020006;
        public static final int host=0x7f020007;
        public static final int ic_action_overflow=0x7f020008;
        public static final int ic_action_search=0x7f020009;
        public static final int ic_lock_power_off=0x7f02000a;
        public static final int ic_settings=0x7f02000b;
        public static final int ic_social_share=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int itemback=0x7f02000e;
        public static final int itembackground=0x7f02000f;
        public static final int mainscrollback1=0x7f020010;
        public static final int mainscrollbacklogo1=0x7f020011;
        public static final int next1v2=0x7f020012;
        public static final int note=0x7f020013;
        public static final int playpause1v2=0x7f020014;
        public static final int prev1v2=0x7f020015;
        public static final int seekbarcursor=0x7f020016;
        public static final int seekbarpopupback1=0x7f020017;
        public static final int seekbarpopupback2=0x7f020018;
        public static final int seekbarpopupback3=0x7f020019;
        public static final int show=0x7f02001a;
        public static final int tab_selected=0x7f02001b;
        public static final int tab_selected_pressed=0x7f02001c;
        public static final int tab_unselected=0x7f02001d;
        public static final int tabbackground=0x7f02001e;
        public static final int trackseekbar1=0x7f02001f;
        public static final int trackseekbar2=0x7f020020;
        public static final int trackseekbar3=0x7f020021;
        public static final int trackseekbar4=0x7f020022;
        public static final int trackseekbar5=0x7f020023;
        public static final int trackseekbar6=0x7f020024;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int button_next=0x7f030004;
        public static final int button_play=0x7f030002;
        public static final int button_prev=0x7f030003;
        public static final int button_selectstream=0x7f030005;
        public static final int search_hint=0x7f030001;
    }
    public static final class style {
        public static final int CustomBarStyle=0x7f040002;
        public static final int CustomTabStyle=0x7f040001;
        public static final int reLiveTheme=0x7f040000;
    }
}
