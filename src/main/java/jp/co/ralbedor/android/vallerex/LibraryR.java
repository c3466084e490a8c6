/*
 * Declares integer resource identifiers grouped by resource type into nested holder classes
 * (attributes, colors, dimensions, drawables, view ids, integers, layouts, strings, styles), plus
 * styleable arrays of attribute ids with index constants into them. Nothing is computed: every
 * member is a static final field, and every class, outer and nested, has only a private
 * constructor. The styleable group ties back to attr, since several array entries repeat attr
 * values, so the two must change together. Because the int fields are compile-time constants, Java
 * copies their values into every class that reads them, so editing a value here reaches callers
 * only after they are recompiled.
 */
package jp.co.ralbedor.android.vallerex;

public final class LibraryR {
    private LibraryR() {
    }

    /**
     * Attribute ids, named alphabetically with strictly ascending values that have gaps (alpha
     * 2130968617, then font 2130968716), so no id can be derived from another by an offset. Every
     * entry except nestedScrollViewStyle reappears by value inside a styleable array.
     */
    public static final class attr {
        public static final int alpha = 2130968617;
        public static final int font = 2130968716;
        public static final int fontProviderAuthority = 2130968718;
        public static final int fontProviderCerts = 2130968719;
        public static final int fontProviderFallbackQuery = 2130968720;
        public static final int fontProviderFetchStrategy = 2130968721;
        public static final int fontProviderFetchTimeout = 2130968722;
        public static final int fontProviderPackage = 2130968723;
        public static final int fontProviderQuery = 2130968724;
        public static final int fontProviderSystemFontFamily = 2130968725;
        public static final int fontStyle = 2130968726;
        public static final int fontVariationSettings = 2130968727;
        public static final int fontWeight = 2130968728;
        public static final int lStar = 2130968746;
        public static final int nestedScrollViewStyle = 2130968775;
        public static final int queryPatterns = 2130968794;
        public static final int shortcutMatchRequired = 2130968808;
        public static final int ttcIndex = 2130968873;

        private attr() {
        }
    }

    /**
     * Color ids; as in every group here, values ascend with the names and fall in a range no other
     * group shares, so a raw value from this class identifies its group.
     */
    public static final class color {
        public static final int androidx_core_ripple_material_light = 2131099694;
        public static final int androidx_core_secondary_text_default_material_light = 2131099695;
        public static final int call_notification_answer_color = 2131099713;
        public static final int call_notification_decline_color = 2131099714;
        public static final int notification_action_color_filter = 2131099765;
        public static final int notification_icon_bg_color = 2131099766;

        private color() {
        }
    }

    /**
     * The seven compat_ values run consecutively from 2131165265 to 2131165271, then the
     * notification_ values restart at 2131165287, so the group is not one unbroken sequence.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165265;
        public static final int compat_button_inset_vertical_material = 2131165266;
        public static final int compat_button_padding_horizontal_material = 2131165267;
        public static final int compat_button_padding_vertical_material = 2131165268;
        public static final int compat_control_corner_material = 2131165269;
        public static final int compat_notification_large_icon_max_height = 2131165270;
        public static final int compat_notification_large_icon_max_width = 2131165271;
        public static final int notification_action_icon_size = 2131165287;
        public static final int notification_action_text_size = 2131165288;
        public static final int notification_big_circle_margin = 2131165289;
        public static final int notification_content_margin_start = 2131165290;
        public static final int notification_large_icon_height = 2131165291;
        public static final int notification_large_icon_width = 2131165292;
        public static final int notification_main_column_padding_top = 2131165293;
        public static final int notification_media_narrow_margin = 2131165294;
        public static final int notification_right_icon_size = 2131165295;
        public static final int notification_right_side_padding_top = 2131165296;
        public static final int notification_small_icon_background_padding = 2131165297;
        public static final int notification_small_icon_size_as_large = 2131165298;
        public static final int notification_subtext_size = 2131165299;
        public static final int notification_top_pad = 2131165300;
        public static final int notification_top_pad_large_text = 2131165301;

        private dimen() {
        }
    }

    /**
     * The six ic_call_ entries occupy 2131230874 through 2131230879, and the notification and
     * notify entries run without a gap from 2131230926 through 2131230938.
     */
    public static final class drawable {
        public static final int ic_call_answer = 2131230874;
        public static final int ic_call_answer_low = 2131230875;
        public static final int ic_call_answer_video = 2131230876;
        public static final int ic_call_answer_video_low = 2131230877;
        public static final int ic_call_decline = 2131230878;
        public static final int ic_call_decline_low = 2131230879;
        public static final int notification_action_background = 2131230926;
        public static final int notification_bg = 2131230927;
        public static final int notification_bg_low = 2131230928;
        public static final int notification_bg_low_normal = 2131230929;
        public static final int notification_bg_low_pressed = 2131230930;
        public static final int notification_bg_normal = 2131230931;
        public static final int notification_bg_normal_pressed = 2131230932;
        public static final int notification_icon_background = 2131230933;
        public static final int notification_oversize_large_icon_bg = 2131230934;
        public static final int notification_template_icon_bg = 2131230935;
        public static final int notification_template_icon_low_bg = 2131230936;
        public static final int notification_tile_bg = 2131230937;
        public static final int notify_panel_notification_icon_bg = 2131230938;

