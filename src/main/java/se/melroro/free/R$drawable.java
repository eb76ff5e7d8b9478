/*
 * Holds 487 Android drawable resource IDs as public static final int fields, one per drawable
 * name, with no methods and no state beyond those constants. Code reads a field by name to get the
 * int that the platform's resource lookup takes for that drawable. The values run from 0x7f08003d
 * to 0x7f080223 with no gaps, rising by exactly one per field in the order the fields are written.
 * The names are written in ascending character order, so a field's position in the name order also
 * fixes its value.
 */
package se.melroro.free;

/**
 * Being final, the class cannot be subclassed, and because every member is static, callers use the
 * fields through the class name without creating an instance.
 */
public final class R$drawable {
  /**
   * The lowest value in the class. The field at zero-based position k holds 0x7f08003d + k; for
   * example, position 10 gives 0x3d + 10 = 0x47, which is the value of abc_btn_radio_material_anim
   * further down.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08003d;
  
  /**
   * Each field is static final with a constant initializer, so Java treats it as a compile-time
   * constant and copies the number into any class that reads it. If a value here changes, classes
   * compiled against the old value keep the old number until they are compiled again.
   */
  public static final int abc_action_bar_item_background_material = 0x7f08003e;
  
  public static final int abc_btn_borderless_material = 0x7f08003f;
  
  public static final int abc_btn_check_material = 0x7f080040;
  
  /**
   * A name that is a prefix of another sorts first, so abc_btn_check_material comes before
   * abc_btn_check_material_anim, and that order makes its value smaller by one.
   */
  public static final int abc_btn_check_material_anim = 0x7f080041;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080042;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080043;
  
  public static final int abc_btn_colored_material = 0x7f080044;
  
  /**
   * Every value is distinct because each is one more than the one before it. That lets these
   * constants serve as case labels in a single Java switch, where duplicate labels would be a
   * compile error.
   */
  public static final int abc_btn_default_mtrl_shape = 0x7f080045;
  
  public static final int abc_btn_radio_material = 0x7f080046;
  
  public static final int abc_btn_radio_material_anim = 0x7f080047;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080048;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080049;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08004a;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08004b;
  
  /**
   * Position 15 in the list: 0x3d + 15 = 61 + 15 = 76 = 0x4c, which matches the literal and
   * confirms there is no gap up to here.
   */
  public static final int abc_cab_background_internal_bg = 0x7f08004c;
  
  public static final int abc_cab_background_top_material = 0x7f08004d;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f08004e;
  
  public static final int abc_control_background_material = 0x7f08004f;
  
  public static final int abc_dialog_material_background = 0x7f080050;
  
  public static final int abc_edit_text_material = 0x7f080051;
  
  /**
   * An underscore sorts before any lowercase letter, so abc_ic_ab_back_material comes right after
   * abc_edit_text_material and before the other abc_ic_ names.
   */
  public static final int abc_ic_ab_back_material = 0x7f080052;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080053;
  
  public static final int abc_ic_clear_material = 0x7f080054;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080055;
  
  public static final int abc_ic_go_search_api_material = 0x7f080056;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080057;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080058;
  
  public static final int abc_ic_menu_overflow_material = 0x7f080059;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08005a;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08005b;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08005c;
  
  public static final int abc_ic_search_api_material = 0x7f08005d;
  
  public static final int abc_ic_voice_search_api_material = 0x7f08005e;
  
  public static final int abc_item_background_holo_dark = 0x7f08005f;
  
  public static final int abc_item_background_holo_light = 0x7f080060;
  
  public static final int abc_list_divider_material = 0x7f080061;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f080062;
  
  public static final int abc_list_focused_holo = 0x7f080063;
  
  public static final int abc_list_longpressed_holo = 0x7f080064;
  
  public static final int abc_list_pressed_holo_dark = 0x7f080065;
  
  public static final int abc_list_pressed_holo_light = 0x7f080066;
  
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080067;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080068;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080069;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f08006a;
  
  public static final int abc_list_selector_holo_dark = 0x7f08006b;
  
  public static final int abc_list_selector_holo_light = 0x7f08006c;
  
  /**
   * Position 48: 61 + 48 = 109 = 0x6d, so the value still equals the base plus its zero-based
   * position.
   */
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08006d;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f08006e;
  
  public static final int abc_ratingbar_indicator_material = 0x7f08006f;
  
  public static final int abc_ratingbar_material = 0x7f080070;
  
  public static final int abc_ratingbar_small_material = 0x7f080071;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080072;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080073;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080074;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080075;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080076;
  
  public static final int abc_seekbar_thumb_material = 0x7f080077;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f080078;
  
  public static final int abc_seekbar_track_material = 0x7f080079;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f08007a;
  
  public static final int abc_spinner_textfield_background_material = 0x7f08007b;
  
  public static final int abc_star_black_48dp = 0x7f08007c;
  
  public static final int abc_star_half_black_48dp = 0x7f08007d;
  
  public static final int abc_switch_thumb_material = 0x7f08007e;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f08007f;
  
  public static final int abc_tab_indicator_material = 0x7f080080;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080081;
  
