/*
 * Maps each drawable name to a fixed int through a public static field, so callers refer to an
 * entry by field name and pass the int on wherever a drawable id is wanted. The class has no
 * methods and no state beyond these fields. Values rise in the order the fields are listed, in
 * runs of consecutive numbers broken by gaps, and nothing in the class checks that a value is
 * unique or in any range.
 */
package app.resources2;

/**
 * Declared abstract, so it cannot be created with new; every member is static and is read as
 * DrawableIds.name. The fields are not final, so they are not compile-time constants: they cannot
 * serve as switch case labels, their values are not inlined into callers, and any code can
 * reassign one at run time.
 */
public abstract class DrawableIds {
    /**
     * Lowest value in the table; each entry through abc_spinner_textfield_background_material
     * follows the one before it by exactly one, in name order.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131230827;
    public static int abc_action_bar_item_background_material = 2131230828;
    public static int abc_btn_borderless_material = 2131230829;
    public static int abc_btn_check_material = 2131230830;
    public static int abc_btn_check_material_anim = 2131230831;
    /**
     * The _000 and _015 suffixes are part of the names, and each such pair sits on adjacent
     * values, as do the radio and switch pairs below.
     */
    public static int abc_btn_check_to_on_mtrl_000 = 2131230832;
    public static int abc_btn_check_to_on_mtrl_015 = 2131230833;
    public static int abc_btn_colored_material = 2131230834;
    public static int abc_btn_default_mtrl_shape = 2131230835;
    public static int abc_btn_radio_material = 2131230836;
    public static int abc_btn_radio_material_anim = 2131230837;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131230838;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131230839;
    public static int abc_btn_switch_to_on_mtrl_00001 = 2131230840;
    public static int abc_btn_switch_to_on_mtrl_00012 = 2131230841;
    public static int abc_cab_background_internal_bg = 2131230842;
    public static int abc_cab_background_top_material = 2131230843;
    public static int abc_cab_background_top_mtrl_alpha = 2131230844;
    public static int abc_control_background_material = 2131230845;
    public static int abc_dialog_material_background = 2131230846;
    public static int abc_edit_text_material = 2131230847;
    public static int abc_ic_ab_back_material = 2131230848;
    public static int abc_ic_arrow_drop_right_black_24dp = 2131230849;
    public static int abc_ic_clear_material = 2131230850;
    public static int abc_ic_commit_search_api_mtrl_alpha = 2131230851;
    public static int abc_ic_go_search_api_material = 2131230852;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230853;
    public static int abc_ic_menu_cut_mtrl_alpha = 2131230854;
    public static int abc_ic_menu_overflow_material = 2131230855;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230856;
    public static int abc_ic_menu_selectall_mtrl_alpha = 2131230857;
    public static int abc_ic_menu_share_mtrl_alpha = 2131230858;
    public static int abc_ic_search_api_material = 2131230859;
    public static int abc_ic_voice_search_api_material = 2131230860;
    /**
     * Here and in the list pairs below, the light entry is the dark one plus one, for example
     * 2131230861 and 2131230862. That comes only from name order, not from any rule in the class,
     * so code must not compute one variant from the other.
     */
    public static int abc_item_background_holo_dark = 2131230861;
    public static int abc_item_background_holo_light = 2131230862;
    public static int abc_list_divider_material = 2131230863;
    public static int abc_list_divider_mtrl_alpha = 2131230864;
    public static int abc_list_focused_holo = 2131230865;
    public static int abc_list_longpressed_holo = 2131230866;
    public static int abc_list_pressed_holo_dark = 2131230867;
    public static int abc_list_pressed_holo_light = 2131230868;
    public static int abc_list_selector_background_transition_holo_dark = 2131230869;
    public static int abc_list_selector_background_transition_holo_light = 2131230870;
    public static int abc_list_selector_disabled_holo_dark = 2131230871;
    public static int abc_list_selector_disabled_holo_light = 2131230872;
    public static int abc_list_selector_holo_dark = 2131230873;
    public static int abc_list_selector_holo_light = 2131230874;
    public static int abc_menu_hardkey_panel_mtrl_mult = 2131230875;
    public static int abc_popup_background_mtrl_mult = 2131230876;
    public static int abc_ratingbar_indicator_material = 2131230877;
    public static int abc_ratingbar_material = 2131230878;
    public static int abc_ratingbar_small_material = 2131230879;
    public static int abc_scrubber_control_off_mtrl_alpha = 2131230880;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230881;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230882;
    public static int abc_scrubber_primary_mtrl_alpha = 2131230883;
    public static int abc_scrubber_track_mtrl_alpha = 2131230884;
    public static int abc_seekbar_thumb_material = 2131230885;
    public static int abc_seekbar_tick_mark_material = 2131230886;
    public static int abc_seekbar_track_material = 2131230887;
    public static int abc_spinner_mtrl_am_alpha = 2131230888;
    public static int abc_spinner_textfield_background_material = 2131230889;
    /**
     * The values skip from 2131230889 to 2131230892, so the two numbers between these neighbours
     * belong to no field here.
     */
    public static int abc_switch_thumb_material = 2131230892;
    public static int abc_switch_track_mtrl_alpha = 2131230893;
    public static int abc_tab_indicator_material = 2131230894;
    public static int abc_tab_indicator_mtrl_alpha = 2131230895;
    public static int abc_text_cursor_material = 2131230896;
    /**
     * Another gap: abc_text_cursor_material ends at 2131230896, so 2131230897 through 2131230899
     * have no field.
     */
    public static int abc_textfield_activated_mtrl_alpha = 2131230900;
    public static int abc_textfield_default_mtrl_alpha = 2131230901;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131230902;
    public static int abc_textfield_search_default_mtrl_alpha = 2131230903;
    public static int abc_textfield_search_material = 2131230904;
    public static int abc_vector_test = 2131230905;
    /**
     * Values jump from 2131230905 to 2131231051 between the abc_ and btn_ groups, so being next to
     * each other in this listing does not mean being next to each other in value.
     */
    public static int btn_checkbox_checked_mtrl = 2131231051;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231052;
    public static int btn_checkbox_unchecked_mtrl = 2131231053;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231054;
    /**
     * Radio entries start at 2131231060, six past the last checkbox value 2131231054, which leaves
     * 2131231055 to 2131231059 without a field here.
     */
    public static int btn_radio_off_mtrl = 2131231060;
    public static int btn_radio_off_to_on_mtrl_animation = 2131231061;
    public static int btn_radio_on_mtrl = 2131231062;
    public static int btn_radio_on_to_off_mtrl_animation = 2131231063;
    /**
     * A field named emoji_backspace also exists in StringIds with a different value, so the two
     * tables' fields are not interchangeable even when their names match.
     */
    public static int emoji_backspace = 2131231157;
    public static int emoji_google_category_activities = 2131231158;
    public static int emoji_google_category_animalsandnature = 2131231159;
    public static int emoji_google_category_flags = 2131231160;
    public static int emoji_google_category_foodanddrink = 2131231161;
    public static int emoji_google_category_objects = 2131231162;
    public static int emoji_google_category_smileysandpeople = 2131231163;
    public static int emoji_google_category_symbols = 2131231164;
    public static int emoji_google_category_travelandplaces = 2131231165;
    /**
     * The 56 sheet fields, numbered 0 to 55 in their names, take the consecutive values 2131231166
     * to 2131231221 in the text order of those names, so sheet_10 comes right after sheet_1.
     */
    public static int emoji_google_sheet_0 = 2131231166;
    public static int emoji_google_sheet_1 = 2131231167;
    public static int emoji_google_sheet_10 = 2131231168;
    public static int emoji_google_sheet_11 = 2131231169;
    public static int emoji_google_sheet_12 = 2131231170;
    public static int emoji_google_sheet_13 = 2131231171;
    public static int emoji_google_sheet_14 = 2131231172;
    public static int emoji_google_sheet_15 = 2131231173;
    public static int emoji_google_sheet_16 = 2131231174;
    public static int emoji_google_sheet_17 = 2131231175;
    public static int emoji_google_sheet_18 = 2131231176;
    public static int emoji_google_sheet_19 = 2131231177;
    /**
     * Because of that text ordering, the sheet number is not an offset: sheet_2 is 2131231178,
     * which is sheet_0 plus 12, not plus 2. Look a sheet up by its field, never by arithmetic on
     * sheet_0.
     */
    public static int emoji_google_sheet_2 = 2131231178;
    public static int emoji_google_sheet_20 = 2131231179;
    public static int emoji_google_sheet_21 = 2131231180;
    public static int emoji_google_sheet_22 = 2131231181;
    public static int emoji_google_sheet_23 = 2131231182;
    public static int emoji_google_sheet_24 = 2131231183;
    public static int emoji_google_sheet_25 = 2131231184;
    public static int emoji_google_sheet_26 = 2131231185;
    public static int emoji_google_sheet_27 = 2131231186;
    public static int emoji_google_sheet_28 = 2131231187;
    public static int emoji_google_sheet_29 = 2131231188;
    public static int emoji_google_sheet_3 = 2131231189;
    public static int emoji_google_sheet_30 = 2131231190;
    public static int emoji_google_sheet_31 = 2131231191;
    public static int emoji_google_sheet_32 = 2131231192;
    public static int emoji_google_sheet_33 = 2131231193;
    public static int emoji_google_sheet_34 = 2131231194;
    public static int emoji_google_sheet_35 = 2131231195;
    public static int emoji_google_sheet_36 = 2131231196;
    public static int emoji_google_sheet_37 = 2131231197;
    public static int emoji_google_sheet_38 = 2131231198;
    public static int emoji_google_sheet_39 = 2131231199;
    public static int emoji_google_sheet_4 = 2131231200;
    public static int emoji_google_sheet_40 = 2131231201;
    public static int emoji_google_sheet_41 = 2131231202;
    public static int emoji_google_sheet_42 = 2131231203;
    public static int emoji_google_sheet_43 = 2131231204;
    public static int emoji_google_sheet_44 = 2131231205;
    public static int emoji_google_sheet_45 = 2131231206;
    public static int emoji_google_sheet_46 = 2131231207;
    public static int emoji_google_sheet_47 = 2131231208;
    public static int emoji_google_sheet_48 = 2131231209;
    public static int emoji_google_sheet_49 = 2131231210;
    public static int emoji_google_sheet_5 = 2131231211;
    public static int emoji_google_sheet_50 = 2131231212;
    public static int emoji_google_sheet_51 = 2131231213;
    public static int emoji_google_sheet_52 = 2131231214;
    public static int emoji_google_sheet_53 = 2131231215;
    public static int emoji_google_sheet_54 = 2131231216;
    public static int emoji_google_sheet_55 = 2131231217;
    public static int emoji_google_sheet_6 = 2131231218;
    public static int emoji_google_sheet_7 = 2131231219;
    public static int emoji_google_sheet_8 = 2131231220;
    /**
     * sheet_9 is last in text order and so holds the highest sheet value, 2131231221, even though
     * sheet_55 carries the highest number.
     */
    public static int emoji_google_sheet_9 = 2131231221;
    /**
     * emoji_recent is 2131231229, so 2131231222 to 2131231228 have no field here.
     */
    public static int emoji_recent = 2131231229;
    /**
     * The notification group begins far above the emoji group, at 2131232689, and runs
     * consecutively up to 2131232696.
     */
    public static int notification_action_background = 2131232689;
    public static int notification_bg = 2131232690;
    public static int notification_bg_low = 2131232691;
    public static int notification_bg_low_normal = 2131232692;
    public static int notification_bg_low_pressed = 2131232693;
    public static int notification_bg_normal = 2131232694;
    public static int notification_bg_normal_pressed = 2131232695;
    public static int notification_icon_background = 2131232696;
    /**
     * 2131232697 is skipped between notification_icon_background and
     * notification_template_icon_bg.
     */
    public static int notification_template_icon_bg = 2131232698;
    public static int notification_template_icon_low_bg = 2131232699;
    public static int notification_tile_bg = 2131232700;
    public static int notify_panel_notification_icon_bg = 2131232701;
    /**
     * The two tooltip frames hold the highest values in the table and sit one apart, dark before
     * light.
     */
    public static int tooltip_frame_dark = 2131232853;
    public static int tooltip_frame_light = 2131232854;
}
