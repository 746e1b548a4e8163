package com.facebook.ads;

public final class R {

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131492864;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131624222;
        public static final int common_google_signin_btn_text_dark_default = 2131624011;
        public static final int common_google_signin_btn_text_dark_disabled = 2131624012;
        public static final int common_google_signin_btn_text_dark_focused = 2131624013;
        public static final int common_google_signin_btn_text_dark_pressed = 2131624014;
        public static final int common_google_signin_btn_text_light = 2131624223;
        public static final int common_google_signin_btn_text_light_default = 2131624015;
        public static final int common_google_signin_btn_text_light_disabled = 2131624016;
        public static final int common_google_signin_btn_text_light_focused = 2131624017;
        public static final int common_google_signin_btn_text_light_pressed = 2131624018;
        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624135;
        public static final int notification_material_background_media_default_color = 2131624136;
        public static final int primary_text_default_material_dark = 2131624144;
        public static final int ripple_material_light = 2131624154;
        public static final int secondary_text_default_material_dark = 2131624159;
        public static final int secondary_text_default_material_light = 2131624160;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361917;
        public static final int compat_button_inset_vertical_material = 2131361918;
        public static final int compat_button_padding_horizontal_material = 2131361919;
        public static final int compat_button_padding_vertical_material = 2131361920;
        public static final int compat_control_corner_material = 2131361921;
        public static final int fastscroll_default_thickness = 2131361957;
        public static final int fastscroll_margin = 2131361958;
        public static final int fastscroll_minimum_range = 2131361959;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131361981;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131361982;
        public static final int item_touch_helper_swipe_escape_velocity = 2131361983;
        public static final int notification_action_icon_size = 2131362034;
        public static final int notification_action_text_size = 2131362035;
        public static final int notification_big_circle_margin = 2131362036;
        public static final int notification_content_margin_start = 2131361825;
        public static final int notification_large_icon_height = 2131362037;
        public static final int notification_large_icon_width = 2131362038;
        public static final int notification_main_column_padding_top = 2131361826;
        public static final int notification_media_narrow_margin = 2131361827;
        public static final int notification_right_icon_size = 2131362039;
        public static final int notification_right_side_padding_top = 2131361823;
        public static final int notification_small_icon_background_padding = 2131362040;
        public static final int notification_small_icon_size_as_large = 2131362041;
        public static final int notification_subtext_size = 2131362042;
        public static final int notification_top_pad = 2131362043;
        public static final int notification_top_pad_large_text = 2131362044;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837645;
        public static final int common_google_signin_btn_icon_dark = 2130837646;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837647;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837648;
        public static final int common_google_signin_btn_icon_light = 2130837651;
        public static final int common_google_signin_btn_icon_light_focused = 2130837652;
        public static final int common_google_signin_btn_icon_light_normal = 2130837653;
        public static final int common_google_signin_btn_text_dark = 2130837655;
        public static final int common_google_signin_btn_text_dark_focused = 2130837656;
        public static final int common_google_signin_btn_text_dark_normal = 2130837657;
        public static final int common_google_signin_btn_text_light = 2130837660;
        public static final int common_google_signin_btn_text_light_focused = 2130837661;
        public static final int common_google_signin_btn_text_light_normal = 2130837662;
        public static final int notification_action_background = 2130837736;
        public static final int notification_bg = 2130837737;
        public static final int notification_bg_low = 2130837738;
        public static final int notification_bg_low_normal = 2130837739;
        public static final int notification_bg_low_pressed = 2130837740;
        public static final int notification_bg_normal = 2130837741;
        public static final int notification_bg_normal_pressed = 2130837742;
        public static final int notification_icon_background = 2130837743;
        public static final int notification_template_icon_bg = 2130837758;
        public static final int notification_template_icon_low_bg = 2130837759;
        public static final int notification_tile_bg = 2130837744;
        public static final int notify_panel_notification_icon_bg = 2130837745;
    }

    public static final class id {
        public static final int action0 = 2131755409;
        public static final int action_container = 2131755406;
        public static final int action_divider = 2131755413;
        public static final int action_image = 2131755407;
        public static final int action_text = 2131755408;
        public static final int actions = 2131755422;
        public static final int ad_container = 2131755286;
        public static final int adjust_height = 2131755101;
        public static final int adjust_width = 2131755102;
        public static final int async = 2131755095;
        public static final int auto = 2131755083;
        public static final int blocking = 2131755096;
        public static final int button = 2131755131;
        public static final int cancel_action = 2131755410;
        public static final int center = 2131755060;
        public static final int chronometer = 2131755418;
        public static final int classic = 2131755123;
        public static final int dark = 2131755119;
        public static final int end_padder = 2131755424;
        public static final int forever = 2131755097;
        public static final int icon = 2131755146;
        public static final int icon_group = 2131755423;
        public static final int icon_only = 2131755117;
        public static final int info = 2131755419;
        public static final int italic = 2131755098;
        public static final int item_touch_helper_previous_elevation = 2131755014;
        public static final int light = 2131755120;
        public static final int line1 = 2131755015;
        public static final int line3 = 2131755016;
        public static final int media_actions = 2131755412;
        public static final int none = 2131755058;
        public static final int normal = 2131755062;
        public static final int notification_background = 2131755420;
        public static final int notification_main_column = 2131755415;
        public static final int notification_main_column_container = 2131755414;
        public static final int radio = 2131755165;
        public static final int right_icon = 2131755421;
        public static final int right_side = 2131755416;
        public static final int standard = 2131755059;
        public static final int status_bar_latest_event_content = 2131755411;
        public static final int text = 2131755028;
        public static final int text2 = 2131755029;
        public static final int time = 2131755417;
        public static final int title = 2131755032;
        public static final int wide = 2131755118;
        public static final int wrap_content = 2131755082;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131558405;
        public static final int google_play_services_version = 2131558407;
        public static final int status_bar_notification_info_maxnum = 2131558411;
    }

    public static final class attr {
        public static final int adSize = 2130772086;
        public static final int adSizes = 2130772087;
        public static final int adUnitId = 2130772088;
        public static final int buttonSize = 2130772369;
        public static final int circleCrop = 2130772307;
        public static final int colorScheme = 2130772370;
        public static final int fastScrollEnabled = 2130772349;
        public static final int fastScrollHorizontalThumbDrawable = 2130772352;
        public static final int fastScrollHorizontalTrackDrawable = 2130772353;
        public static final int fastScrollVerticalThumbDrawable = 2130772350;
        public static final int fastScrollVerticalTrackDrawable = 2130772351;
        public static final int font = 2130772299;
        public static final int fontProviderAuthority = 2130772292;
        public static final int fontProviderCerts = 2130772295;
        public static final int fontProviderFetchStrategy = 2130772296;
        public static final int fontProviderFetchTimeout = 2130772297;
        public static final int fontProviderPackage = 2130772293;
        public static final int fontProviderQuery = 2130772294;
        public static final int fontStyle = 2130772298;
        public static final int fontWeight = 2130772300;
        public static final int imageAspectRatio = 2130772306;
        public static final int imageAspectRatioAdjust = 2130772305;
        public static final int layoutManager = 2130772345;
        public static final int reverseLayout = 2130772347;
        public static final int scopeUris = 2130772371;
        public static final int spanCount = 2130772346;
        public static final int stackFromEnd = 2130772348;
    }

    public static final class layout {
        public static final int notification_action = 2130968692;
        public static final int notification_action_tombstone = 2130968693;
        public static final int notification_media_action = 2130968694;
        public static final int notification_media_cancel_action = 2130968695;
        public static final int notification_template_big_media = 2130968696;
        public static final int notification_template_big_media_custom = 2130968697;
        public static final int notification_template_big_media_narrow = 2130968698;
        public static final int notification_template_big_media_narrow_custom = 2130968699;
        public static final int notification_template_custom_big = 2130968700;
        public static final int notification_template_icon_group = 2130968701;
        public static final int notification_template_lines_media = 2130968702;
        public static final int notification_template_media = 2130968703;
        public static final int notification_template_media_custom = 2130968704;
        public static final int notification_template_part_chronometer = 2130968705;
        public static final int notification_template_part_time = 2130968706;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131296296;
        public static final int common_google_play_services_enable_text = 2131296297;
        public static final int common_google_play_services_enable_title = 2131296298;
        public static final int common_google_play_services_install_button = 2131296299;
        public static final int common_google_play_services_install_text = 2131296300;
        public static final int common_google_play_services_install_title = 2131296301;
        public static final int common_google_play_services_notification_ticker = 2131296303;
        public static final int common_google_play_services_unknown_issue = 2131296304;
        public static final int common_google_play_services_unsupported_text = 2131296305;
        public static final int common_google_play_services_update_button = 2131296306;
        public static final int common_google_play_services_update_text = 2131296307;
        public static final int common_google_play_services_update_title = 2131296308;
        public static final int common_google_play_services_updating_text = 2131296309;
        public static final int common_google_play_services_wear_update_text = 2131296310;
        public static final int common_open_on_phone = 2131296311;
        public static final int common_signin_button_text = 2131296312;
        public static final int common_signin_button_text_long = 2131296313;
        public static final int status_bar_notification_info_overflow = 2131296322;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131427466;
        public static final int TextAppearance_Compat_Notification_Info = 2131427467;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131427468;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427642;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131427643;
        public static final int TextAppearance_Compat_Notification_Media = 2131427469;
        public static final int TextAppearance_Compat_Notification_Time = 2131427470;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131427471;
        public static final int TextAppearance_Compat_Notification_Title = 2131427472;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131427473;
        public static final int Theme_IAPTheme = 2131427675;
        public static final int Widget_Compat_NotificationActionContainer = 2131427474;
        public static final int Widget_Compat_NotificationActionText = 2131427475;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130772086, 2130772087, 2130772088};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = new int[]{2130772292, 2130772293, 2130772294, 2130772295, 2130772296, 2130772297};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772298, 2130772299, 2130772300};
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] LoadingImageView = new int[]{2130772305, 2130772306, 2130772307};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772345, 2130772346, 2130772347, 2130772348, 2130772349, 2130772350, 2130772351, 2130772352, 2130772353};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] SignInButton = new int[]{2130772369, 2130772370, 2130772371};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