  /**
   * abc_text_cursor_material and the two abc_text_select_ fields come before every abc_textfield_
   * field, because the underscore after "text" sorts before the letter f.
   */
  public static final int abc_text_cursor_material = 0x7f080082;
  
  public static final int abc_text_select_handle_left_mtrl = 0x7f080083;
  
  public static final int abc_text_select_handle_middle_mtrl = 0x7f080084;
  
  public static final int abc_text_select_handle_right_mtrl = 0x7f080085;
  
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080086;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080087;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080088;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080089;
  
  public static final int abc_textfield_search_material = 0x7f08008a;
  
  /**
   * Position 78: 61 + 78 = 139 = 0x8b, the last field before the next name prefix begins.
   */
  public static final int abc_vector_test = 0x7f08008b;
  
  /**
   * Position 79, so this is the 80th field: 61 + 79 = 140 = 0x8c. The values keep counting up
   * across the change of prefix with no jump.
   */
  public static final int admob_close_button_black_circle_white_cross = 0x7f08008c;
  
  public static final int admob_close_button_white_circle_black_cross = 0x7f08008d;
  
  public static final int admob_close_button_white_cross = 0x7f08008e;
  
  /**
   * Names beginning "al_" sort before "alarm" and "alert" because the underscore after "al" is
   * lower than the letter a. These fields therefore get smaller values than alarm_notification
   * below.
   */
  public static final int al_exo_controls_fastforward = 0x7f08008f;
  
  public static final int al_exo_controls_fullscreen_enter = 0x7f080090;
  
  public static final int al_exo_controls_fullscreen_exit = 0x7f080091;
  
  public static final int al_exo_controls_next = 0x7f080092;
  
  public static final int al_exo_controls_pause = 0x7f080093;
  
  public static final int al_exo_controls_play = 0x7f080094;
  
  public static final int al_exo_controls_previous = 0x7f080095;
  
  public static final int al_exo_controls_repeat_all = 0x7f080096;
  
  public static final int al_exo_controls_repeat_off = 0x7f080097;
  
  public static final int al_exo_controls_repeat_one = 0x7f080098;
  
  public static final int al_exo_controls_rewind = 0x7f080099;
  
  public static final int al_exo_controls_shuffle_off = 0x7f08009a;
  
  public static final int al_exo_controls_shuffle_on = 0x7f08009b;
  
  public static final int al_exo_controls_vr = 0x7f08009c;
  
  public static final int al_exo_notification_fastforward = 0x7f08009d;
  
  public static final int al_exo_notification_next = 0x7f08009e;
  
  public static final int al_exo_notification_pause = 0x7f08009f;
  
  public static final int al_exo_notification_play = 0x7f0800a0;
  
  public static final int al_exo_notification_previous = 0x7f0800a1;
  
  public static final int al_exo_notification_rewind = 0x7f0800a2;
  
  public static final int al_exo_notification_small_icon = 0x7f0800a3;
  
  public static final int al_exo_notification_stop = 0x7f0800a4;
  
  /**
   * The "al_exo_styled_" fields follow every "al_exo_notification_" field because s sorts after n.
   * Within the group, fields are again ordered character by character.
   */
  public static final int al_exo_styled_controls_audiotrack = 0x7f0800a5;
  
  public static final int al_exo_styled_controls_check = 0x7f0800a6;
  
  public static final int al_exo_styled_controls_fastforward = 0x7f0800a7;
  
  public static final int al_exo_styled_controls_fullscreen_enter = 0x7f0800a8;
  
  public static final int al_exo_styled_controls_fullscreen_exit = 0x7f0800a9;
  
  public static final int al_exo_styled_controls_next = 0x7f0800aa;
  
  public static final int al_exo_styled_controls_overflow_hide = 0x7f0800ab;
  
  public static final int al_exo_styled_controls_overflow_show = 0x7f0800ac;
  
  public static final int al_exo_styled_controls_pause = 0x7f0800ad;
  
  public static final int al_exo_styled_controls_play = 0x7f0800ae;
  
  public static final int al_exo_styled_controls_previous = 0x7f0800af;
  
  public static final int al_exo_styled_controls_repeat_all = 0x7f0800b0;
  
  public static final int al_exo_styled_controls_repeat_off = 0x7f0800b1;
  
  public static final int al_exo_styled_controls_repeat_one = 0x7f0800b2;
  
  public static final int al_exo_styled_controls_rewind = 0x7f0800b3;
  
  public static final int al_exo_styled_controls_settings = 0x7f0800b4;
  
  public static final int al_exo_styled_controls_shuffle_off = 0x7f0800b5;
  
  public static final int al_exo_styled_controls_shuffle_on = 0x7f0800b6;
  
  public static final int al_exo_styled_controls_speed = 0x7f0800b7;
  
  public static final int al_exo_styled_controls_subtitle_off = 0x7f0800b8;
  
  public static final int al_exo_styled_controls_subtitle_on = 0x7f0800b9;
  
  public static final int al_exo_styled_controls_vr = 0x7f0800ba;
  