        private drawable() {
        }
    }

    /**
     * Names are in string order, so accessibility_custom_action_0 to _31 run from 2131296266 to
     * 2131296297 without gaps but in the order 0, 1, 10 to 19, 2, 20 to 29, 3, 30, 31, 4 to 9;
     * action n is therefore not the _0 value plus n. For example _2 is 2131296278, while
     * 2131296268 is _10.
     */
    public static final class id {
        public static final int accessibility_action_clickable_span = 2131296265;
        public static final int accessibility_custom_action_0 = 2131296266;
        public static final int accessibility_custom_action_1 = 2131296267;
        public static final int accessibility_custom_action_10 = 2131296268;
        public static final int accessibility_custom_action_11 = 2131296269;
        public static final int accessibility_custom_action_12 = 2131296270;
        public static final int accessibility_custom_action_13 = 2131296271;
        public static final int accessibility_custom_action_14 = 2131296272;
        public static final int accessibility_custom_action_15 = 2131296273;
        public static final int accessibility_custom_action_16 = 2131296274;
        public static final int accessibility_custom_action_17 = 2131296275;
        public static final int accessibility_custom_action_18 = 2131296276;
        public static final int accessibility_custom_action_19 = 2131296277;
        public static final int accessibility_custom_action_2 = 2131296278;
        public static final int accessibility_custom_action_20 = 2131296279;
        public static final int accessibility_custom_action_21 = 2131296280;
        public static final int accessibility_custom_action_22 = 2131296281;
        public static final int accessibility_custom_action_23 = 2131296282;
        public static final int accessibility_custom_action_24 = 2131296283;
        public static final int accessibility_custom_action_25 = 2131296284;
        public static final int accessibility_custom_action_26 = 2131296285;
        public static final int accessibility_custom_action_27 = 2131296286;
        public static final int accessibility_custom_action_28 = 2131296287;
        public static final int accessibility_custom_action_29 = 2131296288;
        public static final int accessibility_custom_action_3 = 2131296289;
        public static final int accessibility_custom_action_30 = 2131296290;
        public static final int accessibility_custom_action_31 = 2131296291;
        public static final int accessibility_custom_action_4 = 2131296292;
        public static final int accessibility_custom_action_5 = 2131296293;
        public static final int accessibility_custom_action_6 = 2131296294;
        public static final int accessibility_custom_action_7 = 2131296295;
        public static final int accessibility_custom_action_8 = 2131296296;
        public static final int accessibility_custom_action_9 = 2131296297;
        /**
         * action_container is 2131296306 and action_divider 2131296308, with 2131296307 unassigned
         * here, so neighbouring names need not have neighbouring values.
         */
        public static final int action_container = 2131296306;
        public static final int action_divider = 2131296308;
        public static final int action_image = 2131296309;
        public static final int action_text = 2131296315;
        public static final int actions = 2131296316;
        public static final int async = 2131296327;
        public static final int blocking = 2131296334;
        public static final int chronometer = 2131296346;
        public static final int dialog_button = 2131296371;
        public static final int edit_text_id = 2131296381;
        public static final int forever = 2131296391;
        public static final int hide_ime_id = 2131296398;
        public static final int icon = 2131296401;
        public static final int icon_group = 2131296402;
        public static final int info = 2131296408;
        public static final int italic = 2131296411;
        public static final int line1 = 2131296420;
        public static final int line3 = 2131296421;
        public static final int normal = 2131296458;
        public static final int notification_background = 2131296459;
        public static final int notification_main_column = 2131296460;
        public static final int notification_main_column_container = 2131296461;
        public static final int right_icon = 2131296486;
        public static final int right_side = 2131296487;
        public static final int tag_accessibility_actions = 2131296539;
        public static final int tag_accessibility_clickable_spans = 2131296540;
        public static final int tag_accessibility_heading = 2131296541;
        public static final int tag_accessibility_pane_title = 2131296542;
        public static final int tag_on_apply_window_listener = 2131296543;
        public static final int tag_on_receive_content_listener = 2131296544;
        public static final int tag_on_receive_content_mime_types = 2131296545;
        public static final int tag_screen_reader_focusable = 2131296546;
        public static final int tag_state_description = 2131296547;
        public static final int tag_transition_group = 2131296548;
        public static final int tag_unhandled_key_event_manager = 2131296549;
        public static final int tag_unhandled_key_listeners = 2131296550;
        public static final int tag_window_insets_animation_callback = 2131296551;
        public static final int text = 2131296552;
        public static final int text2 = 2131296553;
        public static final int time = 2131296561;
        public static final int title = 2131296562;
        public static final int view_tree_lifecycle_owner = 2131296580;

