/*
 * Holds 749 public int constants, one per name, in a final class with no methods or state. The
 * values fill the contiguous range 2131099648 to 2131100396 with no repeats. Their numeric order
 * follows the character-by-character (ASCII) order of the field names, not the order in which the
 * fields are declared. Each field is a constant variable, so Java copies its value into any class
 * compiled against it. Editing a number here therefore reaches callers only after they are
 * recompiled, and reading a field never triggers loading or initialising this class.
 */
package org.calrera;

/**
 * Being final, the class cannot be subclassed. With no declared constructor it still gets the
 * implicit public one, but an instance would carry nothing, since every member is static. The
 * values are distinct, so a map keyed by them has no collisions. Every field is a constant
 * expression, so each can serve as a case label in a switch on an int.
 */
public final class R$color {

    /**
     * The about_libraries_ block is declared first, yet its twenty values, 2131099672 to
     * 2131099691, sit just above the twenty-four abc_ values further down. That is because the
     * letters 'abc' sort before 'abo'. The lowest value in the class is therefore
     * abc_background_cache_hint_selector_material_dark, not this field.
     */
    public static final int about_libraries_accent = 2131099672;

    /**
     * In this block the variant without a suffix and its _dark partner are adjacent, here
     * 2131099673 and 2131099674. The same holds for every about_libraries_ name that has a _dark
     * partner: primary is 2131099680 and primary_dark 2131099681.
     */
    public static final int about_libraries_card = 2131099673;

    public static final int about_libraries_card_dark = 2131099674;

    /**
     * Capital D and L sort below the underscore, so the four dividerDark and dividerLight names
     * take 2131099675 to 2131099678. Only after them does divider_description get 2131099679.
     */
    public static final int about_libraries_dividerDark_openSource = 2131099675;

    public static final int about_libraries_dividerDark_openSource_dark = 2131099676;

    public static final int about_libraries_dividerLight_openSource = 2131099677;

    public static final int about_libraries_dividerLight_openSource_dark = 2131099678;

    public static final int about_libraries_divider_description = 2131099679;

    public static final int about_libraries_primary = 2131099680;

    public static final int about_libraries_primary_dark = 2131099681;

    public static final int about_libraries_special_button_openSource = 2131099682;

    public static final int about_libraries_special_button_openSource_dark = 2131099683;

    public static final int about_libraries_text_description = 2131099684;

    public static final int about_libraries_text_openSource = 2131099685;

    public static final int about_libraries_text_openSource_dark = 2131099686;

    public static final int about_libraries_title_description = 2131099687;

    public static final int about_libraries_title_openSource = 2131099688;

    public static final int about_libraries_title_openSource_dark = 2131099689;

    public static final int about_libraries_window_background = 2131099690;

    public static final int about_libraries_window_background_dark = 2131099691;

    /**
     * The abc_ run starts the whole range at 2131099648 and climbs by one per line. It ends at
     * abc_tint_switch_track with 2131099671, twenty-three steps later.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099648;

    public static final int abc_background_cache_hint_selector_material_light = 2131099649;

    public static final int abc_btn_colored_borderless_text_material = 2131099650;

    public static final int abc_btn_colored_text_material = 2131099651;

    public static final int abc_color_highlight_material = 2131099652;

    public static final int abc_hint_foreground_material_dark = 2131099653;

    public static final int abc_hint_foreground_material_light = 2131099654;

    public static final int abc_input_method_navigation_guard = 2131099655;

    public static final int abc_primary_text_disable_only_material_dark = 2131099656;

    public static final int abc_primary_text_disable_only_material_light = 2131099657;

    public static final int abc_primary_text_material_dark = 2131099658;

    public static final int abc_primary_text_material_light = 2131099659;

    /**
     * A bare name with no further suffix sorts before its suffixed variants, because a shorter
     * prefix comes first. So abc_search_url_text holds 2131099660, and the _normal, _pressed and
     * _selected variants follow at 2131099661 to 2131099663.
     */
    public static final int abc_search_url_text = 2131099660;

    public static final int abc_search_url_text_normal = 2131099661;

    public static final int abc_search_url_text_pressed = 2131099662;

    public static final int abc_search_url_text_selected = 2131099663;

    public static final int abc_secondary_text_material_dark = 2131099664;

    public static final int abc_secondary_text_material_light = 2131099665;

    public static final int abc_tint_btn_checkable = 2131099666;

    public static final int abc_tint_default = 2131099667;

    public static final int abc_tint_edittext = 2131099668;

    public static final int abc_tint_seek_thumb = 2131099669;

    public static final int abc_tint_spinner = 2131099670;

    public static final int abc_tint_switch_track = 2131099671;

    /**
     * From here to the end, declaration order and numeric order agree, and each field is one above
     * the previous. A field k entries below this one holds 2131099692 + k. For example,
     * main_key_color is 175 entries on and holds 2131099867.
     */
    public static final int accent_color_dark = 2131099692;

    /**
     * Where a name ends in _dark and its twin in _light, the _dark one usually comes first and is
     * one lower, as with 2131099692 and 2131099693 here. This is a result of sort order, not a
     * rule of its own; the toolbar_background pair further down breaks it.
     */
    public static final int accent_color_light = 2131099693;

    public static final int accent_material_dark = 2131099694;

    public static final int accent_material_light = 2131099695;

    public static final int app_background_dark = 2131099696;

    public static final int app_background_light = 2131099697;

    public static final int app_secondary_color_dark = 2131099698;

    public static final int app_secondary_color_light = 2131099699;

    public static final int background_floating_material_dark = 2131099700;

    public static final int background_floating_material_light = 2131099701;

    public static final int background_material_dark = 2131099702;

    public static final int background_material_light = 2131099703;

    public static final int blue_text = 2131099704;

    public static final int bright_foreground_disabled_material_dark = 2131099705;

    public static final int bright_foreground_disabled_material_light = 2131099706;

    public static final int bright_foreground_inverse_material_dark = 2131099707;

    public static final int bright_foreground_inverse_material_light = 2131099708;

    public static final int bright_foreground_material_dark = 2131099709;

    public static final int bright_foreground_material_light = 2131099710;

    public static final int browser_actions_bg_grey = 2131099711;

    public static final int browser_actions_divider_color = 2131099712;

    public static final int browser_actions_text_color = 2131099713;

    public static final int browser_actions_title_color = 2131099714;