  /**
   * Position 126: 61 + 126 = 187 = 0xbb. It comes after the last "al_exo_" field for the
   * underscore-before-letter reason above.
   */
  public static final int alarm_notification = 0x7f0800bb;
  
  public static final int alert_circle_outline = 0x7f0800bc;
  
  public static final int applovin_consent_flow_gdpr_flow_switch_thumb = 0x7f0800bd;
  
  public static final int applovin_consent_flow_gdpr_flow_switch_track = 0x7f0800be;
  
  public static final int applovin_consent_flow_gdpr_positive_button_background = 0x7f0800bf;
  
  public static final int applovin_consent_flow_gdpr_rounded_background = 0x7f0800c0;
  
  public static final int applovin_creative_debugger_report_ad_rounded_button = 0x7f0800c1;
  
  /**
   * The "_exo_edit_" name sorts before "_exo_ic_", and "_exo_ic_" names come before "_exo_icon_"
   * names because the underscore after "ic" is lower than the letter o.
   */
  public static final int applovin_exo_edit_mode_logo = 0x7f0800c2;
  
  public static final int applovin_exo_ic_audiotrack = 0x7f0800c3;
  
  public static final int applovin_exo_ic_check = 0x7f0800c4;
  
  public static final int applovin_exo_ic_chevron_left = 0x7f0800c5;
  
  public static final int applovin_exo_ic_chevron_right = 0x7f0800c6;
  
  public static final int applovin_exo_ic_default_album_image = 0x7f0800c7;
  
  public static final int applovin_exo_ic_forward = 0x7f0800c8;
  
  public static final int applovin_exo_ic_fullscreen_enter = 0x7f0800c9;
  
  public static final int applovin_exo_ic_fullscreen_exit = 0x7f0800ca;
  
  public static final int applovin_exo_ic_pause_circle_filled = 0x7f0800cb;
  
  public static final int applovin_exo_ic_play_circle_filled = 0x7f0800cc;
  
  public static final int applovin_exo_ic_rewind = 0x7f0800cd;
  
  public static final int applovin_exo_ic_settings = 0x7f0800ce;
  
  public static final int applovin_exo_ic_skip_next = 0x7f0800cf;
  
  public static final int applovin_exo_ic_skip_previous = 0x7f0800d0;
  
  public static final int applovin_exo_ic_speed = 0x7f0800d1;
  
  public static final int applovin_exo_ic_subtitle_off = 0x7f0800d2;
  
  public static final int applovin_exo_ic_subtitle_on = 0x7f0800d3;
  
  /**
   * "_exo_icon_" fields start here, right after the last "_exo_ic_" field, for the same underscore
   * rule.
   */
  public static final int applovin_exo_icon_circular_play = 0x7f0800d4;
  
  public static final int applovin_exo_icon_fastforward = 0x7f0800d5;
  
  public static final int applovin_exo_icon_fullscreen_enter = 0x7f0800d6;
  
  public static final int applovin_exo_icon_fullscreen_exit = 0x7f0800d7;
  
  public static final int applovin_exo_icon_next = 0x7f0800d8;
  
  public static final int applovin_exo_icon_pause = 0x7f0800d9;
  
  public static final int applovin_exo_icon_play = 0x7f0800da;
  
  public static final int applovin_exo_icon_previous = 0x7f0800db;
  
  public static final int applovin_exo_icon_repeat_all = 0x7f0800dc;
  
  public static final int applovin_exo_icon_repeat_off = 0x7f0800dd;
  
  public static final int applovin_exo_icon_repeat_one = 0x7f0800de;
  
  public static final int applovin_exo_icon_rewind = 0x7f0800df;
  
  public static final int applovin_exo_icon_shuffle_off = 0x7f0800e0;
  
  public static final int applovin_exo_icon_shuffle_on = 0x7f0800e1;
  
  public static final int applovin_exo_icon_stop = 0x7f0800e2;
  
  public static final int applovin_exo_icon_vr = 0x7f0800e3;
  
  public static final int applovin_exo_rounded_rectangle = 0x7f0800e4;
  
  public static final int applovin_ic_baseline_add_circle_outline = 0x7f0800e5;
  
  public static final int applovin_ic_check_mark_bordered = 0x7f0800e6;
  
  public static final int applovin_ic_check_mark_borderless = 0x7f0800e7;
  
  public static final int applovin_ic_disclosure_arrow = 0x7f0800e8;
  
  /**
   * A run of "_ic_mediation_" fields in plain alphabetical order of the final word. Together they
   * use 30 consecutive values, 0x7f0800e9 through 0x7f080106 inclusive.
   */
  public static final int applovin_ic_mediation_adcolony = 0x7f0800e9;
  
  public static final int applovin_ic_mediation_admob = 0x7f0800ea;
  
  public static final int applovin_ic_mediation_amazon_marketplace = 0x7f0800eb;
  
  public static final int applovin_ic_mediation_applovin = 0x7f0800ec;
  
  public static final int applovin_ic_mediation_bidmachine = 0x7f0800ed;
  
  public static final int applovin_ic_mediation_chartboost = 0x7f0800ee;
  