        private id() {
        }
    }

    /**
     * Single entry; its value 2131361797 lies outside the ranges used by every other group here.
     */
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361797;

        private integer() {
        }
    }

    /**
     * ime_base_split_test_activity and ime_secondary_split_test_activity are adjacent, and the
     * notification_ layouts form an unbroken run from 2131492932 to 2131492937.
     */
    public static final class layout {
        public static final int custom_dialog = 2131492907;
        public static final int ime_base_split_test_activity = 2131492924;
        public static final int ime_secondary_split_test_activity = 2131492925;
        public static final int notification_action = 2131492932;
        public static final int notification_action_tombstone = 2131492933;
        public static final int notification_template_custom_big = 2131492934;
        public static final int notification_template_icon_group = 2131492935;
        public static final int notification_template_part_chronometer = 2131492936;
        public static final int notification_template_part_time = 2131492937;

        private layout() {
        }
    }

    /**
     * The seven call_notification_ values are consecutive from 2131755290 to 2131755296, while
     * status_bar_notification_info_overflow jumps to 2131755576.
     */
    public static final class string {
        public static final int call_notification_answer_action = 2131755290;
        public static final int call_notification_answer_video_action = 2131755291;
        public static final int call_notification_decline_action = 2131755292;
        public static final int call_notification_hang_up_action = 2131755293;
        public static final int call_notification_incoming_text = 2131755294;
        public static final int call_notification_ongoing_text = 2131755295;
        public static final int call_notification_screening_text = 2131755296;
        public static final int status_bar_notification_info_overflow = 2131755576;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820825;
        public static final int TextAppearance_Compat_Notification_Info = 2131820826;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820827;
        public static final int TextAppearance_Compat_Notification_Time = 2131820828;
        public static final int TextAppearance_Compat_Notification_Title = 2131820829;
        public static final int Widget_Compat_NotificationActionContainer = 2131820942;
        public static final int Widget_Compat_NotificationActionText = 2131820943;

        private style() {
        }
    }

    /**
     * Each int[] lists attribute ids in ascending numeric order, and each Name_attr constant is
     * that attribute's position in the Name array. Index constants are declared by name, not by
     * position, e.g. GradientColor_android_centerColor is 7 though declared first. Adding or
     * removing an array entry shifts later positions, so every index constant for that array must
     * be renumbered with it.
     */
    public static final class styleable {
        /**
         * Index 0 equals attr.queryPatterns (2130968794) and index 1 equals
         * attr.shortcutMatchRequired (2130968808).
         */
        public static final int[] Capability = {2130968794, 2130968808};
        public static final int Capability_queryPatterns = 0;
        public static final int Capability_shortcutMatchRequired = 1;
        /**
         * Index 3 equals attr.alpha and index 4 equals attr.lStar, while indices 0 to 2 hold
         * values that are not attr constants here, so alpha and lStar each have two index
         * constants, with and without the android_ prefix, at different positions.
         */
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968617, 2130968746};
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        /**
         * Holds the eight fontProvider attr values in the same order as their attr constants, so
         * the index runs from 0 for Authority to 7 for SystemFontFamily.
         */
        public static final int[] FontFamily = {2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725};
        /**
         * Declared ahead of their array because the constants are sorted by name; the android_
         * forms cover positions 0 to 4, whose values are not attr constants here.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * Positions 5 to 9 equal attr.font, fontStyle, fontVariationSettings, fontWeight and
         * ttcIndex, so FontFamilyFont_fontWeight (8) selects 2130968728.
         */
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968716, 2130968726, 2130968727, 2130968728, 2130968873};
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        /**
         * Twelve entries, and twelve GradientColor_ index constants covering positions 0 to 11
         * once each; no value matches an attr constant here, and every index name carries the
         * android_ prefix.
         */
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Position 0 holds 16843173, the same value as ColorStateListItem position 0, and both
         * arrays name that position android_color.
         */
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