    public static final int bus_number_day_bg_start = 2131099715;

    public static final int bus_number_night_bg_start = 2131099716;

    public static final int bus_red_dark = 2131099717;

    public static final int bus_red_light = 2131099718;

    public static final int bus_route_header_background_dark = 2131099719;

    public static final int bus_route_header_background_light = 2131099720;

    public static final int bus_route_highlight_dark = 2131099721;

    public static final int bus_route_highlight_light = 2131099722;

    public static final int button_material_dark = 2131099723;

    public static final int button_material_light = 2131099724;

    public static final int cards_background_dark = 2131099725;

    public static final int cards_background_light = 2131099726;

    public static final int cardview_dark_background = 2131099727;

    public static final int cardview_light_background = 2131099728;

    public static final int cardview_shadow_end_color = 2131099729;

    public static final int cardview_shadow_start_color = 2131099730;

    public static final int changelog_version_color_dark = 2131099731;

    public static final int changelog_version_color_light = 2131099732;

    /**
     * colorAccent, colorPrimary and colorPrimaryDark sit among lowercase names because 'col' sorts
     * after 'cha' and before 'com'. The capitals inside the names only order the three among
     * themselves, giving 2131099733 to 2131099735.
     */
    public static final int colorAccent = 2131099733;

    public static final int colorPrimary = 2131099734;

    public static final int colorPrimaryDark = 2131099735;

    public static final int common_background_dark = 2131099736;

    public static final int common_background_light = 2131099737;

    /**
     * The bare common_google_signin_btn_text_dark takes 2131099738, ahead of its four suffixed
     * variants at 2131099739 to 2131099742. The _light group repeats the same shape five values
     * higher, with the bare name at 2131099743.
     */
    public static final int common_google_signin_btn_text_dark = 2131099738;

    public static final int common_google_signin_btn_text_dark_default = 2131099739;

    public static final int common_google_signin_btn_text_dark_disabled = 2131099740;

    public static final int common_google_signin_btn_text_dark_focused = 2131099741;

    public static final int common_google_signin_btn_text_dark_pressed = 2131099742;

    public static final int common_google_signin_btn_text_light = 2131099743;

    public static final int common_google_signin_btn_text_light_default = 2131099744;

    public static final int common_google_signin_btn_text_light_disabled = 2131099745;

    public static final int common_google_signin_btn_text_light_focused = 2131099746;

    public static final int common_google_signin_btn_text_light_pressed = 2131099747;

    public static final int common_google_signin_btn_tint = 2131099748;

    public static final int dark_gray = 2131099749;

    public static final int datetime_dialog_unselected = 2131099750;

    public static final int default_circle_indicator_fill_color = 2131099751;

    public static final int default_circle_indicator_page_color = 2131099752;

    public static final int default_circle_indicator_stroke_color = 2131099753;

    public static final int default_line_indicator_selected_color = 2131099754;

    public static final int default_line_indicator_unselected_color = 2131099755;

    public static final int default_title_indicator_footer_color = 2131099756;

    public static final int default_title_indicator_selected_color = 2131099757;

    public static final int default_title_indicator_text_color = 2131099758;

    public static final int default_underline_indicator_selected_color = 2131099759;

    public static final int design_bottom_navigation_shadow_color = 2131099760;

    public static final int design_box_stroke_color = 2131099761;

    /**
     * The design_dark_default_ entries come before the design_default_ ones because 'da' sorts
     * below 'de'. Both sets have the same thirteen suffixes in the same order. A
     * design_dark_default_ field is therefore exactly 13 below its design_default_ twin: error is
     * 2131099763 against 2131099776.
     */
    public static final int design_dark_default_color_background = 2131099762;

    public static final int design_dark_default_color_error = 2131099763;

    public static final int design_dark_default_color_on_background = 2131099764;

    public static final int design_dark_default_color_on_error = 2131099765;

    public static final int design_dark_default_color_on_primary = 2131099766;

    public static final int design_dark_default_color_on_secondary = 2131099767;

    public static final int design_dark_default_color_on_surface = 2131099768;

    public static final int design_dark_default_color_primary = 2131099769;

    public static final int design_dark_default_color_primary_dark = 2131099770;

    public static final int design_dark_default_color_primary_variant = 2131099771;

    public static final int design_dark_default_color_secondary = 2131099772;

    public static final int design_dark_default_color_secondary_variant = 2131099773;

    public static final int design_dark_default_color_surface = 2131099774;

    /**
     * The design_default_ set runs from 2131099775 to 2131099787. Adding a suffix to only one of
     * the two sets would shift every later value and break the fixed offset of 13 between twins.
     */
    public static final int design_default_color_background = 2131099775;

    public static final int design_default_color_error = 2131099776;

    public static final int design_default_color_on_background = 2131099777;

    public static final int design_default_color_on_error = 2131099778;

    public static final int design_default_color_on_primary = 2131099779;

    public static final int design_default_color_on_secondary = 2131099780;

    public static final int design_default_color_on_surface = 2131099781;

    public static final int design_default_color_primary = 2131099782;

    public static final int design_default_color_primary_dark = 2131099783;

    public static final int design_default_color_primary_variant = 2131099784;

    public static final int design_default_color_secondary = 2131099785;

    public static final int design_default_color_secondary_variant = 2131099786;

    public static final int design_default_color_surface = 2131099787;

    public static final int design_error = 2131099788;

    public static final int design_fab_shadow_end_color = 2131099789;

    public static final int design_fab_shadow_mid_color = 2131099790;

    public static final int design_fab_shadow_start_color = 2131099791;

    public static final int design_fab_stroke_end_inner_color = 2131099792;

    public static final int design_fab_stroke_end_outer_color = 2131099793;

    public static final int design_fab_stroke_top_inner_color = 2131099794;

    public static final int design_fab_stroke_top_outer_color = 2131099795;

    public static final int design_icon_tint = 2131099796;

    public static final int design_snackbar_background_color = 2131099797;

    public static final int dialog_divider_light_dark = 2131099798;

    public static final int dialog_divider_light_light = 2131099799;

    public static final int dim_foreground_disabled_material_dark = 2131099800;

    public static final int dim_foreground_disabled_material_light = 2131099801;

    public static final int dim_foreground_material_dark = 2131099802;

    public static final int dim_foreground_material_light = 2131099803;