  public static final int applovin_ic_mediation_criteo = 0x7f0800ef;
  
  public static final int applovin_ic_mediation_facebook = 0x7f0800f0;
  
  public static final int applovin_ic_mediation_fyber = 0x7f0800f1;
  
  public static final int applovin_ic_mediation_google_ad_manager = 0x7f0800f2;
  
  public static final int applovin_ic_mediation_hyprmx = 0x7f0800f3;
  
  public static final int applovin_ic_mediation_inmobi = 0x7f0800f4;
  
  public static final int applovin_ic_mediation_ironsource = 0x7f0800f5;
  
  public static final int applovin_ic_mediation_line = 0x7f0800f6;
  
  public static final int applovin_ic_mediation_maio = 0x7f0800f7;
  
  public static final int applovin_ic_mediation_mintegral = 0x7f0800f8;
  
  public static final int applovin_ic_mediation_mobilefuse = 0x7f0800f9;
  
  public static final int applovin_ic_mediation_mytarget = 0x7f0800fa;
  
  public static final int applovin_ic_mediation_nend = 0x7f0800fb;
  
  public static final int applovin_ic_mediation_ogury_presage = 0x7f0800fc;
  
  public static final int applovin_ic_mediation_pangle = 0x7f0800fd;
  
  public static final int applovin_ic_mediation_placeholder = 0x7f0800fe;
  
  public static final int applovin_ic_mediation_smaato = 0x7f0800ff;
  
  public static final int applovin_ic_mediation_tapjoy = 0x7f080100;
  
  public static final int applovin_ic_mediation_tiktok = 0x7f080101;
  
  public static final int applovin_ic_mediation_unity = 0x7f080102;
  
  public static final int applovin_ic_mediation_verve = 0x7f080103;
  
  public static final int applovin_ic_mediation_vungle = 0x7f080104;
  
  public static final int applovin_ic_mediation_yandex = 0x7f080105;
  
  /**
   * "_ic_mute_to_unmute" comes after every "_ic_mediation_" field because after "m", the letter u
   * sorts after e.
   */
  public static final int applovin_ic_mute_to_unmute = 0x7f080106;
  
  public static final int applovin_ic_pause_icon = 0x7f080107;
  
  public static final int applovin_ic_play_icon = 0x7f080108;
  
  public static final int applovin_ic_privacy_icon = 0x7f080109;
  
  public static final int applovin_ic_privacy_icon_layered_list = 0x7f08010a;
  
  public static final int applovin_ic_replay_icon = 0x7f08010b;
  
  public static final int applovin_ic_unmute_to_mute = 0x7f08010c;
  
  public static final int applovin_ic_warning = 0x7f08010d;
  
  public static final int applovin_ic_warning_outline = 0x7f08010e;
  
  public static final int applovin_ic_white_small = 0x7f08010f;
  
  public static final int applovin_ic_x_mark = 0x7f080110;
  
  public static final int applovin_rounded_black_background = 0x7f080111;
  
  public static final int applovin_rounded_button = 0x7f080112;
  
  public static final int applovin_rounded_text_view_border = 0x7f080113;
  
  /**
   * Position 215: 61 + 215 = 276 = 0x114. The field leaves the block above because r sorts after p
   * at the second letter.
   */
  public static final int arrowforward = 0x7f080114;
  
  public static final int avd_hide_password = 0x7f080115;
  
  public static final int avd_show_password = 0x7f080116;
  
  public static final int backdrop_rounded_background = 0x7f080117;
  
  /**
   * The "background_kitkat_" colours are listed alphabetically, then "background_oval", then the
   * "background_standard_" colours, since k < o < s.
   */
  public static final int background_kitkat_black = 0x7f080118;
  
  public static final int background_kitkat_blue = 0x7f080119;
  
  public static final int background_kitkat_gray = 0x7f08011a;
  
  public static final int background_kitkat_green = 0x7f08011b;
  
  public static final int background_kitkat_orange = 0x7f08011c;
  
  public static final int background_kitkat_purple = 0x7f08011d;
  
  public static final int background_kitkat_red = 0x7f08011e;
  
  public static final int background_kitkat_white = 0x7f08011f;
  
  public static final int background_oval = 0x7f080120;
  
  /**
   * background_oval2 comes right after background_oval, because a name that is a whole prefix of
   * another sorts first.
   */
  public static final int background_oval2 = 0x7f080121;
  
  public static final int background_standard_black = 0x7f080122;
  
  public static final int background_standard_blue = 0x7f080123;
  
  public static final int background_standard_gray = 0x7f080124;
  
  public static final int background_standard_green = 0x7f080125;
  
  public static final int background_standard_orange = 0x7f080126;
  
  public static final int background_standard_purple = 0x7f080127;
  
  public static final int background_standard_red = 0x7f080128;
  
  public static final int background_standard_white = 0x7f080129;
  
