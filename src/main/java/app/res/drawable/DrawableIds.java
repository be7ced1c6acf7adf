/*
 * Maps drawable names to fixed int identifiers, so other code can name a drawable by constant
 * instead of by a bare number. Every value shares the upper half 0x7f07, and the lower 16 bits
 * rise strictly in declaration order from 0x0008 to 0x022e, so no two names share a value. Most
 * fields are compile-time constants that the Java compiler copies into each caller. Five are blank
 * finals filled in by the static initializer, so callers read them from this class at run time,
 * and the first such read triggers class initialization.
 */
package app.res.drawable;

/**
 * Declared final so it cannot be subclassed; it holds only static fields and no instance state, so
 * every read goes through the class name.
 */
public final class DrawableIds
{
  
  /**
   * Lowest value in the table, with lower 16 bits 0x0008; each following field in this run takes
   * the next number, e.g. abc_action_bar_item_background_material is 0x0009.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070008;
  
  public static final int abc_action_bar_item_background_material = 0x7f070009;
  
  public static final int abc_btn_borderless_material = 0x7f07000a;
  
  public static final int abc_btn_check_material = 0x7f07000b;
  
  public static final int abc_btn_check_material_anim = 0x7f07000c;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000d;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000e;
  
  public static final int abc_btn_colored_material = 0x7f07000f;
  
  public static final int abc_btn_default_mtrl_shape = 0x7f070010;
  
  public static final int abc_btn_radio_material = 0x7f070011;
  
  public static final int abc_btn_radio_material_anim = 0x7f070012;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070013;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070014;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070015;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070016;
  
  public static final int abc_cab_background_internal_bg = 0x7f070017;
  
  public static final int abc_cab_background_top_material = 0x7f070018;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070019;
  
  public static final int abc_control_background_material = 0x7f07001a;
  
  public static final int abc_dialog_material_background = 0x7f07001b;
  
  public static final int abc_edit_text_material = 0x7f07001c;
  
  public static final int abc_ic_ab_back_material = 0x7f07001d;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001e;
  
  public static final int abc_ic_clear_material = 0x7f07001f;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070020;
  
  public static final int abc_ic_go_search_api_material = 0x7f070021;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070022;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070023;
  
  public static final int abc_ic_menu_overflow_material = 0x7f070024;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070025;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070026;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070027;
  
  public static final int abc_ic_search_api_material = 0x7f070028;
  
  public static final int abc_ic_star_black_16dp = 0x7f070029;
  
  public static final int abc_ic_star_black_36dp = 0x7f07002a;
  
  public static final int abc_ic_star_black_48dp = 0x7f07002b;
  
  public static final int abc_ic_star_half_black_16dp = 0x7f07002c;
  
  public static final int abc_ic_star_half_black_36dp = 0x7f07002d;
  
  public static final int abc_ic_star_half_black_48dp = 0x7f07002e;
  
  public static final int abc_ic_voice_search_api_material = 0x7f07002f;
  
  public static final int abc_item_background_holo_dark = 0x7f070030;
  
  public static final int abc_item_background_holo_light = 0x7f070031;
  
  public static final int abc_list_divider_material = 0x7f070032;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f070033;
  
  public static final int abc_list_focused_holo = 0x7f070034;
  
  public static final int abc_list_longpressed_holo = 0x7f070035;
  
  public static final int abc_list_pressed_holo_dark = 0x7f070036;
  
  public static final int abc_list_pressed_holo_light = 0x7f070037;
  
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f070038;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f070039;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f07003a;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f07003b;
  
  public static final int abc_list_selector_holo_dark = 0x7f07003c;
  
  public static final int abc_list_selector_holo_light = 0x7f07003d;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003e;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f07003f;
  
  public static final int abc_ratingbar_indicator_material = 0x7f070040;
  
  public static final int abc_ratingbar_material = 0x7f070041;
  
  public static final int abc_ratingbar_small_material = 0x7f070042;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070043;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070044;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070045;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070046;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070047;
  
  public static final int abc_seekbar_thumb_material = 0x7f070048;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f070049;
  
  public static final int abc_seekbar_track_material = 0x7f07004a;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f07004b;
  
  public static final int abc_spinner_textfield_background_material = 0x7f07004c;
  
  public static final int abc_switch_thumb_material = 0x7f07004d;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f07004e;
  
  public static final int abc_tab_indicator_material = 0x7f07004f;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f070050;
  
  public static final int abc_text_cursor_material = 0x7f070051;
  
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f070052;
  
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f070053;
  
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070054;
  
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070055;
  
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070056;
  
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f070057;
  
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070058;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f070059;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f07005a;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f07005b;
  
  public static final int abc_textfield_search_material = 0x7f07005c;
  
  public static final int abc_vector_test = 0x7f07005d;
  
  /**
   * Numbering skips from 0x005d to 0x005f here, so 0x7f07005e belongs to none of these names; code
   * that steps through values by adding one cannot assume every number maps to a field.
   */
  public static final int avd_hide_password = 0x7f07005f;
  
  public static final int avd_show_password = 0x7f070060;
  
  public static final int btn_checkbox_checked_mtrl = 0x7f070067;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070068;
  
  public static final int btn_checkbox_unchecked_mtrl = 0x7f070069;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f07006a;
  
