/*
 * Holds named int constants, one per drawable entry, so callers can pass an identifier around as a
 * plain number instead of a name. Each field is a static final int set from a literal, which makes
 * it a compile-time constant that Java copies into every class that reads it; after a value
 * changes, each dependent class must be recompiled or it keeps the old number. The values are
 * distinct and rise in declaration order, from 2131165192 for the first field to 2131165742 for
 * the last. That range lies wholly below every layout id and every string id.
 */
package app.resources;

/**
 * Основной класс доступа к ресурсам типа drawable
 */
public final class DrawableIds {
    /**
     * Starts a run of consecutive values: each field from here through abc_vector_test is exactly
     * one greater than the field above it, 86 values from 2131165192 to 2131165277.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165192;

    public static final int abc_action_bar_item_background_material = 2131165193;

    /**
     * abc_btn_borderless_material
     */
    public static final int abc_btn_borderless_material = 2131165194;

    public static final int abc_btn_check_material = 2131165195;

    /**
     * The _anim entry sits one step above its static counterpart (2131165195, then 2131165196), so
     * the pair stays adjacent in value as well as in declaration order.
     */
    public static final int abc_btn_check_material_anim = 2131165196;

    /**
     * The 000 and 015 suffixes belong to the names only; the values still advance by one
     * (2131165197, then 2131165198), not by the suffix difference of 15.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165197;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165198;

    /**
     * abc_btn_colored_material
     */
    public static final int abc_btn_colored_material = 2131165199;

    /**
     * abc_btn_default_mtrl_shape
     */
    public static final int abc_btn_default_mtrl_shape = 2131165200;

    public static final int abc_btn_radio_material = 2131165201;

    /**
     * abc_btn_radio_material_anim
     */
    public static final int abc_btn_radio_material_anim = 2131165202;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165203;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165204;

    /**
     * Here too the suffixes 00001 and 00012 do not enter the numbers, and the two values differ by
     * exactly one.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165205;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165206;

    public static final int abc_cab_background_internal_bg = 2131165207;

    /**
     * abc_cab_background_top_material
     */
    public static final int abc_cab_background_top_material = 2131165208;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165209;

    public static final int abc_control_background_material = 2131165210;

    /**
     * abc_dialog_material_background
     */
    public static final int abc_dialog_material_background = 2131165211;

    /**
     * abc_edit_text_material
     */
    public static final int abc_edit_text_material = 2131165212;

    /**
     * abc_ic_ab_back_material
     */
    public static final int abc_ic_ab_back_material = 2131165213;

    /**
     * abc_ic_arrow_drop_right_black_24dp
     */
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165214;

    /**
     * abc_ic_clear_material
     */
    public static final int abc_ic_clear_material = 2131165215;

    /**
     * abc_ic_commit_search_api_mtrl_alpha
     */
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165216;

    /**
     * abc_ic_go_search_api_material
     */
    public static final int abc_ic_go_search_api_material = 2131165217;

    /**
     * abc_ic_menu_copy_mtrl_am_alpha
     */
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165218;

    /**
     * abc_ic_menu_cut_mtrl_alpha
     */
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165219;

    /**
     * abc_ic_menu_overflow_material
     */
    public static final int abc_ic_menu_overflow_material = 2131165220;

    /**
     * abc_ic_menu_paste_mtrl_am_alpha
     */
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165221;

    /**
     * abc_ic_menu_selectall_mtrl_alpha
     */
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165222;

    /**
     * abc_ic_menu_share_mtrl_alpha
     */
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165223;

    /**
     * abc_ic_search_api_material
     */
    public static final int abc_ic_search_api_material = 2131165224;

    /**
     * abc_ic_star_black_16dp
     */
    public static final int abc_ic_star_black_16dp = 2131165225;

    /**
     * abc_ic_star_black_36dp
     */
    public static final int abc_ic_star_black_36dp = 2131165226;

    /**
     * abc_ic_star_black_48dp
     */
    public static final int abc_ic_star_black_48dp = 2131165227;

    /**
     * abc_ic_star_half_black_16dp
     */
    public static final int abc_ic_star_half_black_16dp = 2131165228;

    /**
     * abc_ic_star_half_black_36dp
     */
    public static final int abc_ic_star_half_black_36dp = 2131165229;

    /**
     * abc_ic_star_half_black_48dp
     */
    public static final int abc_ic_star_half_black_48dp = 2131165230;

    /**
     * abc_ic_voice_search_api_material
     */
    public static final int abc_ic_voice_search_api_material = 2131165231;

    /**
     * 2131165232 is 40 above the first field's 2131165192, which matches this field's place as the
     * 41st constant in the unbroken run.
     */
    public static final int abc_item_background_holo_dark = 2131165232;

    public static final int abc_item_background_holo_light = 2131165233;

