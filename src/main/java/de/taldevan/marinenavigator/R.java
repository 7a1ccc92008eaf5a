package de.taldevan.marinenavigator;

public final class R {
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class style {
        public static final int Button=0x7f050002;
        public static final int DashBoardBackground=0x7f050003;
        public static final int DashBoardText=0x7f050004;
        public static final int LightTheme=0x7f050000;
        public static final int LightTheme_Toolbar=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
    }
    public static final class menu {
        public static final int basic_menu=0x7f090000;
        public static final int context_menu=0x7f090001;
        public static final int help_only_menu=0x7f090002;
        public static final int menu=0x7f090003;
    }
    public static final class layout {
        public static final int chart_list_activity=0x7f030000;
        public static final int help=0x7f030001;
        public static final int import_list_activity=0x7f030002;
        public static final int list_chart=0x7f030003;
        public static final int list_folder=0x7f030004;
        public static final int main=0x7f030005;
        public static final int splash_screen=0x7f030006;
    }
    public static final class id {
        public static final int b1=0x7f0a0005;
        public static final int b2=0x7f0a0006;
        public static final int b3=0x7f0a0007;
        public static final int b4=0x7f0a0008;
        public static final int buy_full_version=0x7f0a0021;
        public static final int chart_data=0x7f0a000d;
        public static final int chart_filename=0x7f0a000b;
        public static final int chart_name=0x7f0a000c;
        public static final int chart_view=0x7f0a0012;
        public static final int container=0x7f0a0010;
        public static final int delete_chart=0x7f0a0025;
        public static final int earth=0x7f0a0020;
        public static final int exit=0x7f0a0029;
        public static final int folder_filename=0x7f0a000f;
        public static final int folder_icon=0x7f0a000e;
        public static final int icon=0x7f0a000a;
        public static final int imageView1=0x7f0a0002;
        public static final int import_chart=0x7f0a0026;
        public static final int lupe_minus=0x7f0a001c;
        public static final int lupe_plus=0x7f0a001d;
        public static final int mark=0x7f0a0019;
        public static final int mark_bearing=0x7f0a001b;
        public static final int mark_pos=0x7f0a001a;
        public static final int menu=0x7f0a001f;
        public static final int navigation_view=0x7f0a0013;
        public static final int proceed_with_lite_version=0x7f0a0022;
        public static final int scroll_mode=0x7f0a001e;
        public static final int screen=0x7f0a0011;
        public static final int settings=0x7f0a0024;
        public static final int ship=0x7f0a0014;
        public static final int ship_course=0x7f0a0017;
        public static final int ship_gps_status=0x7f0a0016;
        public static final int ship_pos=0x7f0a0015;
        public static final int ship_satellites=0x7f0a0018;
        public static final int showHintEmptyChartList=0x7f0a0000;
        public static final int show_help=0x7f0a0023;
        public static final int textView1=0x7f0a0001;
        public static final int textView2=0x7f0a0003;
        public static final int toggle_marker=0x7f0a0028;
        public static final int toolbar=0x7f0a0009;
        public static final int upgrade=0x7f0a0027;
        public static final int webview=0x7f0a0004;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int chn_logo=0x7f020001;
        public static final int clickable_toolbar=0x7f020002;
        public static final int crosshairs_green=0x7f020003;
        public static final int crosshairs_red=0x7f020004;
        public static final int hint_hardware_menu_button=0x7f020005;
        public static final int hint_import_option=0x7f020006;
        public static final int hint_menu_button=0x7f020007;
        public static final int ic_dialog_exit=0x7f020008;
        public static final int ic_launcher_change_chart=0x7f020009;
        public static final int ic_launcher_focus_manual=0x7f02000a;
        public static final int ic_launcher_focus_marker=0x7f02000b;
        public static final int ic_launcher_focus_ship=0x7f02000c;
        public static final int ic_launcher_help=0x7f02000d;
        public static final int ic_launcher_menu=0x7f02000e;
        public static final int ic_launcher_zoomin=0x7f02000f;
        public static final int ic_launcher_zoomout=0x7f020010;
        public static final int ic_list_archive=0x7f020011;
        public static final int ic_list_chart=0x7f020012;
        public static final int ic_list_chart_ok=0x7f020013;
        public static final int ic_list_chart_update=0x7f020014;
        public static final int ic_list_document=0x7f020015;
        public static final int ic_list_folder=0x7f020016;
        public static final int ic_menu_gps_tracking=0x7f020017;
        public static final int ic_menu_preferences=0x7f020018;
        public static final int icon=0x7f020019;
        public static final int linz_logo=0x7f02001a;
        public static final int marinenavigator=0x7f02001b;
        public static final int marinenavigator_feature=0x7f02001c;
        public static final int marinenavigator_lite=0x7f02001d;
        public static final int marinenavigator_promo=0x7f02001e;
        public static final int noaa_logo=0x7f02001f;
        public static final int out_of_range=0x7f020020;
        public static final int ship=0x7f020021;
    }
    public static final class color {
        public static final int accent_material_light=0x7f070000;
        public static final int background_material_light=0x7f070001;
        public static final int black=0x7f070002;
        public static final int foreground_material_light=0x7f070003;
        public static final int primary_dark_material_light=0x7f070004;
        public static final int primary_material_light=0x7f070005;
        public static final int translucent_white_background=0x7f070006;
    }
    public static final class attr {
    }
    public static final class array {
        public static final int bearing_type=0x7f060000;
        public static final int bearing_type_values=0x7f060001;
        public static final int chart_download_sites=0x7f060002;
        public static final int position_format_values=0x7f060003;
        public static final int position_formats=0x7f060004;
        public static final int screen_orientation=0x7f060005;
        public static final int screen_orientation_values=0x7f060006;
        public static final int unit_system_values=0x7f060007;
        public static final int unit_systems=0x7f060008;
    }
}