  /**
   * btn_checkbox_ fields precede btn_radio_ fields (c < r). Within each pair, the plain state
   * comes before its animation variant, because the shorter shared text ends first or sorts lower.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f08012a;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08012b;
  
  public static final int btn_checkbox_unchecked_mtrl = 0x7f08012c;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08012d;
  
  public static final int btn_radio_off_mtrl = 0x7f08012e;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08012f;
  
  public static final int btn_radio_on_mtrl = 0x7f080130;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080131;
  
  /**
   * Position 245: 61 + 245 = 306 = 0x132, the start of a run of "common_" names ordered by their
   * later words.
   */
  public static final int common_full_open_on_phone = 0x7f080132;
  
  public static final int common_google_signin_btn_icon_dark = 0x7f080133;
  
  public static final int common_google_signin_btn_icon_dark_focused = 0x7f080134;
  
  public static final int common_google_signin_btn_icon_dark_normal = 0x7f080135;
  
  public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f080136;
  
  public static final int common_google_signin_btn_icon_disabled = 0x7f080137;
  
  public static final int common_google_signin_btn_icon_light = 0x7f080138;
  
  public static final int common_google_signin_btn_icon_light_focused = 0x7f080139;
  
  public static final int common_google_signin_btn_icon_light_normal = 0x7f08013a;
  
  public static final int common_google_signin_btn_icon_light_normal_background = 0x7f08013b;
  
  public static final int common_google_signin_btn_text_dark = 0x7f08013c;
  
  public static final int common_google_signin_btn_text_dark_focused = 0x7f08013d;
  
  public static final int common_google_signin_btn_text_dark_normal = 0x7f08013e;
  
  public static final int common_google_signin_btn_text_dark_normal_background = 0x7f08013f;
  
  public static final int common_google_signin_btn_text_disabled = 0x7f080140;
  
  public static final int common_google_signin_btn_text_light = 0x7f080141;
  
  public static final int common_google_signin_btn_text_light_focused = 0x7f080142;
  
  public static final int common_google_signin_btn_text_light_normal = 0x7f080143;
  
  public static final int common_google_signin_btn_text_light_normal_background = 0x7f080144;
  
  /**
   * compat_splash_screen precedes compat_splash_screen_no_icon_background because it is a prefix
   * of that name.
   */
  public static final int compat_splash_screen = 0x7f080145;
  
  public static final int compat_splash_screen_no_icon_background = 0x7f080146;
  
  public static final int design_fab_background = 0x7f080147;
  
  public static final int design_ic_visibility = 0x7f080148;
  
  public static final int design_ic_visibility_off = 0x7f080149;
  
  public static final int design_password_eye = 0x7f08014a;
  
  public static final int design_snackbar_background = 0x7f08014b;
  
  public static final int drawer_list_selector = 0x7f08014c;
  
  public static final int eye = 0x7f08014d;
  
  public static final int gnt_rounded_corners_shape = 0x7f08014e;
  
  public static final int googleg_disabled_color_18 = 0x7f08014f;
  
  public static final int googleg_standard_color_18 = 0x7f080150;
  
  /**
   * "i_" names sort before every "ic_" name because the underscore after i is lower than the
   * letter c. Position 276: 61 + 276 = 337 = 0x151.
   */
  public static final int i_billig_small = 0x7f080151;
  
  public static final int i_chevron_large_down_to_up_animation = 0x7f080152;
  
  public static final int i_chevron_large_up_to_down_animation = 0x7f080153;
  
  public static final int i_matchning_small = 0x7f080154;
  
  public static final int i_snabb_small = 0x7f080155;
  
  /**
   * First of the "ic_" fields, at position 281: 61 + 281 = 342 = 0x156. The group runs to ic_time,
   * 0x7f08019e.
   */
  public static final int ic_account_circle_black_24dp = 0x7f080156;
  
  public static final int ic_action_filter = 0x7f080157;
  
  public static final int ic_add = 0x7f080158;
  
  public static final int ic_arrow_back_black_24 = 0x7f080159;
  
  public static final int ic_arrow_back_white_24dp = 0x7f08015a;
  
  public static final int ic_arrow_close_up = 0x7f08015b;
  
  public static final int ic_arrow_drop_down = 0x7f08015c;
  
  public static final int ic_bar = 0x7f08015d;
  
  public static final int ic_book = 0x7f08015e;
  
  public static final int ic_calendar = 0x7f08015f;
  
  public static final int ic_call_answer = 0x7f080160;
  
  public static final int ic_call_answer_low = 0x7f080161;
  
  public static final int ic_call_answer_video = 0x7f080162;
  
  public static final int ic_call_answer_video_low = 0x7f080163;
  
  public static final int ic_call_decline = 0x7f080164;
  
  public static final int ic_call_decline_low = 0x7f080165;
  
  public static final int ic_call_made = 0x7f080166;
  
  public static final int ic_camera = 0x7f080167;
  
  public static final int ic_cart = 0x7f080168;
  
  public static final int ic_check = 0x7f080169;
  
  /**
   * ic_check_circle_2 sits between ic_check and ic_chevron_right. Comparing "check_" with
   * "chevron" at the third letter, c sorts before e, so it stays with the check names.
   */
  public static final int ic_check_circle_2 = 0x7f08016a;
  
  public static final int ic_chevron_right = 0x7f08016b;
  
