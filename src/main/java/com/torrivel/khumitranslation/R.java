package com.torrivel.khumitranslation;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 2131034145;
    public static int bg2 = 2131034146;
    public static int black = 2131034147;
    public static int blur = 2131034148;
    public static int link = 2131034222;
    public static int night = 2131034877;
    public static int purple_200 = 2131034888;
    public static int purple_500 = 2131034889;
    public static int purple_700 = 2131034890;
    public static int teal_200 = 2131034903;
    public static int teal_700 = 2131034904;
    public static int text_color = 2131034905;
    public static int white = 2131034908;
    public static int yellow = 2131034909;
  }

  public static final class drawable {
    private drawable() {}

    public static int audio_wave_animated_transparent = 2131165304;
    public static int baseline_star_purple500_24 = 2131165307;
    public static int bg = 2131165308;
    public static int bgi = 2131165309;
    public static int button_background = 2131165318;
    public static int donate = 2131165343;
    public static int donatenow = 2131165344;
    public static int edit_text_background = 2131165345;
    public static int ic_launcher_background = 2131165358;
    public static int ic_launcher_foreground = 2131165359;
    public static int logo = 2131165369;
    public static int love = 2131165370;
    public static int mike = 2131165392;
    public static int mikegif = 2131165393;
    public static int note = 2131165432;
    public static int person = 2131165446;
    public static int play = 2131165447;
    public static int unplay = 2131165451;
  }

  public static final class id {
    private id() {}

    public static int aboutus_edt = 2131230734;
    public static int aboutus_txt = 2131230735;
    public static int action_about = 2131230773;
    public static int action_help = 2131230784;
    public static int admin_ln = 2131230797;
    public static int atxt = 2131230810;
    public static int btn_cancel = 2131230826;
    public static int btn_submit = 2131230827;
    public static int btxt = 2131230828;
    public static int donate = 2131230889;
    public static int donatenow = 2131230890;
    public static int drawer_layout = 2131230899;
    public static int edit_btn = 2131230906;
    public static int edt_amount = 2131230909;
    public static int edt_name = 2131230910;
    public static int edt_post = 2131230911;
    public static int et_admin_password = 2131230919;
    public static int et_english_sentence = 2131230920;
    public static int et_khumi_translation = 2131230921;
    public static int fab = 2131230925;
    public static int footer_text = 2131230939;
    public static int formln = 2131230941;
    public static int helps = 2131230955;
    public static int khumi_speak_card = 2131230979;
    public static int maincard = 2131230992;
    public static int mainln = 2131230993;
    public static int nav_aboutus = 2131231053;
    public static int nav_home = 2131231054;
    public static int nav_privacy = 2131231055;
    public static int nav_rateus = 2131231056;
    public static int nav_share = 2131231057;
    public static int nav_view = 2131231058;
    public static int output_card = 2131231095;
    public static int play_card = 2131231110;
    public static int play_img = 2131231111;
    public static int play_wav_img = 2131231112;
    public static int popupln = 2131231113;
    public static int postbtn = 2131231116;
    public static int postln = 2131231117;
    public static int posttitletxt = 2131231118;
    public static int privacy = 2131231120;
    public static int rateus = 2131231124;
    public static int record_card = 2131231126;
    public static int record_img = 2131231127;
    public static int record_prog = 2131231128;
    public static int recy = 2131231130;
    public static int result_txt = 2131231132;
    public static int search_field = 2131231155;
    public static int search_text_layout = 2131231160;
    public static int searchprog = 2131231162;
    public static int sentln = 2131231166;
    public static int share = 2131231167;
    public static int speak_card = 2131231184;
    public static int submitbtn = 2131231206;
    public static int toolbar = 2131231243;
    public static int un_play_card = 2131231258;
    public static int user_list = 2131231264;
    public static int voice_prog = 2131231274;
    public static int wagroup = 2131231275;
  }

  public static final class layout {
    private layout() {}

    public static int activity_donate = 2131427356;
    public static int activity_main = 2131427357;
    public static int dialog_aboutus = 2131427374;
    public static int dialog_admin_password = 2131427375;
    public static int dialog_translation_form = 2131427376;
    public static int item = 2131427379;
    public static int nav_header = 2131427431;
  }

  public static final class menu {
    private menu() {}

    public static int drawer_menu = 2131558400;
    public static int main_menu = 2131558401;
    public static int mainmenu = 2131558402;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int action_about = 2131820571;
    public static int action_help = 2131820572;
    public static int app_name = 2131820574;
    public static int appdbname = 2131820576;
    public static int applink = 2131820577;
    public static int firebase_database_url = 2131820618;
    public static int gcm_defaultSenderId = 2131820619;
    public static int google_api_key = 2131820620;
    public static int google_app_id = 2131820621;
    public static int google_crash_reporting_api_key = 2131820622;
    public static int google_storage_bucket = 2131820623;
    public static int navigation_drawer_close = 2131820727;
    public static int navigation_drawer_open = 2131820728;
    public static int privacy_link = 2131820734;
    public static int project_id = 2131820735;
    public static int shareapp = 2131820740;
    public static int version = 2131820744;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886091;
    public static int Base_Theme_KhumiTranslation = 2131886170;
    public static int ColorStyle = 2131886372;
    public static int CustomSpinnerStyle = 2131886373;
    public static int Theme_KhumiTranslation = 2131886635;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
  }
}
