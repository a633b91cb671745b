/*
 * Maps each string name to a fixed int through a public static field, in the same shape as
 * DrawableIds: no methods and no state, with values rising in field order in consecutive runs
 * separated by gaps.
 */
package app.resources2;

/**
 * Abstract and holding only non-final static fields, so it cannot be instantiated with new, and
 * its ints are not compile-time constants, so they cannot be used as case labels.
 */
public abstract class StringIds {
    /**
     * The 27 abc_ entries run consecutively from 2131951630 to 2131951656.
     */
    public static int abc_action_bar_home_description = 2131951630;
    public static int abc_action_bar_up_description = 2131951631;
    public static int abc_action_menu_overflow_description = 2131951632;
    public static int abc_action_mode_done = 2131951633;
    public static int abc_activity_chooser_view_see_all = 2131951634;
    public static int abc_activitychooserview_choose_application = 2131951635;
    public static int abc_capital_off = 2131951636;
    public static int abc_capital_on = 2131951637;
    public static int abc_menu_alt_shortcut_label = 2131951638;
    public static int abc_menu_ctrl_shortcut_label = 2131951639;
    public static int abc_menu_delete_shortcut_label = 2131951640;
    public static int abc_menu_enter_shortcut_label = 2131951641;
    public static int abc_menu_function_shortcut_label = 2131951642;
    public static int abc_menu_meta_shortcut_label = 2131951643;
    public static int abc_menu_shift_shortcut_label = 2131951644;
    public static int abc_menu_space_shortcut_label = 2131951645;
    public static int abc_menu_sym_shortcut_label = 2131951646;
    public static int abc_prepend_shortcut_label = 2131951647;
    public static int abc_search_hint = 2131951648;
    public static int abc_searchview_description_clear = 2131951649;
    public static int abc_searchview_description_query = 2131951650;
    public static int abc_searchview_description_search = 2131951651;
    public static int abc_searchview_description_submit = 2131951652;
    public static int abc_searchview_description_voice = 2131951653;
    public static int abc_shareactionprovider_share_with = 2131951654;
    public static int abc_shareactionprovider_share_with_application = 2131951655;
    public static int abc_toolbar_collapse_description = 2131951656;
    /**
     * define_emoji jumps to 2131952801, and the emoji_ strings then resume at 2131952929.
     */
    public static int define_emoji = 2131952801;
    /**
     * Same name as DrawableIds.emoji_backspace but a different value, 2131952929 against
     * 2131231157, so the class named in the reference, not the field name alone, decides which int
     * a caller gets.
     */
    public static int emoji_backspace = 2131952929;
    public static int emoji_category_recent = 2131952930;
    /**
     * The eight category strings match the eight category drawables by name and order, and here
     * too each follows the one before it by one.
     */
    public static int emoji_google_category_activities = 2131952931;
    public static int emoji_google_category_animalsandnature = 2131952932;
    public static int emoji_google_category_flags = 2131952933;
    public static int emoji_google_category_foodanddrink = 2131952934;
    public static int emoji_google_category_objects = 2131952935;
    public static int emoji_google_category_smileysandpeople = 2131952936;
    public static int emoji_google_category_symbols = 2131952937;
    public static int emoji_google_category_travelandplaces = 2131952938;
    /**
     * Ten library_emoji_ fields run consecutively from 2131953232 to 2131953241; the fields hold
     * only these ints, not the text the names describe.
     */
    public static int library_emoji_author = 2131953232;
    public static int library_emoji_isOpenSource = 2131953233;
    public static int library_emoji_libraryDescription = 2131953234;
    public static int library_emoji_libraryName = 2131953235;
    public static int library_emoji_libraryVersion = 2131953236;
    public static int library_emoji_libraryWebsite = 2131953237;
    public static int library_emoji_licenseId = 2131953238;
    public static int library_emoji_owner = 2131953239;
    public static int library_emoji_repositoryLink = 2131953240;
    public static int library_emoji_year = 2131953241;
    public static int search_menu_title = 2131953919;
    /**
     * Highest value in the table, 2131954002, well above the library_emoji_ run.
     */
    public static int status_bar_notification_info_overflow = 2131954002;
}
