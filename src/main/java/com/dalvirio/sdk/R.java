package com.dalvirio.sdk;

public final class R {
  public static final class attr {
    public static final int font=0x7f010007;
    public static final int fontProviderAuthority=0x7f010000;
    public static final int fontProviderCerts=0x7f010003;
    public static final int fontProviderFetchStrategy=0x7f010004;
    public static final int fontProviderFetchTimeout=0x7f010005;
    public static final int fontProviderPackage=0x7f010001;
    public static final int fontProviderQuery=0x7f010002;
    public static final int fontStyle=0x7f010006;
    public static final int fontWeight=0x7f010008;
  }
  public static final class bool {
    public static final int abc_action_bar_embed_tabs=0x7f050000;
  }
  public static final class color {
    public static final int notification_action_color_filter=0x7f080000;
    public static final int notification_icon_bg_color=0x7f080001;
    public static final int ripple_material_light=0x7f080002;
    public static final int secondary_text_default_material_light=0x7f080003;
  }
  public static final class dimen {
    public static final int compat_button_inset_horizontal_material=0x7f070004;
    public static final int compat_button_inset_vertical_material=0x7f070005;
    public static final int compat_button_padding_horizontal_material=0x7f070006;
    public static final int compat_button_padding_vertical_material=0x7f070007;
    public static final int compat_control_corner_material=0x7f070008;
    public static final int notification_action_icon_size=0x7f070009;
    public static final int notification_action_text_size=0x7f07000a;
    public static final int notification_big_circle_margin=0x7f07000b;
    public static final int notification_content_margin_start=0x7f070001;
    public static final int notification_large_icon_height=0x7f07000c;
    public static final int notification_large_icon_width=0x7f07000d;
    public static final int notification_main_column_padding_top=0x7f070002;
    public static final int notification_media_narrow_margin=0x7f070003;
    public static final int notification_right_icon_size=0x7f07000e;
    public static final int notification_right_side_padding_top=0x7f070000;
    public static final int notification_small_icon_background_padding=0x7f07000f;
    public static final int notification_small_icon_size_as_large=0x7f070010;
    public static final int notification_subtext_size=0x7f070011;
    public static final int notification_top_pad=0x7f070012;
    public static final int notification_top_pad_large_text=0x7f070013;
  }
  public static final class drawable {
    public static final int ic_action_notify_cancel=0x7f020002;
    public static final int ic_stat_notify_dfu=0x7f020003;
    public static final int notification_action_background=0x7f020004;
    public static final int notification_bg=0x7f020005;
    public static final int notification_bg_low=0x7f020006;
    public static final int notification_bg_low_normal=0x7f020007;
    public static final int notification_bg_low_pressed=0x7f020008;
    public static final int notification_bg_normal=0x7f020009;
    public static final int notification_bg_normal_pressed=0x7f02000a;
    public static final int notification_icon_background=0x7f02000b;
    public static final int notification_template_icon_bg=0x7f02000e;
    public static final int notification_template_icon_low_bg=0x7f02000f;
    public static final int notification_tile_bg=0x7f02000c;
    public static final int notify_panel_notification_icon_bg=0x7f02000d;
  }
  public static final class id {
    public static final int action_container=0x7f09000d;
    public static final int action_divider=0x7f090017;
    public static final int action_image=0x7f09000e;
    public static final int action_text=0x7f09000f;
    public static final int actions=0x7f090018;
    public static final int async=0x7f090006;
    public static final int blocking=0x7f090007;
    public static final int chronometer=0x7f090015;
    public static final int forever=0x7f090008;
    public static final int icon=0x7f09001a;
    public static final int icon_group=0x7f090019;
    public static final int info=0x7f090016;
    public static final int italic=0x7f090009;
    public static final int line1=0x7f090000;
    public static final int line3=0x7f090001;
    public static final int normal=0x7f09000a;
    public static final int notification_background=0x7f090010;
    public static final int notification_main_column=0x7f090012;
    public static final int notification_main_column_container=0x7f090011;
    public static final int right_icon=0x7f09001b;
    public static final int right_side=0x7f090013;
    public static final int tag_transition_group=0x7f090002;
    public static final int text=0x7f090003;
    public static final int text2=0x7f090004;
    public static final int time=0x7f090014;
    public static final int title=0x7f090005;

    // Assigned in a static block so the values are not inlined as compile-time constants
    public static final int address;
    public static final int rssi;

    static {
      address=0x7f09000b;
      rssi=0x7f09000c;
    }
  }
  public static final class integer {
    public static final int status_bar_notification_info_maxnum=0x7f0a0000;
  }
  public static final class layout {
    public static final int notification_action=0x7f030001;
    public static final int notification_action_tombstone=0x7f030002;
    public static final int notification_template_custom_big=0x7f030003;
    public static final int notification_template_icon_group=0x7f030004;
    public static final int notification_template_part_chronometer=0x7f030005;
    public static final int notification_template_part_time=0x7f030006;