    public static final int distance_dark = 2131099804;

    public static final int distance_light = 2131099805;

    public static final int drawer_selected_fore_dark = 2131099806;

    public static final int drawer_selected_fore_light = 2131099807;

    public static final int error_color_material_dark = 2131099808;

    public static final int error_color_material_light = 2131099809;

    public static final int favourite_button_background_dark = 2131099810;

    public static final int favourite_button_background_light = 2131099811;

    public static final int favourite_button_green_dark = 2131099812;

    public static final int favourite_button_green_light = 2131099813;

    public static final int favourite_button_ripple_dark = 2131099814;

    public static final int favourite_button_ripple_light = 2131099815;

    public static final int favourite_icon_flag_background = 2131099816;

    public static final int favourite_id_dark = 2131099817;

    public static final int favourite_id_light = 2131099818;

    public static final int favourite_marker_dark = 2131099819;

    public static final int favourite_marker_light = 2131099820;

    public static final int favourite_remark_background_dark = 2131099821;

    public static final int favourite_remark_background_light = 2131099822;

    public static final int favourite_towards_dark = 2131099823;

    public static final int favourite_towards_light = 2131099824;

    public static final int foreground_material_dark = 2131099825;

    public static final int foreground_material_light = 2131099826;

    public static final int geo_position_dark = 2131099827;

    public static final int geo_position_light = 2131099828;

    public static final int gray_divider = 2131099829;

    public static final int header_background_dark = 2131099830;

    public static final int header_background_light = 2131099831;

    public static final int highlighted_text_material_dark = 2131099832;

    public static final int highlighted_text_material_light = 2131099833;

    public static final int icon_orange = 2131099834;

    public static final int info_text_background_dark = 2131099835;

    public static final int info_text_background_light = 2131099836;

    public static final int info_text_border_dark = 2131099837;

    public static final int info_text_border_light = 2131099838;

    public static final int info_text_foreground_dark = 2131099839;

    public static final int info_text_foreground_light = 2131099840;

    public static final int journey_address_dark = 2131099841;

    public static final int journey_address_light = 2131099842;

    public static final int journey_button_color_normal_dark = 2131099843;

    public static final int journey_button_color_normal_light = 2131099844;

    public static final int journey_cards_background_dark = 2131099845;

    public static final int journey_cards_background_light = 2131099846;

    public static final int journey_cards_foreground_dark = 2131099847;

    public static final int journey_cards_foreground_light = 2131099848;

    public static final int journey_details_underground_background_dark = 2131099849;

    public static final int journey_details_underground_background_light = 2131099850;

    public static final int journey_details_walk_dark = 2131099851;

    public static final int journey_details_walk_light = 2131099852;

    public static final int journey_options_back_arrow_dark = 2131099853;

    public static final int journey_options_back_arrow_light = 2131099854;

    public static final int journey_prefix = 2131099855;

    public static final int journey_search_box_background_dark = 2131099856;

    public static final int journey_search_box_background_light = 2131099857;

    public static final int journey_swap_dark = 2131099858;

    public static final int journey_swap_light = 2131099859;

    public static final int light_text_black = 2131099860;

    public static final int list_address_dark = 2131099861;

    public static final int list_address_light = 2131099862;

    public static final int list_divider_dark = 2131099863;

    public static final int list_divider_light = 2131099864;

    /**
     * The names list_divider_light_dark and list_divider_light_light carry both suffixes. They
     * follow list_divider_light at 2131099864 and take 2131099865 and 2131099866. A search on the
     * text _light therefore matches three of these four list_divider_ fields.
     */
    public static final int list_divider_light_dark = 2131099865;

    public static final int list_divider_light_light = 2131099866;

    public static final int main_key_color = 2131099867;

    public static final int maps_floating_button_background_dark = 2131099868;

    public static final int maps_floating_button_background_light = 2131099869;

    public static final int maps_floating_button_blue = 2131099870;

    public static final int material_blue_grey_800 = 2131099871;

    public static final int material_blue_grey_900 = 2131099872;

    public static final int material_blue_grey_950 = 2131099873;

    public static final int material_deep_teal_200 = 2131099874;

    public static final int material_deep_teal_500 = 2131099875;

    public static final int material_grey_100 = 2131099876;

    public static final int material_grey_300 = 2131099877;

    /**
     * Digits compare as characters, not numbers. So material_grey_50 sits between _300 and _600 at
     * 2131099878, and material_grey_850 falls between _800 and _900. Code that expects shade
     * values to rise with the number would misorder these.
     */
    public static final int material_grey_50 = 2131099878;

    public static final int material_grey_600 = 2131099879;

    public static final int material_grey_800 = 2131099880;

    public static final int material_grey_850 = 2131099881;

    public static final int material_grey_900 = 2131099882;

    public static final int more_button_dark = 2131099883;

    public static final int more_button_light = 2131099884;

    public static final int mtrl_bottom_nav_colored_item_tint = 2131099885;

    public static final int mtrl_bottom_nav_colored_ripple_color = 2131099886;

    public static final int mtrl_bottom_nav_item_tint = 2131099887;

    public static final int mtrl_bottom_nav_ripple_color = 2131099888;

    public static final int mtrl_btn_bg_color_selector = 2131099889;

    public static final int mtrl_btn_ripple_color = 2131099890;

    public static final int mtrl_btn_stroke_color_selector = 2131099891;

    public static final int mtrl_btn_text_btn_bg_color_selector = 2131099892;

    public static final int mtrl_btn_text_btn_ripple_color = 2131099893;

    public static final int mtrl_btn_text_color_disabled = 2131099894;

    public static final int mtrl_btn_text_color_selector = 2131099895;

    public static final int mtrl_btn_transparent_bg_color = 2131099896;

    public static final int mtrl_calendar_selected_range = 2131099897;

    public static final int mtrl_card_view_foreground = 2131099898;

    public static final int mtrl_card_view_ripple = 2131099899;

    public static final int mtrl_chip_background_color = 2131099900;

    public static final int mtrl_chip_close_icon_tint = 2131099901;

    public static final int mtrl_chip_ripple_color = 2131099902;

    public static final int mtrl_chip_surface_color = 2131099903;

    public static final int mtrl_chip_text_color = 2131099904;

    public static final int mtrl_choice_chip_background_color = 2131099905;

    public static final int mtrl_choice_chip_ripple_color = 2131099906;