  /**
   * ic_clear_black_24, ic_clock_black_24dp and ic_close are ordered by their third letter (e < o),
   * and then "clock" before "close" because c < s.
   */
  public static final int ic_clear_black_24 = 0x7f08016c;
  
  public static final int ic_clock_black_24dp = 0x7f08016d;
  
  public static final int ic_close = 0x7f08016e;
  
  public static final int ic_content_copy_black_24dp = 0x7f08016f;
  
  public static final int ic_delete = 0x7f080170;
  
  public static final int ic_drag_handle = 0x7f080171;
  
  public static final int ic_email_outline = 0x7f080172;
  
  public static final int ic_event_available = 0x7f080173;
  
  public static final int ic_event_grey_700_36dp = 0x7f080174;
  
  public static final int ic_exit_fullscreen = 0x7f080175;
  
  public static final int ic_eyeclosed = 0x7f080176;
  
  public static final int ic_facebook_black_copy = 0x7f080177;
  
  public static final int ic_google_color = 0x7f080178;
  
  public static final int ic_heart = 0x7f080179;
  
  public static final int ic_help_outline_black_18dp = 0x7f08017a;
  
  public static final int ic_i_chevron_large_down = 0x7f08017b;
  
  public static final int ic_i_chevron_large_up = 0x7f08017c;
  
  public static final int ic_keyboard_black_24dp = 0x7f08017d;
  
  public static final int ic_launcher_foreground = 0x7f08017e;
  
  public static final int ic_list = 0x7f08017f;
  
  public static final int ic_local_activity = 0x7f080180;
  
  public static final int ic_lock_outline = 0x7f080181;
  
  /**
   * "ic_m3_" fields come before "ic_menu_" because the digit 3 sorts before any letter.
   */
  public static final int ic_m3_chip_check = 0x7f080182;
  
  public static final int ic_m3_chip_checked_circle = 0x7f080183;
  
  public static final int ic_m3_chip_close = 0x7f080184;
  
  public static final int ic_menu_manual_sort = 0x7f080185;
  
  public static final int ic_mic = 0x7f080186;
  
  public static final int ic_minus_small = 0x7f080187;
  
  public static final int ic_more = 0x7f080188;
  
  public static final int ic_mtrl_checked_circle = 0x7f080189;
  
  public static final int ic_mtrl_chip_checked_black = 0x7f08018a;
  
  public static final int ic_mtrl_chip_checked_circle = 0x7f08018b;
  
  public static final int ic_mtrl_chip_close_circle = 0x7f08018c;
  
  public static final int ic_not_interested_black_24dp = 0x7f08018d;
  
  public static final int ic_onni_jumpy = 0x7f08018e;
  
  public static final int ic_pen = 0x7f08018f;
  
  public static final int ic_person = 0x7f080190;
  
  /**
   * ic_plus_one_white_24dp precedes ic_plus_small because o < s after the shared "ic_plus_".
   */
  public static final int ic_plus_one_white_24dp = 0x7f080191;
  
  public static final int ic_plus_small = 0x7f080192;
  
  public static final int ic_premium = 0x7f080193;
  
  public static final int ic_questionmark = 0x7f080194;
  
  public static final int ic_recipe_book_no_number = 0x7f080195;
  
  public static final int ic_refresh = 0x7f080196;
  
  public static final int ic_search = 0x7f080197;
  
  public static final int ic_search_black_24 = 0x7f080198;
  
  public static final int ic_select_all = 0x7f080199;
  
  public static final int ic_settings_wrench = 0x7f08019a;
  
  public static final int ic_share_black_24dp = 0x7f08019b;
  
  public static final int ic_sort = 0x7f08019c;
  
  public static final int ic_stat_action_alarm_off = 0x7f08019d;
  
  public static final int ic_time = 0x7f08019e;
  
  /**
   * icon_background follows every "ic_" field because the underscore after "ic" is lower than the
   * letter o. Position 354: 61 + 354 = 415 = 0x19f.
   */
  public static final int icon_background = 0x7f08019f;
  
  /**
   * The "icon_dark_" fields and the "icon_light_" fields below use the same eight suffixes in the
   * same alphabetical order. A suffix's value in the light set is always eight more than in the
   * dark set, for example 0x7f0801a0 and 0x7f0801a8.
   */
  public static final int icon_dark_edit = 0x7f0801a0;
  
  public static final int icon_dark_exit = 0x7f0801a1;
  
  public static final int icon_dark_info = 0x7f0801a2;
  
  public static final int icon_dark_redo = 0x7f0801a3;
  
  public static final int icon_dark_refresh = 0x7f0801a4;
  
  public static final int icon_dark_save = 0x7f0801a5;
  
  public static final int icon_dark_share = 0x7f0801a6;
  
  public static final int icon_dark_undo = 0x7f0801a7;
  
  public static final int icon_light_edit = 0x7f0801a8;
  
  public static final int icon_light_exit = 0x7f0801a9;
  
  public static final int icon_light_info = 0x7f0801aa;
  
  public static final int icon_light_redo = 0x7f0801ab;
  