    public static final int abc_list_divider_material = 2131165234;

    public static final int abc_list_divider_mtrl_alpha = 2131165235;

    public static final int abc_list_focused_holo = 2131165236;

    public static final int abc_list_longpressed_holo = 2131165237;

    /**
     * abc_list_pressed_holo_dark
     */
    public static final int abc_list_pressed_holo_dark = 2131165238;

    /**
     * abc_list_pressed_holo_light
     */
    public static final int abc_list_pressed_holo_light = 2131165239;

    /**
     * Dark and light variants of a selector take adjacent values, dark first (2131165240, then
     * 2131165241), and the disabled and plain selectors below follow the same pattern.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 2131165240;

    public static final int abc_list_selector_background_transition_holo_light = 2131165241;

    public static final int abc_list_selector_disabled_holo_dark = 2131165242;

    public static final int abc_list_selector_disabled_holo_light = 2131165243;

    public static final int abc_list_selector_holo_dark = 2131165244;

    public static final int abc_list_selector_holo_light = 2131165245;

    /**
     * Values keep climbing by one through the mult and ratingbar entries, so no two fields share a
     * number and all of them can appear together as case labels in one switch.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165246;

    /**
     * abc_popup_background_mtrl_mult
     */
    public static final int abc_popup_background_mtrl_mult = 2131165247;

    /**
     * abc_ratingbar_indicator_material
     */
    public static final int abc_ratingbar_indicator_material = 2131165248;

    public static final int abc_ratingbar_material = 2131165249;

    /**
     * abc_ratingbar_small_material
     */
    public static final int abc_ratingbar_small_material = 2131165250;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165251;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165252;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165253;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165254;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165255;

    /**
     * abc_seekbar_thumb_material
     */
    public static final int abc_seekbar_thumb_material = 2131165256;

    public static final int abc_seekbar_tick_mark_material = 2131165257;

    /**
     * abc_seekbar_track_material
     */
    public static final int abc_seekbar_track_material = 2131165258;

    /**
     * abc_spinner_mtrl_am_alpha
     */
    public static final int abc_spinner_mtrl_am_alpha = 2131165259;

    public static final int abc_spinner_textfield_background_material = 2131165260;

    /**
     * abc_switch_thumb_material
     */
    public static final int abc_switch_thumb_material = 2131165261;

    /**
     * abc_switch_track_mtrl_alpha
     */
    public static final int abc_switch_track_mtrl_alpha = 2131165262;

    public static final int abc_tab_indicator_material = 2131165263;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165264;

    public static final int abc_text_cursor_material = 2131165265;

    /**
     * The six text_select_handle fields take 2131165266 through 2131165271, and each dark value is
     * one below its light twin.
     */
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165266;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165267;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165268;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165269;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165270;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165271;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165272;

    public static final int abc_textfield_default_mtrl_alpha = 2131165273;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165274;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165275;

    /**
     * abc_textfield_search_material
     */
    public static final int abc_textfield_search_material = 2131165276;

    /**
     * abc_vector_test
     */
    public static final int abc_vector_test = 2131165277;

    /**
     * The numbering jumps here: abc_vector_test ends at 2131165277 and this field is 2131165287,
     * so the nine values in between belong to no field in this class. Code must not derive one id
     * from another by adding an offset across such a jump.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165287;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165288;

    public static final int btn_checkbox_unchecked_mtrl = 2131165289;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165290;

    /**
     * The radio entries continue the same eight-value run, 2131165287 to 2131165294, which
     * alternates a static state with its animation.
     */
    public static final int btn_radio_off_mtrl = 2131165291;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131165292;

    public static final int btn_radio_on_mtrl = 2131165293;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131165294;

    /**
     * Another jump, from 2131165294 to 2131165607, a difference of 313; the twelve notification
     * fields that follow are consecutive again up to 2131165618.
     */
    public static final int notification_action_background = 2131165607;

    public static final int notification_bg = 2131165608;

    public static final int notification_bg_low = 2131165609;

    public static final int notification_bg_low_normal = 2131165610;

    public static final int notification_bg_low_pressed = 2131165611;

    public static final int notification_bg_normal = 2131165612;

    public static final int notification_bg_normal_pressed = 2131165613;

    public static final int notification_icon_background = 2131165614;

    public static final int notification_template_icon_bg = 2131165615;

    public static final int notification_template_icon_low_bg = 2131165616;

    public static final int notification_tile_bg = 2131165617;

    public static final int notify_panel_notification_icon_bg = 2131165618;

    /**
     * Last jump, from 2131165618 to 2131165741; the two tooltip fields are consecutive, and
     * 2131165742 below is the largest value in the class.
     */
    public static final int tooltip_frame_dark = 2131165741;

    public static final int tooltip_frame_light = 2131165742;
}