    public static final int mtrl_choice_chip_text_color = 2131099907;

    public static final int mtrl_error = 2131099908;

    public static final int mtrl_extended_fab_bg_color_selector = 2131099909;

    public static final int mtrl_extended_fab_ripple_color = 2131099910;

    public static final int mtrl_extended_fab_text_color_selector = 2131099911;

    public static final int mtrl_fab_ripple_color = 2131099912;

    public static final int mtrl_filled_background_color = 2131099913;

    public static final int mtrl_filled_icon_tint = 2131099914;

    public static final int mtrl_filled_stroke_color = 2131099915;

    public static final int mtrl_indicator_text_color = 2131099916;

    public static final int mtrl_navigation_item_background_color = 2131099917;

    public static final int mtrl_navigation_item_icon_tint = 2131099918;

    public static final int mtrl_navigation_item_text_color = 2131099919;

    /**
     * The three mtrl_on_primary_ fields, 2131099920 to 2131099922, are followed by three
     * mtrl_on_surface_ fields with the same suffixes. Each on_surface field is exactly 3 above its
     * on_primary match: disabled is 2131099920 against 2131099923.
     */
    public static final int mtrl_on_primary_disabled = 2131099920;

    public static final int mtrl_on_primary_emphasis_high_type = 2131099921;

    public static final int mtrl_on_primary_emphasis_medium = 2131099922;

    public static final int mtrl_on_surface_disabled = 2131099923;

    public static final int mtrl_on_surface_emphasis_high_type = 2131099924;

    public static final int mtrl_on_surface_emphasis_medium = 2131099925;

    public static final int mtrl_outlined_icon_tint = 2131099926;

    public static final int mtrl_outlined_stroke_color = 2131099927;

    public static final int mtrl_popupmenu_overlay_color = 2131099928;

    public static final int mtrl_scrim_color = 2131099929;

    public static final int mtrl_tabs_colored_ripple_color = 2131099930;

    public static final int mtrl_tabs_icon_color_selector = 2131099931;

    public static final int mtrl_tabs_icon_color_selector_colored = 2131099932;

    public static final int mtrl_tabs_legacy_text_color_selector = 2131099933;

    public static final int mtrl_tabs_ripple_color = 2131099934;

    public static final int mtrl_text_btn_text_color_selector = 2131099935;

    public static final int mtrl_textinput_default_box_stroke_color = 2131099936;

    public static final int mtrl_textinput_disabled_color = 2131099937;

    public static final int mtrl_textinput_filled_box_default_background_color = 2131099938;

    public static final int mtrl_textinput_focused_box_stroke_color = 2131099939;

    public static final int mtrl_textinput_hovered_box_stroke_color = 2131099940;

    public static final int nav_view_foreground_dark = 2131099941;

    public static final int nav_view_foreground_light = 2131099942;

    public static final int nav_view_icon_dark = 2131099943;

    public static final int nav_view_icon_light = 2131099944;

    public static final int near_map_label_dark = 2131099945;

    public static final int near_map_label_light = 2131099946;

    public static final int news_content_foreground_dark = 2131099947;

    public static final int news_content_foreground_light = 2131099948;

    public static final int nice_green = 2131099949;

    public static final int notification_action_color_filter = 2131099950;

    public static final int notification_icon_bg_color = 2131099951;

    public static final int notification_material_background_media_default_color = 2131099952;

    public static final int place_autocomplete_toolbar_background_dark = 2131099953;

    public static final int place_autocomplete_toolbar_background_light = 2131099954;

    public static final int places_autocomplete_error_button = 2131099955;

    public static final int places_autocomplete_error_message = 2131099956;

    public static final int places_autocomplete_fullscreen_background = 2131099957;

    public static final int places_autocomplete_list_background = 2131099958;

    public static final int places_autocomplete_prediction_primary_text = 2131099959;

    public static final int places_autocomplete_prediction_primary_text_highlight = 2131099960;

    public static final int places_autocomplete_prediction_secondary_text = 2131099961;

    public static final int places_autocomplete_search_hint = 2131099962;

    public static final int places_autocomplete_search_text = 2131099963;

    public static final int places_autocomplete_separator = 2131099964;

    public static final int places_text_black_alpha_26 = 2131099965;

    public static final int places_text_black_alpha_87 = 2131099966;

    public static final int places_text_white_alpha_26 = 2131099967;

    public static final int places_text_white_alpha_87 = 2131099968;

    public static final int places_ui_default_primary = 2131099969;

    public static final int places_ui_default_primary_dark = 2131099970;

    public static final int places_ui_default_text = 2131099971;

    public static final int preference_fallback_accent_color = 2131099972;

    public static final int primary_dark_material_dark = 2131099973;

    public static final int primary_dark_material_light = 2131099974;

    public static final int primary_material_dark = 2131099975;

    public static final int primary_material_light = 2131099976;

    public static final int primary_text_black_dark = 2131099977;

    public static final int primary_text_black_light = 2131099978;

    public static final int primary_text_default_material_dark = 2131099979;

    public static final int primary_text_default_material_light = 2131099980;

    public static final int primary_text_disabled_material_dark = 2131099981;

    public static final int primary_text_disabled_material_light = 2131099982;

    /**
     * The four progress_color_ fields use single digits, so character order and numeric order
     * agree. progress_color_n holds 2131099982 + n, giving 2131099986 for n = 4.
     */
    public static final int progress_color_1 = 2131099983;

    public static final int progress_color_2 = 2131099984;

    public static final int progress_color_3 = 2131099985;

    public static final int progress_color_4 = 2131099986;

    public static final int progress_light_gray = 2131099987;

    /**
     * The quantum_ entries begin here with quantum_amber100 at 2131099988. amber50 lands after
     * amber400 at 2131099992 for the same character-wise reason as before. amberA100 to amberA700
     * follow amber900, because the digit 9 sorts below capital A.
     */
    public static final int quantum_amber100 = 2131099988;

    public static final int quantum_amber200 = 2131099989;

    public static final int quantum_amber300 = 2131099990;

    public static final int quantum_amber400 = 2131099991;

    public static final int quantum_amber50 = 2131099992;

    public static final int quantum_amber500 = 2131099993;

    public static final int quantum_amber600 = 2131099994;

    public static final int quantum_amber700 = 2131099995;

    public static final int quantum_amber800 = 2131099996;