  public static final int icon_light_refresh = 0x7f0801ac;
  
  public static final int icon_light_save = 0x7f0801ad;
  
  public static final int icon_light_share = 0x7f0801ae;
  
  public static final int icon_light_undo = 0x7f0801af;
  
  public static final int ikon_matchning = 0x7f0801b0;
  
  public static final int ikon_pengar = 0x7f0801b1;
  
  public static final int ikon_snabbast = 0x7f0801b2;
  
  public static final int launch_screen = 0x7f0801b3;
  
  public static final int light_button_text_selector = 0x7f0801b4;
  
  public static final int list_divider = 0x7f0801b5;
  
  /**
   * "m3_" names come before "material_" because the digit 3 sorts below the letter a. Position
   * 377: 61 + 377 = 438 = 0x1b6.
   */
  public static final int m3_appbar_background = 0x7f0801b6;
  
  public static final int m3_avd_hide_password = 0x7f0801b7;
  
  public static final int m3_avd_show_password = 0x7f0801b8;
  
  public static final int m3_bottom_sheet_drag_handle = 0x7f0801b9;
  
  public static final int m3_password_eye = 0x7f0801ba;
  
  public static final int m3_popupmenu_background_overlay = 0x7f0801bb;
  
  public static final int m3_radiobutton_ripple = 0x7f0801bc;
  
  public static final int m3_selection_control_ripple = 0x7f0801bd;
  
  public static final int m3_tabs_background = 0x7f0801be;
  
  public static final int m3_tabs_line_indicator = 0x7f0801bf;
  
  public static final int m3_tabs_rounded_line_indicator = 0x7f0801c0;
  
  public static final int m3_tabs_transparent_background = 0x7f0801c1;
  
  public static final int material_cursor_drawable = 0x7f0801c2;
  
  public static final int material_ic_calendar_black_24dp = 0x7f0801c3;
  
  public static final int material_ic_clear_black_24dp = 0x7f0801c4;
  
  public static final int material_ic_edit_black_24dp = 0x7f0801c5;
  
  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0801c6;
  
  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0801c7;
  
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0801c8;
  
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0801c9;
  
  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0801ca;
  
  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0801cb;
  
  /**
   * melroro falls between the "material_" and "mtrl_" fields because e sorts between a and t at
   * the second letter.
   */
  public static final int melroro = 0x7f0801cc;
  
  public static final int mtrl_bottomsheet_drag_handle = 0x7f0801cd;
  
  /**
   * mtrl_checkbox_button is a prefix of the names after it and sorts first. The "_icon_" variants
   * then come before "_unchecked_checked" because i < u.
   */
  public static final int mtrl_checkbox_button = 0x7f0801ce;
  
  public static final int mtrl_checkbox_button_checked_unchecked = 0x7f0801cf;
  
  public static final int mtrl_checkbox_button_icon = 0x7f0801d0;
  
  public static final int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f0801d1;
  
  public static final int mtrl_checkbox_button_icon_checked_unchecked = 0x7f0801d2;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f0801d3;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f0801d4;
  
  public static final int mtrl_checkbox_button_icon_unchecked_checked = 0x7f0801d5;
  
  public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f0801d6;
  
  public static final int mtrl_checkbox_button_unchecked_checked = 0x7f0801d7;
  
  public static final int mtrl_dialog_background = 0x7f0801d8;
  
  public static final int mtrl_dropdown_arrow = 0x7f0801d9;
  
  public static final int mtrl_ic_arrow_drop_down = 0x7f0801da;
  
  public static final int mtrl_ic_arrow_drop_up = 0x7f0801db;
  
  public static final int mtrl_ic_cancel = 0x7f0801dc;
  
  public static final int mtrl_ic_check_mark = 0x7f0801dd;
  
  public static final int mtrl_ic_checkbox_checked = 0x7f0801de;
  
  public static final int mtrl_ic_checkbox_unchecked = 0x7f0801df;
  
  public static final int mtrl_ic_error = 0x7f0801e0;
  
  public static final int mtrl_ic_indeterminate = 0x7f0801e1;
  
  public static final int mtrl_navigation_bar_item_background = 0x7f0801e2;
  
  public static final int mtrl_popupmenu_background = 0x7f0801e3;
  
  public static final int mtrl_popupmenu_background_overlay = 0x7f0801e4;
  
  /**
   * The bare mtrl_switch_thumb comes before its suffixed variants. Each variant pair is ordered by
   * its next word, so "checked" precedes "pressed", which precedes "unchecked".
   */
  public static final int mtrl_switch_thumb = 0x7f0801e5;
  
  public static final int mtrl_switch_thumb_checked = 0x7f0801e6;
  
  public static final int mtrl_switch_thumb_checked_pressed = 0x7f0801e7;
  
  public static final int mtrl_switch_thumb_checked_unchecked = 0x7f0801e8;
  
  public static final int mtrl_switch_thumb_pressed = 0x7f0801e9;
  
  public static final int mtrl_switch_thumb_pressed_checked = 0x7f0801ea;
  
  public static final int mtrl_switch_thumb_pressed_unchecked = 0x7f0801eb;
  