  public static final int btn_radio_off_mtrl = 0x7f07006b;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f07006c;
  
  public static final int btn_radio_on_mtrl = 0x7f07006d;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f07006e;
  
  /**
   * The sequence jumps from 0x006e to 0x0084 but stays ascending, which is what keeps every value
   * distinct.
   */
  public static final int design_bottom_navigation_item_background = 0x7f070084;
  
  public static final int design_fab_background = 0x7f070085;
  
  public static final int design_ic_visibility = 0x7f070086;
  
  public static final int design_ic_visibility_off = 0x7f070087;
  
  /**
   * Blank final that gets 0x7f070088 in the static block, the slot between
   * design_ic_visibility_off (0x0087) and design_snackbar_background (0x0089). Because it is not a
   * constant expression, it cannot label a switch case or serve as an annotation element value,
   * and callers fetch it at run time instead of inlining it.
   */
  public static final int design_password_eye;
  
  public static final int design_snackbar_background = 0x7f070089;
  
  /**
   * Jump from 0x0089 to 0x0154; the four ic_mtrl_ entries then run consecutively up to 0x0157.
   */
  public static final int ic_mtrl_checked_circle = 0x7f070154;
  
  public static final int ic_mtrl_chip_checked_black = 0x7f070155;
  
  public static final int ic_mtrl_chip_checked_circle = 0x7f070156;
  
  public static final int ic_mtrl_chip_close_circle = 0x7f070157;
  
  public static final int material_ic_calendar_black_24dp = 0x7f070195;
  
  public static final int material_ic_clear_black_24dp = 0x7f070196;
  
  public static final int material_ic_edit_black_24dp = 0x7f070197;
  
  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f070198;
  
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f070199;
  
  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f07019a;
  
  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f07019b;
  
  public static final int mtrl_dialog_background = 0x7f07019c;
  
  /**
   * Blank final set to 0x7f07019d in the static block, between mtrl_dialog_background (0x019c) and
   * mtrl_ic_arrow_drop_down (0x019e).
   */
  public static final int mtrl_dropdown_arrow;
  
  /**
   * Blank final set to 0x7f07019e, one below mtrl_ic_arrow_drop_up (0x019f), which is declared
   * next.
   */
  public static final int mtrl_ic_arrow_drop_down;
  
  public static final int mtrl_ic_arrow_drop_up = 0x7f07019f;
  
  /**
   * Blank final set to 0x7f0701a0, so the run from 0x019c to 0x01a4 stays consecutive across
   * constant and static-block fields alike.
   */
  public static final int mtrl_ic_cancel;
  
  public static final int mtrl_ic_error = 0x7f0701a1;
  
  public static final int mtrl_popupmenu_background = 0x7f0701a2;
  
  public static final int mtrl_popupmenu_background_dark = 0x7f0701a3;
  
  public static final int mtrl_tabs_default_indicator = 0x7f0701a4;
  
  /**
   * Blank final set to 0x7f0701a6; 0x01a5, between mtrl_tabs_default_indicator and this field, is
   * used by no name here.
   */
  public static final int navigation_empty_icon;
  
  /**
   * The notification entries run consecutively from 0x01a7 to 0x01b2, continuing right after
   * navigation_empty_icon.
   */
  public static final int notification_action_background = 0x7f0701a7;
  
  public static final int notification_bg = 0x7f0701a8;
  
  public static final int notification_bg_low = 0x7f0701a9;
  
  public static final int notification_bg_low_normal = 0x7f0701aa;
  
  public static final int notification_bg_low_pressed = 0x7f0701ab;
  
  public static final int notification_bg_normal = 0x7f0701ac;
  
  public static final int notification_bg_normal_pressed = 0x7f0701ad;
  
  public static final int notification_icon_background = 0x7f0701ae;
  
  public static final int notification_template_icon_bg = 0x7f0701af;
  
  public static final int notification_template_icon_low_bg = 0x7f0701b0;
  
  public static final int notification_tile_bg = 0x7f0701b1;
  
  public static final int notify_panel_notification_icon_bg = 0x7f0701b2;
  
  /**
   * Jump from 0x01b2 to 0x022c; the last three fields run consecutively up to the highest value in
   * the table.
   */
  public static final int test_custom_background = 0x7f07022c;
  
  public static final int tooltip_frame_dark = 0x7f07022d;
  
  /**
   * Highest value, 0x7f07022e; any range check over these ids would use this as its upper bound
   * and abc_ab_share_pack_mtrl_alpha as its lower one.
   */
  public static final int tooltip_frame_light = 0x7f07022e;
  
  // Assigned at class initialization, so these are not compile-time constants
  static
  {
    // Each value fills the slot its declaration position implies, which keeps the whole table
    // ascending and free of duplicates. Changing one here reaches callers without recompiling
    // them, unlike the constants above, whose old values stay inlined in already compiled callers.
    design_password_eye = 0x7f070088;
    mtrl_dropdown_arrow = 0x7f07019d;
    mtrl_ic_arrow_drop_down = 0x7f07019e;
    mtrl_ic_cancel = 0x7f0701a0;
    // Declared before notification_action_background but assigned last; the order of assignments
    // in this block does not matter, because none of these values depends on another field.
    navigation_empty_icon = 0x7f0701a6;
  }
}
