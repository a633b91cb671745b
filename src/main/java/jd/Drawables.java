/*
 * Maps names to fixed int identifiers, held as public static fields of an abstract class that
 * callers reach by name. The class is abstract and declares no methods, so it is never
 * instantiated and only supplies values. All values are distinct. Apart from the first two fields,
 * declaration order follows ascending value. Because no field is final, none is a compile-time
 * constant: each use reads the field's current value at run time, and a field cannot serve as a
 * switch case label.
 */
package jd;

/**
 * Only the static fields matter here. Code reads them as Drawables.name, and nothing in the class
 * depends on an instance.
 */
public abstract class Drawables {
    /**
     * This field sits outside the ascending order of the rest of the list. Its value, 2131232664,
     * fills the gap between mtrl_ic_indeterminate (2131232663) and mtrl_popupmenu_background
     * (2131232665) further down. Anyone checking for a free value must scan the whole class, not
     * just the sorted run.
     */
    public static int mtrl_navigation_bar_item_background = 2131232664;
    /**
     * This field is also out of order. Its value, 2131232846, lies between
     * notify_panel_notification_icon_bg (2131232701) and tooltip_frame_dark (2131232853) at the
     * end of the list. No other field uses that value.
     */
    public static int test_level_drawable = 2131232846;
    /**
     * From here on, fields appear in ascending value order, and their names are mostly
     * alphabetical. Within a run without gaps, each next name gets the previous value plus one.
     * For example, this field holds 2131230827 and the next holds 2131230828.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131230827;
    public static int abc_action_bar_item_background_material = 2131230828;
    public static int abc_btn_borderless_material = 2131230829;
    public static int abc_btn_check_material = 2131230830;
    public static int abc_btn_check_material_anim = 2131230831;
    /**
     * Names that differ only in a numeric suffix still get separate consecutive values. The _000
     * form holds 2131230832 and the _015 form below it holds 2131230833, so the suffix plays no
     * part in the value.
     */
    public static int abc_btn_check_to_on_mtrl_000 = 2131230832;
    public static int abc_btn_check_to_on_mtrl_015 = 2131230833;
    public static int abc_btn_colored_material = 2131230834;
    public static int abc_btn_default_mtrl_shape = 2131230835;
    public static int abc_btn_radio_material = 2131230836;
    public static int abc_btn_radio_material_anim = 2131230837;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131230838;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131230839;
    /**
     * The same pattern holds here, with 2131230840 for _00001 and 2131230841 for _00012. The value
     * depends only on position in the sorted list, not on the digits in the name.
     */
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
    public static int abc_star_black_48dp = 2131230890;
    public static int abc_star_half_black_48dp = 2131230891;
    public static int abc_switch_thumb_material = 2131230892;
    public static int abc_switch_track_mtrl_alpha = 2131230893;
    public static int abc_tab_indicator_material = 2131230894;
    public static int abc_tab_indicator_mtrl_alpha = 2131230895;
    public static int abc_text_cursor_material = 2131230896;
    public static int abc_text_select_handle_left_mtrl = 2131230897;
    public static int abc_text_select_handle_middle_mtrl = 2131230898;
    public static int abc_text_select_handle_right_mtrl = 2131230899;
    public static int abc_textfield_activated_mtrl_alpha = 2131230900;
    public static int abc_textfield_default_mtrl_alpha = 2131230901;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131230902;
    public static int abc_textfield_search_default_mtrl_alpha = 2131230903;
    public static int abc_textfield_search_material = 2131230904;
    /**
     * This is the last value of the abc_ run, 2131230905. The next field jumps to 2131230918,
     * leaving thirteen unused values in between. The sequence is not dense, so a value cannot be
     * derived from a field's position in this class.
     */
    public static int abc_vector_test = 2131230905;
    public static int avd_hide_password = 2131230918;
    public static int avd_show_password = 2131230919;
    /**
     * A new ascending run starts at 2131231051. It is followed by another gap: after 2131231054 on
     * the next lines, btn_radio_off_mtrl resumes at 2131231060.
     */
    public static int btn_checkbox_checked_mtrl = 2131231051;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231052;
    public static int btn_checkbox_unchecked_mtrl = 2131231053;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231054;
    public static int btn_radio_off_mtrl = 2131231060;
    public static int btn_radio_off_to_on_mtrl_animation = 2131231061;
    public static int btn_radio_on_mtrl = 2131231062;
    public static int btn_radio_on_to_off_mtrl_animation = 2131231063;
    /**
     * These five design_ fields take five consecutive values, 2131231137 through 2131231141, with
     * no gaps.
     */
    public static int design_fab_background = 2131231137;
    public static int design_ic_visibility = 2131231138;
    public static int design_ic_visibility_off = 2131231139;
    public static int design_password_eye = 2131231140;
    public static int design_snackbar_background = 2131231141;
    /**
     * The ic_ fields are far apart in value: 2131231659, 2131231842, 2131231844 and 2131232080.
     * Their neighbours in the value sequence are not declared here, so the gaps between them are
     * large.
     */
    public static int ic_arrow_back_black_24 = 2131231659;
    public static int ic_clear_black_24 = 2131231842;
    public static int ic_clock_black_24dp = 2131231844;
    public static int ic_keyboard_black_24dp = 2131232080;
    /**
     * The three ic_m3_ fields and the four ic_mtrl_ fields each form their own consecutive run,
     * 2131232137 to 2131232139 and 2131232176 to 2131232179.
     */
    public static int ic_m3_chip_check = 2131232137;
    public static int ic_m3_chip_checked_circle = 2131232138;
    public static int ic_m3_chip_close = 2131232139;
    public static int ic_mtrl_checked_circle = 2131232176;
    public static int ic_mtrl_chip_checked_black = 2131232177;
    public static int ic_mtrl_chip_checked_circle = 2131232178;
    public static int ic_mtrl_chip_close_circle = 2131232179;
    public static int ic_search_black_24 = 2131232410;
    /**
     * The m3_ fields run without gaps from 2131232609 to 2131232619. The next field,
     * material_cursor_drawable, skips 2131232620 and holds 2131232621.
     */
    public static int m3_appbar_background = 2131232609;
    public static int m3_avd_hide_password = 2131232610;
    public static int m3_avd_show_password = 2131232611;
    public static int m3_password_eye = 2131232612;
    public static int m3_popupmenu_background_overlay = 2131232613;
    public static int m3_radiobutton_ripple = 2131232614;
    public static int m3_selection_control_ripple = 2131232615;
    public static int m3_tabs_background = 2131232616;
    public static int m3_tabs_line_indicator = 2131232617;
    public static int m3_tabs_rounded_line_indicator = 2131232618;
    public static int m3_tabs_transparent_background = 2131232619;
    public static int material_cursor_drawable = 2131232621;
    public static int material_ic_calendar_black_24dp = 2131232622;
    public static int material_ic_clear_black_24dp = 2131232623;
    public static int material_ic_edit_black_24dp = 2131232624;
    public static int material_ic_keyboard_arrow_left_black_24dp = 2131232625;
    public static int material_ic_keyboard_arrow_next_black_24dp = 2131232626;
    public static int material_ic_keyboard_arrow_previous_black_24dp = 2131232627;
    public static int material_ic_keyboard_arrow_right_black_24dp = 2131232628;
    public static int material_ic_menu_arrow_down_black_24dp = 2131232629;
    public static int material_ic_menu_arrow_up_black_24dp = 2131232630;
    /**
     * The value jumps from 2131232630 on the line above to 2131232643 here. The mtrl_checkbox_
     * names that follow then run consecutively to 2131232653.
     */
    public static int mtrl_bottomsheet_drag_handle = 2131232643;
    public static int mtrl_checkbox_button = 2131232644;
    public static int mtrl_checkbox_button_checked_unchecked = 2131232645;
    public static int mtrl_checkbox_button_icon = 2131232646;
    public static int mtrl_checkbox_button_icon_checked_indeterminate = 2131232647;
    public static int mtrl_checkbox_button_icon_checked_unchecked = 2131232648;
    public static int mtrl_checkbox_button_icon_indeterminate_checked = 2131232649;
    public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131232650;
    public static int mtrl_checkbox_button_icon_unchecked_checked = 2131232651;
    public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131232652;
    public static int mtrl_checkbox_button_unchecked_checked = 2131232653;
    /**
     * This stretch runs consecutively from 2131232654 to 2131232663. The next value, 2131232664,
     * is not declared in this stretch but by mtrl_navigation_bar_item_background at the top of the
     * class.
     */
    public static int mtrl_dialog_background = 2131232654;
    public static int mtrl_dropdown_arrow = 2131232655;
    public static int mtrl_ic_arrow_drop_down = 2131232656;
    public static int mtrl_ic_arrow_drop_up = 2131232657;
    public static int mtrl_ic_cancel = 2131232658;
    public static int mtrl_ic_check_mark = 2131232659;
    public static int mtrl_ic_checkbox_checked = 2131232660;
    public static int mtrl_ic_checkbox_unchecked = 2131232661;
    public static int mtrl_ic_error = 2131232662;
    public static int mtrl_ic_indeterminate = 2131232663;
    /**
     * The sequence resumes at 2131232665, right after the value held by the out-of-order field at
     * the top. From here it climbs without gaps through the mtrl_switch_ fields to 2131232679.
     */
    public static int mtrl_popupmenu_background = 2131232665;
    public static int mtrl_popupmenu_background_overlay = 2131232666;
    public static int mtrl_switch_thumb = 2131232667;
    public static int mtrl_switch_thumb_checked = 2131232668;
    public static int mtrl_switch_thumb_checked_pressed = 2131232669;
    public static int mtrl_switch_thumb_checked_unchecked = 2131232670;
    public static int mtrl_switch_thumb_pressed = 2131232671;
    public static int mtrl_switch_thumb_pressed_checked = 2131232672;
    public static int mtrl_switch_thumb_pressed_unchecked = 2131232673;
    public static int mtrl_switch_thumb_unchecked = 2131232674;
    public static int mtrl_switch_thumb_unchecked_checked = 2131232675;
    public static int mtrl_switch_thumb_unchecked_pressed = 2131232676;
    public static int mtrl_switch_track = 2131232677;
    public static int mtrl_switch_track_decoration = 2131232678;
    public static int mtrl_tabs_default_indicator = 2131232679;
    /**
     * After 2131232679, the values 2131232680 and 2131232681 are skipped, so this field holds
     * 2131232682.
     */
    public static int navigation_empty_icon = 2131232682;
    /**
     * The notification_ fields run consecutively from 2131232689 to 2131232696. The next one skips
     * 2131232697 and holds 2131232698.
     */
    public static int notification_action_background = 2131232689;
    public static int notification_bg = 2131232690;
    public static int notification_bg_low = 2131232691;
    public static int notification_bg_low_normal = 2131232692;
    public static int notification_bg_low_pressed = 2131232693;
    public static int notification_bg_normal = 2131232694;
    public static int notification_bg_normal_pressed = 2131232695;
    public static int notification_icon_background = 2131232696;
    public static int notification_template_icon_bg = 2131232698;
    public static int notification_template_icon_low_bg = 2131232699;
    public static int notification_tile_bg = 2131232700;
    public static int notify_panel_notification_icon_bg = 2131232701;
    /**
     * These are the two highest values, 2131232853 and 2131232854. No field below them carries a
     * smaller value, so the list ends in order.
     */
    public static int tooltip_frame_dark = 2131232853;
    public static int tooltip_frame_light = 2131232854;
}