  public static final int mtrl_switch_thumb_unchecked = 0x7f0801ec;
  
  public static final int mtrl_switch_thumb_unchecked_checked = 0x7f0801ed;
  
  public static final int mtrl_switch_thumb_unchecked_pressed = 0x7f0801ee;
  
  public static final int mtrl_switch_track = 0x7f0801ef;
  
  public static final int mtrl_switch_track_decoration = 0x7f0801f0;
  
  public static final int mtrl_tabs_default_indicator = 0x7f0801f1;
  
  /**
   * Position 437: 61 + 437 = 498 = 0x1f2, the first of the names starting with "n".
   */
  public static final int navigation_empty_icon = 0x7f0801f2;
  
  public static final int no_recipe = 0x7f0801f3;
  
  /**
   * The "notification_bg" fields run from the bare name through the "_low" and "_normal" forms.
   * The bare "notification_bg" precedes them as a prefix, and "low" precedes "normal".
   */
  public static final int notification_action_background = 0x7f0801f4;
  
  public static final int notification_bg = 0x7f0801f5;
  
  public static final int notification_bg_low = 0x7f0801f6;
  
  public static final int notification_bg_low_normal = 0x7f0801f7;
  
  public static final int notification_bg_low_pressed = 0x7f0801f8;
  
  public static final int notification_bg_normal = 0x7f0801f9;
  
  public static final int notification_bg_normal_pressed = 0x7f0801fa;
  
  public static final int notification_icon_background = 0x7f0801fb;
  
  public static final int notification_oversize_large_icon_bg = 0x7f0801fc;
  
  public static final int notification_template_icon_bg = 0x7f0801fd;
  
  public static final int notification_template_icon_low_bg = 0x7f0801fe;
  
  public static final int notification_tile_bg = 0x7f0801ff;
  
  public static final int notify_panel_notification_icon_bg = 0x7f080200;
  
  public static final int offline_dialog_background = 0x7f080201;
  
  public static final int offline_dialog_default_icon_42dp = 0x7f080202;
  
  /**
   * The four "onny_" fields are ordered by the word after the underscore: login, mainmenu,
   * premium, welcome.
   */
  public static final int onny_login = 0x7f080203;
  
  public static final int onny_mainmenu = 0x7f080204;
  
  public static final int onny_premium = 0x7f080205;
  
  public static final int onny_welcome = 0x7f080206;
  
  public static final int plus = 0x7f080207;
  
  public static final int popup_menu_background = 0x7f080208;
  
  public static final int ratingbar = 0x7f080209;
  
  public static final int ratingbar_small = 0x7f08020a;
  
  /**
   * The "rounded_outline" pair sorts before the "rounded_rectangle" pair (o < r), and each bare
   * name precedes its "_purple" form.
   */
  public static final int rounded_outline = 0x7f08020b;
  
  public static final int rounded_outline_purple = 0x7f08020c;
  
  public static final int rounded_rectangle = 0x7f08020d;
  
  public static final int rounded_rectangle_purple = 0x7f08020e;
  
  public static final int selector_kitkat_square_undobutton = 0x7f08020f;
  
  public static final int selector_kitkat_undobutton = 0x7f080210;
  
  public static final int selector_undobutton = 0x7f080211;
  
  public static final int semiwhite_selectable_background = 0x7f080212;
  
  /**
   * The "shape_kitkat_square_" fields precede "shape_kitkat_undobar" fields (s < u), and those
   * precede the plain "shape_undobar" fields (k < u).
   */
  public static final int shape_kitkat_square_undobarfocused = 0x7f080213;
  
  public static final int shape_kitkat_square_undobarselected = 0x7f080214;
  
  public static final int shape_kitkat_undobarfocused = 0x7f080215;
  
  public static final int shape_kitkat_undobarselected = 0x7f080216;
  
  public static final int shape_undobarfocused = 0x7f080217;
  
  public static final int shape_undobarselected = 0x7f080218;
  
  public static final int spinner_background = 0x7f080219;
  
  public static final int splash = 0x7f08021a;
  
  /**
   * star_small comes before starfilled because the underscore after "star" is lower than the
   * letter f. Position 478: 61 + 478 = 539 = 0x21b.
   */
  public static final int star_small = 0x7f08021b;
  
  public static final int starfilled = 0x7f08021c;
  
  public static final int starfilled_grey = 0x7f08021d;
  
  public static final int starfilled_small = 0x7f08021e;
  
  public static final int super_toast_background = 0x7f08021f;
  
  /**
   * Position 484: 61 + 484 = 545 = 0x220. The two fields after it complete the list.
   */
  public static final int test_level_drawable = 0x7f080220;
  
  public static final int text_selector = 0x7f080221;
  
  public static final int tooltip_frame_dark = 0x7f080222;
  
  /**
   * The last and highest value, at position 486: 61 + 486 = 547 = 0x223, giving 487 fields in all.
   * Every value in the class has the top byte 0x7f, so the sign bit is clear and every constant is
   * a positive int, never zero or negative.
   */
  public static final int tooltip_frame_light = 0x7f080223;
}
