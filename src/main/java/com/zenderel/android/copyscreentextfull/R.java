package com.zenderel.android.copyscreentextfull;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bullet_point=0x7f020000;
        public static final int camera_crop_height=0x7f020001;
        public static final int camera_crop_width=0x7f020002;
        public static final int copy_bottom=0x7f020003;
        public static final int copy_bottom_pressed=0x7f020004;
        public static final int copy_top=0x7f020005;
        public static final int copy_top_pressed=0x7f020006;
        public static final int copy_widget_button=0x7f020007;
        public static final int copy_widget_button_background=0x7f020008;
        public static final int copy_widget_button_background_pressed=0x7f020009;
        public static final int copy_widget_button_background_selector=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int icon2=0x7f02000c;
        public static final int icon_large=0x7f02000d;
        public static final int tutorial_2=0x7f02000e;
        public static final int tutorial_3=0x7f02000f;
    }
    public static final class layout {
        public static final int copy_countdown=0x7f030000;
        public static final int copy_screen_text=0x7f030001;
        public static final int crop=0x7f030002;
        public static final int edit_copy_text=0x7f030003;
        public static final int license_request=0x7f030004;
        public static final int tutorial_1=0x7f030005;
        public static final int tutorial_2=0x7f030006;
        public static final int tutorial_3=0x7f030007;
        public static final int widget=0x7f030008;
    }
    public static final class xml {
        public static final int widget_provider=0x7f040000;
    }
    public static final class id {
        public static final int copy=0x7f070006;
        public static final int copy_text=0x7f070005;
        public static final int copy_text_title=0x7f070003;
        public static final int copy_widget_button=0x7f070010;
        public static final int count=0x7f070000;
        public static final int crop_image=0x7f070002;
        public static final int full_version_developer=0x7f070009;
        public static final int full_version_market=0x7f070008;
        public static final int license_button=0x7f07000b;
        public static final int license_key_text=0x7f07000a;
        public static final int license_required_title=0x7f070004;
        public static final int next=0x7f07000d;
        public static final int ocr_2=0x7f070007;
        public static final int previous=0x7f07000c;
        public static final int review=0x7f07000f;
        public static final int settings=0x7f070001;
        public static final int trial_expiration=0x7f07000e;
    }
    public static final class array {
        public static final int delay_array_values=0x7f050000;
        public static final int delay_array=0x7f050001;
        public static final int character_set_array_values=0x7f050002;
        public static final int character_set_array=0x7f050003;
        public static final int rotate_array_values=0x7f050004;
        public static final int rotate_array=0x7f050005;
        public static final int language_array_values=0x7f050006;
        public static final int language_array=0x7f050007;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int accelerometer_not_supported=0x7f060001;
        public static final int cancel=0x7f060003;
        public static final int copy_to_clipboard=0x7f060006;
        public static final int copy_text_title=0x7f060005;
        public static final int ok=0x7f060004;
        public static final int save=0x7f060002;
        public static final int please_wait=0x7f060007;
        public static final int text_copied=0x7f060008;
        public static final int create_filesystem_error_alert=0x7f060009;
        public static final int set_language=0x7f060010;
        public static final int language_download_error=0x7f06000d;
        public static final int downloading=0x7f06000a;
        public static final int download_new_languages=0x7f06000f;
        public static final int download_status=0x7f06000c;
        public static final int unzipping=0x7f06000b;
        public static final int language_download_success=0x7f06000e;
        public static final int warning=0x7f060012;
        public static final int language_server_problem=0x7f060013;
        public static final int network_error=0x7f060011;
        public static final int reinstall=0x7f060014;
        public static final int no_languages_installed_title=0x7f060015;
        public static final int no_languages_installed=0x7f060016;
        public static final int copy=0x7f060017;
        public static final int copy_body=0x7f060018;
        public static final int pin_to_status_bar=0x7f060019;
        public static final int pin_to_status_bar_description=0x7f06001a;
        public static final int copy_delay=0x7f06001b;
        public static final int no_delay=0x7f06001c;
        public static final int seconds=0x7f06001d;
        public static final int shake_to_copy=0x7f06001e;
        public static final int shake_to_copy_description=0x7f06001f;
        public static final int shake_sensitivity=0x7f060020;
        public static final int status_bar=0x7f060021;
        public static final int shake=0x7f060022;
        public static final int language=0x7f060023;
        public static final int languages=0x7f060024;
        public static final int root_permission_error_alert=0x7f060025;
        public static final int licensing_error=0x7f060026;
        public static final int get_full_version=0x7f06002d;
        public static final int root_required=0x7f06002c;
        public static final int low_confidence=0x7f06002b;
        public static final int copy_text=0x7f060027;
        public static final int delay=0x7f06002a;
        public static final int copy_text_now=0x7f060028;
        public static final int copy_text_delayed=0x7f060029;
        public static final int yes=0x7f06002f;
        public static final int no=0x7f060030;
        public static final int license_required_title=0x7f06002e;
        public static final int trial_installed_title=0x7f060031;
        public static final int trial_installed=0x7f060032;
        public static final int full_installed=0x7f060033;
        public static final int license_request_title=0x7f060034;
        public static final int license_request_message=0x7f060035;
        public static final int activate=0x7f060036;
        public static final int activating=0x7f060037;
        public static final int activated=0x7f060038;
        public static final int purchase_thanks=0x7f060039;
        public static final int activation_error=0x7f06003a;
        public static final int exit=0x7f06003b;
        public static final int purchase=0x7f06003c;
        public static final int license=0x7f06003d;
        public static final int enter_activation_code=0x7f06003e;
        public static final int other=0x7f06003f;
        public static final int tutorial=0x7f060040;
        public static final int previous=0x7f060041;
        public static final int next=0x7f060042;
        public static final int finish=0x7f060043;
        public static final int tutorial_1_1=0x7f060044;
        public static final int tutorial_1_2=0x7f060045;
        public static final int tutorial_1_3=0x7f060046;
        public static final int tutorial_1_4=0x7f060047;
        public static final int tutorial_2_1=0x7f060048;
        public static final int test_text=0x7f060049;
        public static final int tutorial_3_1=0x7f06004a;
        public static final int tutorial_3_2=0x7f06004b;
        public static final int tutorial_3_3=0x7f06004c;
        public static final int tutorial_3_4=0x7f06004d;
        public static final int tutorial_3_5=0x7f06004e;
        public static final int tutorial_3_6=0x7f06004f;
        public static final int trial_expiration=0x7f060050;
        public static final int review=0x7f060051;
        public static final int send_error_log=0x7f060052;
        public static final int image_preprocessing=0x7f060053;
        public static final int flip_image=0x7f060054;
        public static final int flip_image_description=0x7f060055;
        public static final int rotate_image=0x7f060056;
        public static final int rotate_image_description=0x7f060057;
        public static final int clockwise=0x7f060059;
        public static final int counter_clockwise=0x7f06005a;
        public static final int no_rotation=0x7f060058;
        public static final int restart_required_title=0x7f06005e;
        public static final int restart_required_message=0x7f06005f;
        public static final int url_mode=0x7f060060;
        public static final int url_mode_description=0x7f060061;
        public static final int networked_mode=0x7f060062;
        public static final int networked_mode_description=0x7f060063;
        public static final int buy_through_market=0x7f06005b;
        public static final int buy_through_developer=0x7f06005c;
        public static final int character_set=0x7f06005d;
        public static final int feedback_message=0x7f060067;
        public static final int try_method_2=0x7f060064;
        public static final int ocr_sponsor_title=0x7f060065;
        public static final int ocr_sponsor_message=0x7f060066;
        public static final int invert_colors=0x7f060068;
        public static final int invert_colors_description=0x7f060069;
    }
}