    public static final int quantum_amber900 = 2131099997;

    public static final int quantum_amberA100 = 2131099998;

    public static final int quantum_amberA200 = 2131099999;

    public static final int quantum_amberA400 = 2131100000;

    public static final int quantum_amberA700 = 2131100001;

    /**
     * The five quantum_black_ fields take 2131100002 to 2131100006. They sort ahead of bluegrey
     * because 'bla' precedes 'blu'.
     */
    public static final int quantum_black_100 = 2131100002;

    public static final int quantum_black_divider = 2131100003;

    public static final int quantum_black_hint_text = 2131100004;

    public static final int quantum_black_secondary_text = 2131100005;

    public static final int quantum_black_text = 2131100006;

    public static final int quantum_bluegrey100 = 2131100007;

    public static final int quantum_bluegrey200 = 2131100008;

    public static final int quantum_bluegrey300 = 2131100009;

    public static final int quantum_bluegrey400 = 2131100010;

    public static final int quantum_bluegrey50 = 2131100011;

    public static final int quantum_bluegrey500 = 2131100012;

    public static final int quantum_bluegrey600 = 2131100013;

    public static final int quantum_bluegrey700 = 2131100014;

    public static final int quantum_bluegrey800 = 2131100015;

    public static final int quantum_bluegrey900 = 2131100016;

    /**
     * bluegrey has an extra 950 shade after 900 and no A-suffixed shades. Its run holds eleven
     * values, 2131100007 to 2131100017.
     */
    public static final int quantum_bluegrey950 = 2131100017;

    /**
     * The bare quantum_brown takes 2131100018 and precedes brown100 at 2131100019. The same
     * bare-name-first rule recurs for cyan, deeporange, deeppurple and several later hue runs.
     */
    public static final int quantum_brown = 2131100018;

    public static final int quantum_brown100 = 2131100019;

    public static final int quantum_brown200 = 2131100020;

    public static final int quantum_brown300 = 2131100021;

    public static final int quantum_brown400 = 2131100022;

    public static final int quantum_brown50 = 2131100023;

    public static final int quantum_brown500 = 2131100024;

    public static final int quantum_brown600 = 2131100025;

    public static final int quantum_brown700 = 2131100026;

    public static final int quantum_brown800 = 2131100027;

    public static final int quantum_brown900 = 2131100028;

    public static final int quantum_cyan = 2131100029;

    public static final int quantum_cyan100 = 2131100030;

    public static final int quantum_cyan200 = 2131100031;

    public static final int quantum_cyan300 = 2131100032;

    public static final int quantum_cyan400 = 2131100033;

    public static final int quantum_cyan50 = 2131100034;

    public static final int quantum_cyan500 = 2131100035;

    public static final int quantum_cyan600 = 2131100036;

    public static final int quantum_cyan700 = 2131100037;

    public static final int quantum_cyan800 = 2131100038;

    public static final int quantum_cyan900 = 2131100039;

    public static final int quantum_cyanA100 = 2131100040;

    public static final int quantum_cyanA200 = 2131100041;

    public static final int quantum_cyanA400 = 2131100042;

    public static final int quantum_cyanA700 = 2131100043;

    public static final int quantum_deeporange = 2131100044;

    public static final int quantum_deeporange100 = 2131100045;

    public static final int quantum_deeporange200 = 2131100046;

    public static final int quantum_deeporange300 = 2131100047;

    public static final int quantum_deeporange400 = 2131100048;

    public static final int quantum_deeporange50 = 2131100049;

    public static final int quantum_deeporange500 = 2131100050;

    public static final int quantum_deeporange600 = 2131100051;

    public static final int quantum_deeporange700 = 2131100052;

    public static final int quantum_deeporange800 = 2131100053;

    public static final int quantum_deeporange900 = 2131100054;

    public static final int quantum_deeporangeA100 = 2131100055;

    public static final int quantum_deeporangeA200 = 2131100056;

    public static final int quantum_deeporangeA400 = 2131100057;

    public static final int quantum_deeporangeA700 = 2131100058;

    public static final int quantum_deeppurple = 2131100059;

    public static final int quantum_deeppurple100 = 2131100060;

    public static final int quantum_deeppurple200 = 2131100061;

    public static final int quantum_deeppurple300 = 2131100062;

    public static final int quantum_deeppurple400 = 2131100063;

    public static final int quantum_deeppurple50 = 2131100064;

    public static final int quantum_deeppurple500 = 2131100065;

    public static final int quantum_deeppurple600 = 2131100066;

    public static final int quantum_deeppurple700 = 2131100067;

    public static final int quantum_deeppurple800 = 2131100068;

    public static final int quantum_deeppurple900 = 2131100069;

    public static final int quantum_deeppurpleA100 = 2131100070;

    public static final int quantum_deeppurpleA200 = 2131100071;

    public static final int quantum_deeppurpleA400 = 2131100072;

    public static final int quantum_deeppurpleA700 = 2131100073;

    public static final int quantum_error_dark = 2131100074;

    /**
     * quantum_error_dark and quantum_error_light sit between the deeppurple and googblue runs at
     * 2131100074 and 2131100075, since 'e' falls between 'd' and 'g'.
     */
    public static final int quantum_error_light = 2131100075;

    public static final int quantum_googblue = 2131100076;

    public static final int quantum_googblue100 = 2131100077;

    public static final int quantum_googblue200 = 2131100078;

    public static final int quantum_googblue300 = 2131100079;

    public static final int quantum_googblue400 = 2131100080;

    public static final int quantum_googblue50 = 2131100081;

    public static final int quantum_googblue500 = 2131100082;

    public static final int quantum_googblue600 = 2131100083;

    public static final int quantum_googblue700 = 2131100084;

    public static final int quantum_googblue800 = 2131100085;

    public static final int quantum_googblue900 = 2131100086;

    public static final int quantum_googblueA100 = 2131100087;

    public static final int quantum_googblueA200 = 2131100088;

    public static final int quantum_googblueA400 = 2131100089;

    public static final int quantum_googblueA700 = 2131100090;

    public static final int quantum_googgreen = 2131100091;

    public static final int quantum_googgreen100 = 2131100092;

    public static final int quantum_googgreen200 = 2131100093;

    public static final int quantum_googgreen300 = 2131100094;

    public static final int quantum_googgreen400 = 2131100095;

