package com.google.firebase.unity.messaging;

/**
 * Wrapper class for the resource identifiers used by Firebase Messaging.
 */
public final class R {
  /**
   * Resource identifiers that apply styles to views.
   */
  public static final class style {
    public static final int UnityThemeSelector = 2131099648;
  }

  /**
   * String resources, primarily for Google services.
   */
  public static final class string {

    public static final int app_name = 2131034138;

    public static final int common_google_play_services_enable_button = 2131034113;

    public static final int common_google_play_services_enable_text = 2131034114;

    public static final int common_google_play_services_enable_title = 2131034115;

    public static final int common_google_play_services_install_button = 2131034116;

    public static final int common_google_play_services_install_text = 2131034117;

    public static final int common_google_play_services_install_title = 2131034118;

    public static final int common_google_play_services_notification_ticker = 2131034119;

    public static final int common_google_play_services_unknown_issue = 2131034112;

    public static final int common_google_play_services_unsupported_text = 2131034120;

    public static final int common_google_play_services_update_button = 2131034121;

    public static final int common_google_play_services_update_text = 2131034122;

    public static final int common_google_play_services_update_title = 2131034123;

    public static final int common_google_play_services_updating_text = 2131034124;

    public static final int common_google_play_services_wear_update_text = 2131034125;

    public static final int common_open_on_phone = 2131034126;

    public static final int common_signin_button_text = 2131034127;

    public static final int common_signin_button_text_long = 2131034128;

    public static final int default_web_client_id = 2131034137;

    public static final int fcm_fallback_notification_channel_label = 2131034129;

    public static final int firebase_database_url = 2131034130;

    public static final int gcm_defaultSenderId = 2131034131;

    public static final int google_api_key = 2131034134;

    public static final int google_app_id = 2131034136;

    public static final int google_crash_reporting_api_key = 2131034135;

    public static final int google_storage_bucket = 2131034132;

    public static final int project_id = 2131034133;
  }

  /**
   * Integer resources.
   */
  public static final class integer {

    public static final int google_play_services_version = 2130968576;
  }

  /**
   * Resources used for styling the LoadingImageView and SignInButton widgets.
   */
  public static final class styleable {
    public static final int LoadingImageView_circleCrop = 2;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 0;

    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;
    public static final int[] LoadingImageView = {
        0x7f010000, 0x7f010001, 0x7f010002
    };

    public static final int[] SignInButton = {
        0x7f010003, 0x7f010004, 0x7f010005
    };
  }

  /**
   * Color identifiers for button tinting and push notifications.
   */
  public static final class color {
    public static final int colorPush = 2130903040;
    public static final int common_google_signin_btn_text_dark = 2130903049;

    public static final int common_google_signin_btn_text_dark_default = 2130903041;

    public static final int common_google_signin_btn_text_dark_disabled = 2130903042;

    public static final int common_google_signin_btn_text_dark_focused = 2130903043;

    public static final int common_google_signin_btn_text_dark_pressed = 2130903044;

    public static final int common_google_signin_btn_text_light = 2130903050;

    public static final int common_google_signin_btn_text_light_default = 2130903045;

    public static final int common_google_signin_btn_text_light_disabled = 2130903046;

    public static final int common_google_signin_btn_text_light_focused = 2130903047;

    public static final int common_google_signin_btn_text_light_pressed = 2130903048;

    public static final int common_google_signin_btn_tint = 2130903051;
  }

  /**
   * Drawable resources such as icons and button backgrounds.
   */
  public static final class drawable {

    public static final int app_icon = 2130837504;

    public static final int common_full_open_on_phone = 2130837505;

    public static final int common_google_signin_btn_icon_dark = 2130837506;

    public static final int common_google_signin_btn_icon_dark_focused = 2130837507;

    public static final int common_google_signin_btn_icon_dark_normal = 2130837508;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2130837509;

    public static final int common_google_signin_btn_icon_disabled = 2130837510;

    public static final int common_google_signin_btn_icon_light = 2130837511;

    public static final int common_google_signin_btn_icon_light_focused = 2130837512;

    public static final int common_google_signin_btn_icon_light_normal = 2130837513;

    public static final int common_google_signin_btn_icon_light_normal_background = 2130837514;

    public static final int common_google_signin_btn_text_dark = 2130837515;

    public static final int common_google_signin_btn_text_dark_focused = 2130837516;

    public static final int common_google_signin_btn_text_dark_normal = 2130837517;

    public static final int common_google_signin_btn_text_dark_normal_background = 2130837518;

    public static final int common_google_signin_btn_text_disabled = 2130837519;

    public static final int common_google_signin_btn_text_light = 2130837520;

    public static final int common_google_signin_btn_text_light_focused = 2130837521;

    public static final int common_google_signin_btn_text_light_normal = 2130837522;

    public static final int common_google_signin_btn_text_light_normal_background = 2130837523;

    public static final int googleg_disabled_color_18 = 2130837524;

    public static final int googleg_standard_color_18 = 2130837525;

    public static final int ic_launcher = 2130837526;

    public static final int ic_notification = 2130837527;
  }

  /**
   * Identifiers for the attribute values of the LoadingImageView and SignInButton widgets.
   */
  public static final class id {
    public static final int adjust_height = 2131165184;

    public static final int adjust_width = 2131165185;

    public static final int auto = 2131165190;

    public static final int dark = 2131165191;

    public static final int icon_only = 2131165187;

    public static final int light = 2131165192;

    public static final int none = 2131165186;

    public static final int standard = 2131165188;

    public static final int wide = 2131165189;
  }

  /**
   * Constants for passing styling information to the SignInButton widget.
   */
  public static final class attr {
    public static final int buttonSize = 2130771971;

    public static final int circleCrop = 2130771970;

    public static final int colorScheme = 2130771972;

    public static final int imageAspectRatio = 2130771969;

    public static final int imageAspectRatioAdjust = 2130771968;

    public static final int scopeUris = 2130771973;
  }
}
