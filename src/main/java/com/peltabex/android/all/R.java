package com.peltabex.android.all;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130771971;
        public static final int circleCrop = 2130771970;
        public static final int colorScheme = 2130771972;
        public static final int imageAspectRatio = 2130771969;
        public static final int imageAspectRatioAdjust = 2130771968;
        public static final int scopeUris = 2130771973;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131361797;
        public static final int common_google_signin_btn_text_dark = 2131361834;
        public static final int common_google_signin_btn_text_dark_default = 2131361798;
        public static final int common_google_signin_btn_text_dark_disabled = 2131361799;
        public static final int common_google_signin_btn_text_dark_focused = 2131361800;
        public static final int common_google_signin_btn_text_dark_pressed = 2131361801;
        public static final int common_google_signin_btn_text_light = 2131361835;
        public static final int common_google_signin_btn_text_light_default = 2131361802;
        public static final int common_google_signin_btn_text_light_disabled = 2131361803;
        public static final int common_google_signin_btn_text_light_focused = 2131361804;
        public static final int common_google_signin_btn_text_light_pressed = 2131361805;
        public static final int common_plus_signin_btn_text_dark = 2131361836;
        public static final int common_plus_signin_btn_text_dark_default = 2131361806;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131361807;
        public static final int common_plus_signin_btn_text_dark_focused = 2131361808;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131361809;
        public static final int common_plus_signin_btn_text_light = 2131361837;
        public static final int common_plus_signin_btn_text_light_default = 2131361810;
        public static final int common_plus_signin_btn_text_light_disabled = 2131361811;
        public static final int common_plus_signin_btn_text_light_focused = 2131361812;
        public static final int common_plus_signin_btn_text_light_pressed = 2131361813;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837517;
        public static final int common_google_signin_btn_icon_dark = 2130837518;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837519;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837520;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837521;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837522;
        public static final int common_google_signin_btn_icon_light = 2130837523;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837524;
        public static final int common_google_signin_btn_icon_light_focused = 2130837525;
        public static final int common_google_signin_btn_icon_light_normal = 2130837526;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837527;
        public static final int common_google_signin_btn_text_dark = 2130837528;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837529;
        public static final int common_google_signin_btn_text_dark_focused = 2130837530;
        public static final int common_google_signin_btn_text_dark_normal = 2130837531;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837532;
        public static final int common_google_signin_btn_text_light = 2130837533;
        public static final int common_google_signin_btn_text_light_disabled = 2130837534;
        public static final int common_google_signin_btn_text_light_focused = 2130837535;
        public static final int common_google_signin_btn_text_light_normal = 2130837536;
        public static final int common_google_signin_btn_text_light_pressed = 2130837537;
        public static final int common_ic_googleplayservices = 2130837538;
        public static final int common_plus_signin_btn_icon_dark = 2130837539;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837540;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837541;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837542;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837543;
        public static final int common_plus_signin_btn_icon_light = 2130837544;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837545;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837546;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837547;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837548;
        public static final int common_plus_signin_btn_text_dark = 2130837549;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837550;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837551;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837552;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837553;
        public static final int common_plus_signin_btn_text_light = 2130837554;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837555;
        public static final int common_plus_signin_btn_text_light_focused = 2130837556;
        public static final int common_plus_signin_btn_text_light_normal = 2130837557;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837558;
    }

    public static final class id {
        public static final int adjust_height = 2131492864;
        public static final int adjust_width = 2131492865;
        public static final int auto = 2131492870;
        public static final int dark = 2131492871;
        public static final int icon_only = 2131492867;
        public static final int light = 2131492872;
        public static final int none = 2131492866;
        public static final int standard = 2131492868;
        public static final int peltabex_marketing_content_view_close_button = 2131492900;
        public static final int peltabex_marketing_content_view_web_view = 2131492899;
        public static final int wide = 2131492869;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427328;
    }

    public static final class layout {
        public static final int peltabex_activity_billboard_management = 2130903048;
        public static final int peltabex_fragment_billboard = 2130903049;
        public static final int peltabex_marketing_content_view = 2130903050;
    }

    public static final class raw {
        public static final int configurator_config = 2130968579;
        public static final int dispatcher_config = 2130968580;
        public static final int uxm_schema = 2130968581;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131034174;
        public static final int auth_google_play_services_client_google_display_name = 2131034175;
        public static final int common_google_play_services_api_unavailable_text = 2131034112;
        public static final int common_google_play_services_enable_button = 2131034113;
        public static final int common_google_play_services_enable_text = 2131034114;
        public static final int common_google_play_services_enable_title = 2131034115;
        public static final int common_google_play_services_install_button = 2131034116;
        public static final int common_google_play_services_install_text_phone = 2131034117;
        public static final int common_google_play_services_install_text_tablet = 2131034118;
        public static final int common_google_play_services_install_title = 2131034119;
        public static final int common_google_play_services_invalid_account_text = 2131034120;
        public static final int common_google_play_services_invalid_account_title = 2131034121;
        public static final int common_google_play_services_network_error_text = 2131034122;
        public static final int common_google_play_services_network_error_title = 2131034123;
        public static final int common_google_play_services_notification_ticker = 2131034124;
        public static final int common_google_play_services_restricted_profile_text = 2131034125;
        public static final int common_google_play_services_restricted_profile_title = 2131034126;
        public static final int common_google_play_services_sign_in_failed_text = 2131034127;
        public static final int common_google_play_services_sign_in_failed_title = 2131034128;
        public static final int common_google_play_services_unknown_issue = 2131034129;
        public static final int common_google_play_services_unsupported_text = 2131034130;
        public static final int common_google_play_services_unsupported_title = 2131034131;
        public static final int common_google_play_services_update_button = 2131034132;
        public static final int common_google_play_services_update_text = 2131034133;
        public static final int common_google_play_services_update_title = 2131034134;
        public static final int common_google_play_services_updating_text = 2131034135;
        public static final int common_google_play_services_updating_title = 2131034136;
        public static final int common_google_play_services_wear_update_text = 2131034137;
        public static final int common_open_on_phone = 2131034138;
        public static final int common_signin_button_text = 2131034139;
        public static final int common_signin_button_text_long = 2131034140;
        public static final int peltabex_sdk_build = 2131034203;
        public static final int peltabex_sdk_version = 2131034204;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130771968, 2130771969, 2130771970};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130771971, 2130771972, 2130771973};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class style {
        public static final int Theme_DeviceDefault_Light_Dialog_NoActionBar_PeltabexDialog = 2131230728;
    }
}