    public static final int quantum_googgreen50 = 2131100096;

    public static final int quantum_googgreen500 = 2131100097;

    public static final int quantum_googgreen600 = 2131100098;

    public static final int quantum_googgreen700 = 2131100099;

    public static final int quantum_googgreen800 = 2131100100;

    public static final int quantum_googgreen900 = 2131100101;

    public static final int quantum_googgreenA100 = 2131100102;

    public static final int quantum_googgreenA200 = 2131100103;

    public static final int quantum_googgreenA400 = 2131100104;

    public static final int quantum_googgreenA700 = 2131100105;

    public static final int quantum_googred = 2131100106;

    public static final int quantum_googred100 = 2131100107;

    public static final int quantum_googred200 = 2131100108;

    public static final int quantum_googred300 = 2131100109;

    public static final int quantum_googred400 = 2131100110;

    public static final int quantum_googred50 = 2131100111;

    public static final int quantum_googred500 = 2131100112;

    public static final int quantum_googred600 = 2131100113;

    public static final int quantum_googred700 = 2131100114;

    public static final int quantum_googred800 = 2131100115;

    public static final int quantum_googred900 = 2131100116;

    public static final int quantum_googredA100 = 2131100117;

    public static final int quantum_googredA200 = 2131100118;

    public static final int quantum_googredA400 = 2131100119;

    public static final int quantum_googredA700 = 2131100120;

    public static final int quantum_googyellow = 2131100121;

    public static final int quantum_googyellow100 = 2131100122;

    public static final int quantum_googyellow200 = 2131100123;

    public static final int quantum_googyellow300 = 2131100124;

    public static final int quantum_googyellow400 = 2131100125;

    public static final int quantum_googyellow50 = 2131100126;

    public static final int quantum_googyellow500 = 2131100127;

    public static final int quantum_googyellow600 = 2131100128;

    public static final int quantum_googyellow700 = 2131100129;

    public static final int quantum_googyellow800 = 2131100130;

    public static final int quantum_googyellow900 = 2131100131;

    public static final int quantum_googyellowA100 = 2131100132;

    public static final int quantum_googyellowA200 = 2131100133;

    public static final int quantum_googyellowA400 = 2131100134;

    public static final int quantum_googyellowA700 = 2131100135;

    public static final int quantum_grey = 2131100136;

    public static final int quantum_grey100 = 2131100137;

    public static final int quantum_grey200 = 2131100138;

    public static final int quantum_grey300 = 2131100139;

    public static final int quantum_grey400 = 2131100140;

    public static final int quantum_grey50 = 2131100141;

    public static final int quantum_grey500 = 2131100142;

    public static final int quantum_grey600 = 2131100143;

    public static final int quantum_grey700 = 2131100144;

    public static final int quantum_grey800 = 2131100145;

    public static final int quantum_grey900 = 2131100146;

    /**
     * The quantum_grey run has a bare entry and shades 50 to 900 but no A shades. After it come
     * greyblack1000 and greywhite1000 at 2131100147 and 2131100148, which follow grey900 because
     * the letters 'b' and 'w' sort above '9'.
     */
    public static final int quantum_greyblack1000 = 2131100147;

    public static final int quantum_greywhite1000 = 2131100148;

    public static final int quantum_indigo = 2131100149;

    public static final int quantum_indigo100 = 2131100150;

    public static final int quantum_indigo200 = 2131100151;

    public static final int quantum_indigo300 = 2131100152;

    public static final int quantum_indigo400 = 2131100153;

    public static final int quantum_indigo50 = 2131100154;

    public static final int quantum_indigo500 = 2131100155;

    public static final int quantum_indigo600 = 2131100156;

    public static final int quantum_indigo700 = 2131100157;

    public static final int quantum_indigo800 = 2131100158;

    public static final int quantum_indigo900 = 2131100159;

    public static final int quantum_indigoA100 = 2131100160;

    public static final int quantum_indigoA200 = 2131100161;

    public static final int quantum_indigoA400 = 2131100162;

    public static final int quantum_indigoA700 = 2131100163;

    public static final int quantum_lightblue = 2131100164;

    public static final int quantum_lightblue100 = 2131100165;

    public static final int quantum_lightblue200 = 2131100166;

    public static final int quantum_lightblue300 = 2131100167;

    public static final int quantum_lightblue400 = 2131100168;

    public static final int quantum_lightblue50 = 2131100169;

    public static final int quantum_lightblue500 = 2131100170;

    public static final int quantum_lightblue600 = 2131100171;

    public static final int quantum_lightblue700 = 2131100172;

    public static final int quantum_lightblue800 = 2131100173;

    public static final int quantum_lightblue900 = 2131100174;

    public static final int quantum_lightblueA100 = 2131100175;

    public static final int quantum_lightblueA200 = 2131100176;

    public static final int quantum_lightblueA400 = 2131100177;

    public static final int quantum_lightblueA700 = 2131100178;

    public static final int quantum_lightgreen = 2131100179;

    public static final int quantum_lightgreen100 = 2131100180;

    public static final int quantum_lightgreen200 = 2131100181;

    public static final int quantum_lightgreen300 = 2131100182;

    public static final int quantum_lightgreen400 = 2131100183;

    public static final int quantum_lightgreen50 = 2131100184;

    public static final int quantum_lightgreen500 = 2131100185;

    public static final int quantum_lightgreen600 = 2131100186;

    public static final int quantum_lightgreen700 = 2131100187;

    public static final int quantum_lightgreen800 = 2131100188;

    public static final int quantum_lightgreen900 = 2131100189;

    public static final int quantum_lightgreenA100 = 2131100190;

    public static final int quantum_lightgreenA200 = 2131100191;

    public static final int quantum_lightgreenA400 = 2131100192;

    public static final int quantum_lightgreenA700 = 2131100193;

    public static final int quantum_lime = 2131100194;

    public static final int quantum_lime100 = 2131100195;

    public static final int quantum_lime200 = 2131100196;

    public static final int quantum_lime300 = 2131100197;

    public static final int quantum_lime400 = 2131100198;

    public static final int quantum_lime50 = 2131100199;

    public static final int quantum_lime500 = 2131100200;

    public static final int quantum_lime600 = 2131100201;

    public static final int quantum_lime700 = 2131100202;

    public static final int quantum_lime800 = 2131100203;

    public static final int quantum_lime900 = 2131100204;

