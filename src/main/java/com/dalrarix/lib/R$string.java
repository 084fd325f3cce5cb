/*
 * Maps string resource names to the integer IDs that Android resource lookups take, such as
 * Context.getString, so code can refer to strings without hard-coded numbers. The class only holds
 * constants: nothing is computed or stored at run time, and callers pass these IDs to the
 * framework, which resolves them against the packaged resource table.
 */
package com.dalrarix.lib;

/**
 * Being final, with a private constructor, the class serves purely as a namespace for the
 * constants below.
 */
public final class R$string {
    /**
     * Each value is a compile-time constant, so Java inlines it into every class that reads it;
     * changing a number here takes effect only once those classes are recompiled as well.
     */
    public static final int abc_action_bar_home_description = 0x7f0f0001;
    public static final int abc_action_bar_up_description = 0x7f0f0002;
    public static final int abc_action_menu_overflow_description = 0x7f0f0003;
    public static final int abc_action_mode_done = 0x7f0f0004;
    public static final int abc_activity_chooser_view_see_all = 0x7f0f0005;
    public static final int abc_activitychooserview_choose_application = 0x7f0f0006;
    public static final int abc_capital_off = 0x7f0f0007;
    public static final int abc_capital_on = 0x7f0f0008;
    public static final int abc_menu_alt_shortcut_label = 0x7f0f0009;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0f000a;
    public static final int abc_menu_delete_shortcut_label = 0x7f0f000b;
    public static final int abc_menu_enter_shortcut_label = 0x7f0f000c;
    public static final int abc_menu_function_shortcut_label = 0x7f0f000d;
    public static final int abc_menu_meta_shortcut_label = 0x7f0f000e;
    public static final int abc_menu_shift_shortcut_label = 0x7f0f000f;
    public static final int abc_menu_space_shortcut_label = 0x7f0f0010;
    public static final int abc_menu_sym_shortcut_label = 0x7f0f0011;
    public static final int abc_prepend_shortcut_label = 0x7f0f0012;
    public static final int abc_search_hint = 0x7f0f0013;
    public static final int abc_searchview_description_clear = 0x7f0f0014;
    public static final int abc_searchview_description_query = 0x7f0f0015;
    public static final int abc_searchview_description_search = 0x7f0f0016;
    public static final int abc_searchview_description_submit = 0x7f0f0017;
    public static final int abc_searchview_description_voice = 0x7f0f0018;
    public static final int abc_shareactionprovider_share_with = 0x7f0f0019;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0f001a;
    public static final int abc_toolbar_collapse_description = 0x7f0f001b;
    /**
     * The IDs jump from 0x7f0f001b to 0x7f0f007c here, so the values are not contiguous and no
     * code should derive one ID from another by adding an offset.
     */
    public static final int lib_rate_btn_cancel = 0x7f0f007c;
    public static final int lib_rate_btn_close = 0x7f0f007d;
    public static final int lib_rate_btn_go_market = 0x7f0f007e;
    public static final int lib_rate_btn_rate = 0x7f0f007f;
    public static final int lib_rate_btn_submit = 0x7f0f0080;
    public static final int lib_rate_dialog_tip = 0x7f0f0081;
    public static final int lib_rate_dislike = 0x7f0f0082;
    public static final int lib_rate_feedback_option_1 = 0x7f0f0083;
    public static final int lib_rate_feedback_option_2 = 0x7f0f0084;
    public static final int lib_rate_feedback_option_3 = 0x7f0f0085;
    public static final int lib_rate_feedback_option_4 = 0x7f0f0086;
    /**
     * The name ends in 6 although it directly follows option_4, while its value 0x7f0f0087 is
     * simply the next number after 0x7f0f0086; the suffixes in the names do not track the values.
     */
    public static final int lib_rate_feedback_option_6 = 0x7f0f0087;
    public static final int lib_rate_feedback_title = 0x7f0f0088;
    public static final int lib_rate_five_stars_confirm_tip = 0x7f0f0089;
    public static final int lib_rate_five_stars_tip = 0x7f0f008a;
    public static final int lib_rate_hate_it = 0x7f0f008b;
    public static final int lib_rate_it_is_ok = 0x7f0f008c;
    public static final int lib_rate_leave_feedback = 0x7f0f008d;
    public static final int lib_rate_like_it = 0x7f0f008e;
    public static final int lib_rate_like_you = 0x7f0f008f;
    public static final int lib_rate_love_it = 0x7f0f0090;
    public static final int lib_rate_oh_no = 0x7f0f0091;
    public static final int lib_rate_roboto_medium = 0x7f0f0092;
    public static final int lib_rate_roboto_regular = 0x7f0f0093;
    public static final int lib_rate_thanks_feedback = 0x7f0f0094;
    /**
     * Like every constant here it shares the upper bits 0x7f0f, and only the low bits differ from
     * one entry to the next.
     */
    public static final int search_menu_title = 0x7f0f0112;
    public static final int status_bar_notification_info_overflow = 0x7f0f0158;
    
    /**
     * Blocks instantiation, since the class holds only static constants and has no state of its
     * own.
     */
    private R$string() {}
}
