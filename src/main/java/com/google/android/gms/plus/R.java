package com.google.android.gms.plus;

public final class R
{
	public static final class attr
	{
		public static final int ambientEnabled = 2130772179;
		public static final int buttonSize = 2130772233;
		public static final int cameraBearing = 2130772164;
		public static final int cameraTargetLat = 2130772165;
		public static final int cameraTargetLng = 2130772166;
		public static final int cameraTilt = 2130772167;
		public static final int cameraZoom = 2130772168;
		public static final int circleCrop = 2130772162;
		public static final int colorScheme = 2130772234;
		public static final int imageAspectRatio = 2130772161;
		public static final int imageAspectRatioAdjust = 2130772160;
		public static final int liteMode = 2130772169;
		public static final int mapType = 2130772163;
		public static final int scopeUris = 2130772235;
		public static final int uiCompass = 2130772170;
		public static final int uiMapToolbar = 2130772178;
		public static final int uiRotateGestures = 2130772171;
		public static final int uiScrollGestures = 2130772172;
		public static final int uiTiltGestures = 2130772173;
		public static final int uiZoomControls = 2130772174;
		public static final int uiZoomGestures = 2130772175;
		public static final int useViewLifecycle = 2130772176;
		public static final int zOrderOnTop = 2130772177;
	}
	public static final class color
	{
		public static final int common_action_bar_splitter = 2131492901;
		public static final int common_google_signin_btn_text_dark = 2131493025;
		public static final int common_google_signin_btn_text_dark_default = 2131492902;
		public static final int common_google_signin_btn_text_dark_disabled = 2131492903;
		public static final int common_google_signin_btn_text_dark_focused = 2131492904;
		public static final int common_google_signin_btn_text_dark_pressed = 2131492905;
		public static final int common_google_signin_btn_text_light = 2131493026;
		public static final int common_google_signin_btn_text_light_default = 2131492906;
		public static final int common_google_signin_btn_text_light_disabled = 2131492907;
		public static final int common_google_signin_btn_text_light_focused = 2131492908;
		public static final int common_google_signin_btn_text_light_pressed = 2131492909;
		public static final int common_plus_signin_btn_text_dark = 2131493027;
		public static final int common_plus_signin_btn_text_dark_default = 2131492910;
		public static final int common_plus_signin_btn_text_dark_disabled = 2131492911;
		public static final int common_plus_signin_btn_text_dark_focused = 2131492912;
		public static final int common_plus_signin_btn_text_dark_pressed = 2131492913;
		public static final int common_plus_signin_btn_text_light = 2131493028;
		public static final int common_plus_signin_btn_text_light_default = 2131492914;
		public static final int common_plus_signin_btn_text_light_disabled = 2131492915;
		public static final int common_plus_signin_btn_text_light_focused = 2131492916;
		public static final int common_plus_signin_btn_text_light_pressed = 2131492917;
	}
	public static final class dimen{}
	public static final class drawable
	{
		public static final int common_full_open_on_phone = 2130837641;
		public static final int common_google_signin_btn_icon_dark = 2130837642;
		public static final int common_google_signin_btn_icon_dark_disabled = 2130837643;
		public static final int common_google_signin_btn_icon_dark_focused = 2130837644;
		public static final int common_google_signin_btn_icon_dark_normal = 2130837645;
		public static final int common_google_signin_btn_icon_dark_pressed = 2130837646;
		public static final int common_google_signin_btn_icon_light = 2130837647;
		public static final int common_google_signin_btn_icon_light_disabled = 2130837648;
		public static final int common_google_signin_btn_icon_light_focused = 2130837649;
		public static final int common_google_signin_btn_icon_light_normal = 2130837650;
		public static final int common_google_signin_btn_icon_light_pressed = 2130837651;
		public static final int common_google_signin_btn_text_dark = 2130837652;
		public static final int common_google_signin_btn_text_dark_disabled = 2130837653;
		public static final int common_google_signin_btn_text_dark_focused = 2130837654;
		public static final int common_google_signin_btn_text_dark_normal = 2130837655;
		public static final int common_google_signin_btn_text_dark_pressed = 2130837656;
		public static final int common_google_signin_btn_text_light = 2130837657;
		public static final int common_google_signin_btn_text_light_disabled = 2130837658;
		public static final int common_google_signin_btn_text_light_focused = 2130837659;
		public static final int common_google_signin_btn_text_light_normal = 2130837660;
		public static final int common_google_signin_btn_text_light_pressed = 2130837661;
		public static final int common_ic_googleplayservices = 2130837662;
		public static final int common_plus_signin_btn_icon_dark = 2130837663;
		public static final int common_plus_signin_btn_icon_dark_disabled = 2130837664;
		public static final int common_plus_signin_btn_icon_dark_focused = 2130837665;
		public static final int common_plus_signin_btn_icon_dark_normal = 2130837666;
		public static final int common_plus_signin_btn_icon_dark_pressed = 2130837667;
		public static final int common_plus_signin_btn_icon_light = 2130837668;
		public static final int common_plus_signin_btn_icon_light_disabled = 2130837669;
		public static final int common_plus_signin_btn_icon_light_focused = 2130837670;
		public static final int common_plus_signin_btn_icon_light_normal = 2130837671;
		public static final int common_plus_signin_btn_icon_light_pressed = 2130837672;
		public static final int common_plus_signin_btn_text_dark = 2130837673;
		public static final int common_plus_signin_btn_text_dark_disabled = 2130837674;
		public static final int common_plus_signin_btn_text_dark_focused = 2130837675;
		public static final int common_plus_signin_btn_text_dark_normal = 2130837676;
		public static final int common_plus_signin_btn_text_dark_pressed = 2130837677;
		public static final int common_plus_signin_btn_text_light = 2130837678;
		public static final int common_plus_signin_btn_text_light_disabled = 2130837679;
		public static final int common_plus_signin_btn_text_light_focused = 2130837680;
		public static final int common_plus_signin_btn_text_light_normal = 2130837681;
		public static final int common_plus_signin_btn_text_light_pressed = 2130837682;
		public static final int ic_plusone_medium_off_client = 2130837749;
		public static final int ic_plusone_small_off_client = 2130837750;
		public static final int ic_plusone_standard_off_client = 2130837751;
		public static final int ic_plusone_tall_off_client = 2130837752;
	}
	public static final class id
	{
		public static final int adjust_height = 2131689533;
		public static final int adjust_width = 2131689534;
		public static final int auto = 2131689547;
		public static final int dark = 2131689548;
		public static final int hybrid = 2131689535;
		public static final int icon_only = 2131689544;
		public static final int light = 2131689549;
		public static final int none = 2131689494;
		public static final int normal = 2131689490;
		public static final int satellite = 2131689536;
		public static final int standard = 2131689545;
		public static final int terrain = 2131689537;
		public static final int wide = 2131689546;
		public static final int wrap_content = 2131689552;
	}
	public static final class integer
	{
		public static final int google_play_services_version = 2131427340;
	}
	public static final class layout{}
	public static final class raw
	{
		public static final int gtm_analytics = 2131099649;
	}
	public static final class string
	{
		public static final int auth_google_play_services_client_facebook_display_name = 2131165270;
		public static final int auth_google_play_services_client_google_display_name = 2131165271;
		public static final int common_google_play_services_api_unavailable_text = 2131165204;
		public static final int common_google_play_services_enable_button = 2131165205;
		public static final int common_google_play_services_enable_text = 2131165206;
		public static final int common_google_play_services_enable_title = 2131165207;
		public static final int common_google_play_services_install_button = 2131165208;
		public static final int common_google_play_services_install_text_phone = 2131165209;
		public static final int common_google_play_services_install_text_tablet = 2131165210;
		public static final int common_google_play_services_install_title = 2131165211;
		public static final int common_google_play_services_invalid_account_text = 2131165212;
		public static final int common_google_play_services_invalid_account_title = 2131165213;
		public static final int common_google_play_services_network_error_text = 2131165214;
		public static final int common_google_play_services_network_error_title = 2131165215;
		public static final int common_google_play_services_notification_ticker = 2131165216;
		public static final int common_google_play_services_restricted_profile_text = 2131165217;
		public static final int common_google_play_services_restricted_profile_title = 2131165218;
		public static final int common_google_play_services_sign_in_failed_text = 2131165219;
		public static final int common_google_play_services_sign_in_failed_title = 2131165220;
		public static final int common_google_play_services_unknown_issue = 2131165221;
		public static final int common_google_play_services_unsupported_text = 2131165222;
		public static final int common_google_play_services_unsupported_title = 2131165223;
		public static final int common_google_play_services_update_button = 2131165224;
		public static final int common_google_play_services_update_text = 2131165225;
		public static final int common_google_play_services_update_title = 2131165226;
		public static final int common_google_play_services_updating_text = 2131165227;
		public static final int common_google_play_services_updating_title = 2131165228;
		public static final int common_google_play_services_wear_update_text = 2131165229;
		public static final int common_open_on_phone = 2131165230;
		public static final int common_signin_button_text = 2131165231;
		public static final int common_signin_button_text_long = 2131165232;
	}
	public static final class style{}
	public static final class styleable
	{
		public static final int[] LoadingImageView = 
		{
				2130772160,
				2130772161,
				2130772162
		};
		public static final int[] MapAttrs = 
		{
				2130772163,
				2130772164,
				2130772165,
				2130772166,
				2130772167,
				2130772168,
				2130772169,
				2130772170,
				2130772171,
				2130772172,
				2130772173,
				2130772174,
				2130772175,
				2130772176,
				2130772177,
				2130772178,
				2130772179
		};
		public static final int[] SignInButton = 
		{
				2130772233,
				2130772234,
				2130772235
		};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int MapAttrs_ambientEnabled = 16;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_liteMode = 6;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_uiCompass = 7;
		public static final int MapAttrs_uiMapToolbar = 15;
		public static final int MapAttrs_uiRotateGestures = 8;
		public static final int MapAttrs_uiScrollGestures = 9;
		public static final int MapAttrs_uiTiltGestures = 10;
		public static final int MapAttrs_uiZoomControls = 11;
		public static final int MapAttrs_uiZoomGestures = 12;
		public static final int MapAttrs_useViewLifecycle = 13;
		public static final int MapAttrs_zOrderOnTop = 14;
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}
}