    public static final int quantum_limeA100 = 2131100205;

    public static final int quantum_limeA200 = 2131100206;

    public static final int quantum_limeA400 = 2131100207;

    public static final int quantum_limeA700 = 2131100208;

    public static final int quantum_orange = 2131100209;

    public static final int quantum_orange100 = 2131100210;

    public static final int quantum_orange200 = 2131100211;

    public static final int quantum_orange300 = 2131100212;

    public static final int quantum_orange400 = 2131100213;

    public static final int quantum_orange50 = 2131100214;

    public static final int quantum_orange500 = 2131100215;

    public static final int quantum_orange600 = 2131100216;

    public static final int quantum_orange700 = 2131100217;

    public static final int quantum_orange800 = 2131100218;

    public static final int quantum_orange900 = 2131100219;

    public static final int quantum_orangeA100 = 2131100220;

    public static final int quantum_orangeA200 = 2131100221;

    public static final int quantum_orangeA400 = 2131100222;

    public static final int quantum_orangeA700 = 2131100223;

    public static final int quantum_pink = 2131100224;

    public static final int quantum_pink100 = 2131100225;

    public static final int quantum_pink200 = 2131100226;

    public static final int quantum_pink300 = 2131100227;

    public static final int quantum_pink400 = 2131100228;

    public static final int quantum_pink50 = 2131100229;

    public static final int quantum_pink500 = 2131100230;

    public static final int quantum_pink600 = 2131100231;

    public static final int quantum_pink700 = 2131100232;

    public static final int quantum_pink800 = 2131100233;

    public static final int quantum_pink900 = 2131100234;

    public static final int quantum_pinkA100 = 2131100235;

    public static final int quantum_pinkA200 = 2131100236;

    public static final int quantum_pinkA400 = 2131100237;

    public static final int quantum_pinkA700 = 2131100238;

    public static final int quantum_purple = 2131100239;

    public static final int quantum_purple100 = 2131100240;

    public static final int quantum_purple200 = 2131100241;

    public static final int quantum_purple300 = 2131100242;

    public static final int quantum_purple400 = 2131100243;

    public static final int quantum_purple50 = 2131100244;

    public static final int quantum_purple500 = 2131100245;

    public static final int quantum_purple600 = 2131100246;

    public static final int quantum_purple700 = 2131100247;

    public static final int quantum_purple800 = 2131100248;

    public static final int quantum_purple900 = 2131100249;

    public static final int quantum_purpleA100 = 2131100250;

    public static final int quantum_purpleA200 = 2131100251;

    public static final int quantum_purpleA400 = 2131100252;

    public static final int quantum_purpleA700 = 2131100253;

    public static final int quantum_teal = 2131100254;

    public static final int quantum_teal100 = 2131100255;

    public static final int quantum_teal200 = 2131100256;

    public static final int quantum_teal300 = 2131100257;

    public static final int quantum_teal400 = 2131100258;

    public static final int quantum_teal50 = 2131100259;

    public static final int quantum_teal500 = 2131100260;

    public static final int quantum_teal600 = 2131100261;

    public static final int quantum_teal700 = 2131100262;

    public static final int quantum_teal800 = 2131100263;

    public static final int quantum_teal900 = 2131100264;

    public static final int quantum_tealA100 = 2131100265;

    public static final int quantum_tealA200 = 2131100266;

    public static final int quantum_tealA400 = 2131100267;

    public static final int quantum_tealA700 = 2131100268;

    /**
     * The three vanilla hue runs have no bare entry; each starts at its 100 shade. Each spans
     * fourteen values through A700, so vanillablue100 is 2131100269 and vanillablueA700 is
     * 2131100282.
     */
    public static final int quantum_vanillablue100 = 2131100269;

    public static final int quantum_vanillablue200 = 2131100270;

    public static final int quantum_vanillablue300 = 2131100271;

    public static final int quantum_vanillablue400 = 2131100272;

    public static final int quantum_vanillablue50 = 2131100273;

    public static final int quantum_vanillablue500 = 2131100274;

    public static final int quantum_vanillablue600 = 2131100275;

    public static final int quantum_vanillablue700 = 2131100276;

    public static final int quantum_vanillablue800 = 2131100277;

    public static final int quantum_vanillablue900 = 2131100278;

    public static final int quantum_vanillablueA100 = 2131100279;

    public static final int quantum_vanillablueA200 = 2131100280;

    public static final int quantum_vanillablueA400 = 2131100281;

    public static final int quantum_vanillablueA700 = 2131100282;

    public static final int quantum_vanillagreen100 = 2131100283;

    public static final int quantum_vanillagreen200 = 2131100284;

    public static final int quantum_vanillagreen300 = 2131100285;

    public static final int quantum_vanillagreen400 = 2131100286;

    public static final int quantum_vanillagreen50 = 2131100287;

    public static final int quantum_vanillagreen500 = 2131100288;

    public static final int quantum_vanillagreen600 = 2131100289;

    public static final int quantum_vanillagreen700 = 2131100290;

    public static final int quantum_vanillagreen800 = 2131100291;

    public static final int quantum_vanillagreen900 = 2131100292;

    public static final int quantum_vanillagreenA100 = 2131100293;

    public static final int quantum_vanillagreenA200 = 2131100294;

    public static final int quantum_vanillagreenA400 = 2131100295;

    public static final int quantum_vanillagreenA700 = 2131100296;

    public static final int quantum_vanillared100 = 2131100297;

    public static final int quantum_vanillared200 = 2131100298;

    public static final int quantum_vanillared300 = 2131100299;

    public static final int quantum_vanillared400 = 2131100300;

    public static final int quantum_vanillared50 = 2131100301;

    public static final int quantum_vanillared500 = 2131100302;

    public static final int quantum_vanillared600 = 2131100303;

    public static final int quantum_vanillared700 = 2131100304;

    public static final int quantum_vanillared800 = 2131100305;

    public static final int quantum_vanillared900 = 2131100306;

    public static final int quantum_vanillaredA100 = 2131100307;

    public static final int quantum_vanillaredA200 = 2131100308;

    public static final int quantum_vanillaredA400 = 2131100309;

    public static final int quantum_vanillaredA700 = 2131100310;

    /**
     * The five quantum_white_ fields, 2131100311 to 2131100315, come before the yellow run,
     * because 'w' sorts below 'y'.
     */
    public static final int quantum_white_100 = 2131100311;

