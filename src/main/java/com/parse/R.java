package com.parse;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968630;
        public static int font = 2130969126;
        public static int fontProviderAuthority = 2130969128;
        public static int fontProviderCerts = 2130969129;
        public static int fontProviderFetchStrategy = 2130969131;
        public static int fontProviderFetchTimeout = 2130969132;
        public static int fontProviderPackage = 2130969133;
        public static int fontProviderQuery = 2130969134;
        public static int fontProviderSystemFontFamily = 2130969135;
        public static int fontStyle = 2130969136;
        public static int fontVariationSettings = 2130969137;
        public static int fontWeight = 2130969138;
        public static int lStar = 2130969251;
        public static int nestedScrollViewStyle = 2130969509;
        public static int queryPatterns = 2130969586;
        public static int shortcutMatchRequired = 2130969639;
        public static int ttcIndex = 2130969914;

        private attr() {
        }
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 2131099678;
        public static int androidx_core_secondary_text_default_material_light = 2131099679;
        public static int notification_action_color_filter = 2131100432;
        public static int notification_icon_bg_color = 2131100433;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165932;
        public static int compat_button_inset_vertical_material = 2131165933;
        public static int compat_button_padding_horizontal_material = 2131165934;
        public static int compat_button_padding_vertical_material = 2131165935;
        public static int compat_control_corner_material = 2131165936;
        public static int compat_notification_large_icon_max_height = 2131165937;
        public static int compat_notification_large_icon_max_width = 2131165938;
        public static int notification_action_icon_size = 2131166635;
        public static int notification_action_text_size = 2131166636;
        public static int notification_big_circle_margin = 2131166637;
        public static int notification_content_margin_start = 2131166638;
        public static int notification_large_icon_height = 2131166639;
        public static int notification_large_icon_width = 2131166640;
        public static int notification_main_column_padding_top = 2131166641;
        public static int notification_media_narrow_margin = 2131166642;
        public static int notification_right_icon_size = 2131166643;
        public static int notification_right_side_padding_top = 2131166644;
        public static int notification_small_icon_background_padding = 2131166645;
        public static int notification_small_icon_size_as_large = 2131166646;
        public static int notification_subtext_size = 2131166647;
        public static int notification_top_pad = 2131166648;
        public static int notification_top_pad_large_text = 2131166649;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231079;
        public static int notification_bg = 2131231080;
        public static int notification_bg_low = 2131231081;
        public static int notification_bg_low_normal = 2131231082;
        public static int notification_bg_low_pressed = 2131231083;
        public static int notification_bg_normal = 2131231084;
        public static int notification_bg_normal_pressed = 2131231085;
        public static int notification_icon_background = 2131231086;
        public static int notification_template_icon_bg = 2131231089;
        public static int notification_template_icon_low_bg = 2131231090;
        public static int notification_tile_bg = 2131231091;
        public static int notify_panel_notification_icon_bg = 2131231092;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131296274;
        public static int accessibility_custom_action_0 = 2131296275;
        public static int accessibility_custom_action_1 = 2131296276;
        public static int accessibility_custom_action_10 = 2131296277;
        public static int accessibility_custom_action_11 = 2131296278;
        public static int accessibility_custom_action_12 = 2131296279;
        public static int accessibility_custom_action_13 = 2131296280;
        public static int accessibility_custom_action_14 = 2131296281;
        public static int accessibility_custom_action_15 = 2131296282;
        public static int accessibility_custom_action_16 = 2131296283;
        public static int accessibility_custom_action_17 = 2131296284;
        public static int accessibility_custom_action_18 = 2131296285;
        public static int accessibility_custom_action_19 = 2131296286;
        public static int accessibility_custom_action_2 = 2131296287;
        public static int accessibility_custom_action_20 = 2131296288;
        public static int accessibility_custom_action_21 = 2131296289;
        public static int accessibility_custom_action_22 = 2131296290;
        public static int accessibility_custom_action_23 = 2131296291;
        public static int accessibility_custom_action_24 = 2131296292;
        public static int accessibility_custom_action_25 = 2131296293;
        public static int accessibility_custom_action_26 = 2131296294;
        public static int accessibility_custom_action_27 = 2131296295;
        public static int accessibility_custom_action_28 = 2131296296;
        public static int accessibility_custom_action_29 = 2131296297;
        public static int accessibility_custom_action_3 = 2131296298;
        public static int accessibility_custom_action_30 = 2131296299;
        public static int accessibility_custom_action_31 = 2131296300;
        public static int accessibility_custom_action_4 = 2131296301;
        public static int accessibility_custom_action_5 = 2131296302;
        public static int accessibility_custom_action_6 = 2131296303;
        public static int accessibility_custom_action_7 = 2131296304;
        public static int accessibility_custom_action_8 = 2131296305;
        public static int accessibility_custom_action_9 = 2131296306;
        public static int action_container = 2131296317;
        public static int action_divider = 2131296319;
        public static int action_image = 2131296320;
        public static int action_text = 2131296328;
        public static int actions = 2131296330;
        public static int async = 2131296362;
        public static int blocking = 2131296376;
        public static int chronometer = 2131296417;
        public static int dialog_button = 2131296483;
        public static int forever = 2131296542;
        public static int icon = 2131296583;
        public static int icon_group = 2131296585;
        public static int info = 2131296600;
        public static int italic = 2131296607;
        public static int line1 = 2131296622;
        public static int line3 = 2131296623;
        public static int normal = 2131296756;
        public static int notification_background = 2131296758;
        public static int notification_main_column = 2131296759;
        public static int notification_main_column_container = 2131296760;
        public static int right_icon = 2131296858;
        public static int right_side = 2131296859;
        public static int tag_accessibility_actions = 2131296954;
        public static int tag_accessibility_clickable_spans = 2131296955;
        public static int tag_accessibility_heading = 2131296956;
        public static int tag_accessibility_pane_title = 2131296957;
        public static int tag_on_apply_window_listener = 2131296959;
        public static int tag_on_receive_content_listener = 2131296960;
        public static int tag_on_receive_content_mime_types = 2131296961;
        public static int tag_screen_reader_focusable = 2131296962;
        public static int tag_state_description = 2131296963;
        public static int tag_transition_group = 2131296965;
        public static int tag_unhandled_key_event_manager = 2131296966;
        public static int tag_unhandled_key_listeners = 2131296967;
        public static int tag_window_insets_animation_callback = 2131296968;
        public static int text = 2131296971;
        public static int text2 = 2131296972;
        public static int time = 2131296989;
        public static int title = 2131296991;
        public static int view_tree_lifecycle_owner = 2131297119;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361864;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131492909;
        public static int notification_action = 2131492994;
        public static int notification_action_tombstone = 2131492995;
        public static int notification_template_custom_big = 2131492996;
        public static int notification_template_icon_group = 2131492997;
        public static int notification_template_part_chronometer = 2131492998;
        public static int notification_template_part_time = 2131492999;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131821030;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131886575;
        public static int TextAppearance_Compat_Notification_Info = 2131886576;
        public static int TextAppearance_Compat_Notification_Line2 = 2131886577;
        public static int TextAppearance_Compat_Notification_Time = 2131886578;
        public static int TextAppearance_Compat_Notification_Title = 2131886579;
        public static int Widget_Compat_NotificationActionContainer = 2131886952;
        public static int Widget_Compat_NotificationActionText = 2131886953;

        private style() {
        }
    }

    public static final class styleable {
        public static int Capability_queryPatterns;
        public static int Capability_shortcutMatchRequired = 1;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] Capability = new int[]{R.attr.queryPatterns, R.attr.shortcutMatchRequired};
        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, R.attr.alpha, R.attr.lStar};
        public static int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, 2130969130, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderSystemFontFamily};
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = new int[]{16843173, 16844052};

        private styleable() {
        }
    }
}