    // Assigned in a static block so the value is not inlined as a compile-time constant
    public static final int device;

    static {
      device=0x7f030000;
    }
  }
  public static final class string {
    public static final int app_name=0x7f040001;
    public static final int dfu_action_abort=0x7f040003;
    public static final int dfu_channel_description=0x7f040004;
    public static final int dfu_channel_name=0x7f040005;
    public static final int dfu_status_aborted=0x7f040006;
    public static final int dfu_status_aborted_msg=0x7f040007;
    public static final int dfu_status_aborting=0x7f040008;
    public static final int dfu_status_completed=0x7f040009;
    public static final int dfu_status_completed_msg=0x7f04000a;
    public static final int dfu_status_connecting=0x7f04000b;
    public static final int dfu_status_connecting_msg=0x7f04000c;
    public static final int dfu_status_disconnecting=0x7f04000d;
    public static final int dfu_status_disconnecting_msg=0x7f04000e;
    public static final int dfu_status_error=0x7f04000f;
    public static final int dfu_status_error_msg=0x7f040010;
    public static final int dfu_status_foreground_content=0x7f040011;
    public static final int dfu_status_foreground_title=0x7f040012;
    public static final int dfu_status_initializing=0x7f040013;
    public static final int dfu_status_starting=0x7f040014;
    public static final int dfu_status_starting_msg=0x7f040015;
    public static final int dfu_status_switching_to_dfu=0x7f040016;
    public static final int dfu_status_switching_to_dfu_msg=0x7f040017;
    public static final int dfu_status_uploading=0x7f040018;
    public static final int dfu_status_uploading_msg=0x7f040019;
    public static final int dfu_status_uploading_part=0x7f04001a;
    public static final int dfu_status_validating=0x7f04001b;
    public static final int dfu_status_validating_msg=0x7f04001c;
    public static final int dfu_unknown_name=0x7f04001d;
    public static final int firmware_uptodate=0x7f040026;
    public static final int status_bar_notification_info_overflow=0x7f040000;

    // Assigned in a static block so the values are not inlined as compile-time constants
    public static final int cancel_button;
    public static final int download_complete;
    public static final int download_failed;
    public static final int download_in_progress;
    public static final int download_indeterminate;
    public static final int download_paused;
    public static final int download_pending;
    public static final int downloading_firmware;
    public static final int firmware_checkfail;
    public static final int new_firmware_available;
    public static final int no_device_connected;
    public static final int search_again_button;
    public static final int searching_devices;

    static {
      cancel_button=0x7f040002;
      download_complete=0x7f04001e;
      download_failed=0x7f04001f;
      download_in_progress=0x7f040020;
      download_indeterminate=0x7f040021;
      download_paused=0x7f040022;
      download_pending=0x7f040023;
      downloading_firmware=0x7f040024;
      firmware_checkfail=0x7f040025;
      new_firmware_available=0x7f040027;
      no_device_connected=0x7f040028;
      search_again_button=0x7f040029;
      searching_devices=0x7f04002a;
    }
  }
  public static final class style {
    public static final int TextAppearance_Compat_Notification=0x7f060001;
    public static final int TextAppearance_Compat_Notification_Info=0x7f060002;
    public static final int TextAppearance_Compat_Notification_Line2=0x7f060007;
    public static final int TextAppearance_Compat_Notification_Time=0x7f060003;
    public static final int TextAppearance_Compat_Notification_Title=0x7f060004;
    public static final int Widget_Compat_NotificationActionContainer=0x7f060005;
    public static final int Widget_Compat_NotificationActionText=0x7f060006;
  }
  public static final class styleable {
    public static final int[] FontFamily = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005 };
    public static final int FontFamily_fontProviderAuthority = 0x00000000;
    public static final int FontFamily_fontProviderCerts = 0x00000003;
    public static final int FontFamily_fontProviderFetchStrategy = 0x00000004;
    public static final int FontFamily_fontProviderFetchTimeout = 0x00000005;
    public static final int FontFamily_fontProviderPackage = 0x00000001;
    public static final int FontFamily_fontProviderQuery = 0x00000002;
    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f010006, 0x7f010007, 0x7f010008 };
    public static final int FontFamilyFont_android_font = 0x00000000;
    public static final int FontFamilyFont_android_fontStyle = 0x00000002;
    public static final int FontFamilyFont_android_fontWeight = 0x00000001;
    public static final int FontFamilyFont_font = 0x00000004;
    public static final int FontFamilyFont_fontStyle = 0x00000003;
    public static final int FontFamilyFont_fontWeight = 0x00000005;
  }
}