    public static final int quantum_white_divider = 2131100312;

    public static final int quantum_white_hint_text = 2131100313;

    public static final int quantum_white_secondary_text = 2131100314;

    public static final int quantum_white_text = 2131100315;

    public static final int quantum_yellow = 2131100316;

    public static final int quantum_yellow100 = 2131100317;

    public static final int quantum_yellow200 = 2131100318;

    public static final int quantum_yellow300 = 2131100319;

    public static final int quantum_yellow400 = 2131100320;

    public static final int quantum_yellow50 = 2131100321;

    public static final int quantum_yellow500 = 2131100322;

    public static final int quantum_yellow600 = 2131100323;

    public static final int quantum_yellow700 = 2131100324;

    public static final int quantum_yellow800 = 2131100325;

    public static final int quantum_yellow900 = 2131100326;

    public static final int quantum_yellowA100 = 2131100327;

    public static final int quantum_yellowA200 = 2131100328;

    public static final int quantum_yellowA400 = 2131100329;

    public static final int quantum_yellowA700 = 2131100330;

    /**
     * The quantum_ entries end with quantum_yellowA700 at 2131100330. Together they fill 343
     * consecutive values starting from quantum_amber100's 2131099988, and the ordinary names
     * resume here at 2131100331.
     */
    public static final int rate_dialog_star = 2131100331;

    public static final int recent_icon_color_dark = 2131100332;

    public static final int recent_icon_color_light = 2131100333;

    public static final int remarkcolor = 2131100334;

    public static final int ripple_material_dark = 2131100335;

    public static final int ripple_material_light = 2131100336;

    public static final int route_line_color = 2131100337;

    public static final int secondary_text_black_dark = 2131100338;

    public static final int secondary_text_black_light = 2131100339;

    public static final int secondary_text_default_material_dark = 2131100340;

    public static final int secondary_text_default_material_light = 2131100341;

    public static final int secondary_text_disabled_material_dark = 2131100342;

    public static final int secondary_text_disabled_material_light = 2131100343;

    public static final int snackbar_action_color = 2131100344;

    public static final int snackbar_background = 2131100345;

    public static final int snackbar_textcolor = 2131100346;

    public static final int starred_orange = 2131100347;

    public static final int status_update_status_background_dark = 2131100348;

    public static final int status_update_status_background_light = 2131100349;

    public static final int status_update_status_foreground_dark = 2131100350;

    public static final int status_update_status_foreground_light = 2131100351;

    public static final int stop_indicator_background_dark = 2131100352;

    public static final int stop_indicator_background_light = 2131100353;

    /**
     * The switch_thumb_ fields form three adjacent dark/light pairs ordered disabled, then plain,
     * then normal. In that order 'd' precedes 'm', and 'm' precedes 'n'. The values run from
     * 2131100354 to 2131100359.
     */
    public static final int switch_thumb_disabled_material_dark = 2131100354;

    public static final int switch_thumb_disabled_material_light = 2131100355;

    public static final int switch_thumb_material_dark = 2131100356;

    public static final int switch_thumb_material_light = 2131100357;

    public static final int switch_thumb_normal_material_dark = 2131100358;

    public static final int switch_thumb_normal_material_light = 2131100359;

    /**
     * The five test_ entries take 2131100360 to 2131100364. They sort ahead of text_hint_on_white_
     * because 's' precedes 'x'.
     */
    public static final int test_background_state = 2131100360;

    public static final int test_background_state_unsupported_case = 2131100361;

    public static final int test_mtrl_calendar_day = 2131100362;

    public static final int test_mtrl_calendar_day_selected = 2131100363;

    public static final int test_surface_state = 2131100364;

    public static final int text_hint_on_white_dark = 2131100365;

    public static final int text_hint_on_white_light = 2131100366;

    public static final int theme_accent = 2131100367;

    public static final int theme_default_primary = 2131100368;

    public static final int theme_default_primary_dark = 2131100369;

    public static final int timetable_highlight_dark = 2131100370;

    public static final int timetable_highlight_light = 2131100371;

    public static final int titlebackgroundcolor_dark = 2131100372;

    public static final int titlebackgroundcolor_light = 2131100373;

    public static final int titletextcolor = 2131100374;

    /**
     * toolbar_background_dark and toolbar_background_light are three apart, at 2131100375 and
     * 2131100378, because the two darker_ names sort between them. Pairing a _dark field with the
     * value one above it gives the wrong field here.
     */
    public static final int toolbar_background_dark = 2131100375;

    public static final int toolbar_background_darker_dark = 2131100376;

    public static final int toolbar_background_darker_light = 2131100377;

    public static final int toolbar_background_light = 2131100378;

    public static final int tooltip_background_dark = 2131100379;

    public static final int tooltip_background_light = 2131100380;

    /**
     * The double underscore is part of each vpi__ name. These ten entries, 2131100381 to
     * 2131100390, follow the tooltip_ pair because 'v' comes after 't'.
     */
    public static final int vpi__background_holo_dark = 2131100381;

    public static final int vpi__background_holo_light = 2131100382;

    public static final int vpi__bright_foreground_disabled_holo_dark = 2131100383;

    public static final int vpi__bright_foreground_disabled_holo_light = 2131100384;

    public static final int vpi__bright_foreground_holo_dark = 2131100385;

    public static final int vpi__bright_foreground_holo_light = 2131100386;

    public static final int vpi__bright_foreground_inverse_holo_dark = 2131100387;

    public static final int vpi__bright_foreground_inverse_holo_light = 2131100388;

    public static final int vpi__dark_theme = 2131100389;

    public static final int vpi__light_theme = 2131100390;

    /**
     * The welcome_ suffixes are single digits, so welcome_n holds 2131100390 + n, giving
     * 2131100394 for n = 4.
     */
    public static final int welcome_1 = 2131100391;

    public static final int welcome_2 = 2131100392;

    public static final int welcome_3 = 2131100393;

    public static final int welcome_4 = 2131100394;

    public static final int wt_selected_route_background_dark = 2131100395;

    /**
     * This is the last and highest value in the class, 748 above the lowest. It is still about
     * sixteen million below Integer.MAX_VALUE (2147483647), so every constant here is a positive
     * int.
     */
    public static final int wt_selected_route_background_light = 2131100396;
}
