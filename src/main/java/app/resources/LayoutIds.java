/*
 * Gives each layout entry a named int compile-time constant, so the literal values are inlined
 * into callers and dependent classes must be recompiled when one changes. The values are distinct,
 * rise in declaration order and span 2131427328 to 2131427528. That range sits above every
 * drawable id and below every string id, so an id from this class can never equal one from the
 * other two.
 */
package app.resources;

/**
 * Основной класс доступа к ресурсам типа Layouts
 */
public final class LayoutIds {
    /**
     * Consecutive from here: through abc_tooltip each value is one above the previous, giving 28
     * values that end at 2131427355.
     */
    public static final int abc_action_bar_title_item = 2131427328;

    public static final int abc_action_bar_up_container = 2131427329;

    public static final int abc_action_menu_item_layout = 2131427330;

    public static final int abc_action_menu_layout = 2131427331;

    /**
     * abc_action_mode_bar
     */
    public static final int abc_action_mode_bar = 2131427332;

    /**
     * abc_action_mode_close_item_material
     */
    public static final int abc_action_mode_close_item_material = 2131427333;

    /**
     * abc_activity_chooser_view
     */
    public static final int abc_activity_chooser_view = 2131427334;

    /**
     * abc_activity_chooser_view_list_item
     */
    public static final int abc_activity_chooser_view_list_item = 2131427335;

    /**
     * abc_alert_dialog_button_bar_material
     */
    public static final int abc_alert_dialog_button_bar_material = 2131427336;

    /**
     * abc_alert_dialog_material
     */
    public static final int abc_alert_dialog_material = 2131427337;

    /**
     * abc_alert_dialog_title_material
     */
    public static final int abc_alert_dialog_title_material = 2131427338;

    public static final int abc_cascading_menu_item_layout = 2131427339;

    /**
     * abc_dialog_title_material
     */
    public static final int abc_dialog_title_material = 2131427340;

    /**
     * abc_expanded_menu_layout
     */
    public static final int abc_expanded_menu_layout = 2131427341;

    public static final int abc_list_menu_item_checkbox = 2131427342;

    /**
     * abc_list_menu_item_icon
     */
    public static final int abc_list_menu_item_icon = 2131427343;

    /**
     * abc_list_menu_item_layout
     */
    public static final int abc_list_menu_item_layout = 2131427344;

    public static final int abc_list_menu_item_radio = 2131427345;

    public static final int abc_popup_menu_header_item_layout = 2131427346;

    public static final int abc_popup_menu_item_layout = 2131427347;

    public static final int abc_screen_content_include = 2131427348;

    public static final int abc_screen_simple = 2131427349;

    public static final int abc_screen_simple_overlay_action_mode = 2131427350;

    /**
     * abc_screen_toolbar
     */
    public static final int abc_screen_toolbar = 2131427351;

    public static final int abc_search_dropdown_item_icons_2line = 2131427352;

    public static final int abc_search_view = 2131427353;

    /**
     * abc_select_dialog_material
     */
    public static final int abc_select_dialog_material = 2131427354;

    /**
     * After 2131427355 the next value, custom_dialog's, is 2131427359, so the unbroken run stops
     * here.
     */
    public static final int abc_tooltip = 2131427355;

    /**
     * custom_dialog
     */
    public static final int custom_dialog = 2131427359;

    /**
     * notification_action
     */
    public static final int notification_action = 2131427508;

    /**
     * notification_action_tombstone
     */
    public static final int notification_action_tombstone = 2131427509;

    /**
     * Values skip from 2131427509 to 2131427516 and later from 2131427517 to 2131427521, so the
     * ids here are not an unbroken range and a neighbour cannot be found by adding one.
     */
    public static final int notification_template_custom_big = 2131427516;

    /**
     * notification_template_icon_group
     */
    public static final int notification_template_icon_group = 2131427517;

    /**
     * notification_template_part_chronometer
     */
    public static final int notification_template_part_chronometer = 2131427521;

    /**
     * From 2131427522 the values again run by one through select_dialog_singlechoice_material at
     * 2131427525.
     */
    public static final int notification_template_part_time = 2131427522;

    public static final int select_dialog_item_material = 2131427523;

    public static final int select_dialog_multichoice_material = 2131427524;

    public static final int select_dialog_singlechoice_material = 2131427525;

    /**
     * Highest value in the class, 2131427528, three above the field before it.
     */
    public static final int support_simple_spinner_dropdown_item = 2131427528;
}
