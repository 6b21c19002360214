package com.obdavan.gopherMonitor;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fade_in_up=0x7f01001c;
    public static int layout_stagger_fade_in=0x7f01001e;
    public static int nav_enter=0x7f010026;
    public static int nav_exit=0x7f010027;
    public static int nav_pop_enter=0x7f010028;
    public static int nav_pop_exit=0x7f010029;
  }

  public static final class array {
    private array() {}

    public static int buzzer_names=0x7f030000;
    public static int signal_names=0x7f030001;
  }

  public static final class color {
    private color() {}

    public static int colorAccent=0x7f06002e;
    public static int colorPrimary=0x7f06002f;
    public static int colorPrimaryDark=0x7f060030;
    public static int icActive=0x7f060061;
    public static int icFocused=0x7f060062;
    public static int icPressed=0x7f060063;
    public static int ic_launcher_background=0x7f060064;
    public static int luxury_gold=0x7f060065;
    public static int luxury_gold_deep=0x7f060066;
    public static int luxury_ice=0x7f060067;
    public static int luxury_navy=0x7f060068;
    public static int luxury_night=0x7f060069;
    public static int luxury_panel=0x7f06006a;
    public static int luxury_panel_strong=0x7f06006b;
    public static int luxury_success=0x7f06006c;
    public static int luxury_text_muted=0x7f06006d;
    public static int luxury_text_primary=0x7f06006e;
    public static int nav_orange=0x7f0600c4;
    public static int nav_orange_light=0x7f0600c5;
    public static int selector_button_text=0x7f0600d7;
    public static int selector_ic=0x7f0600d8;
  }

  public static final class dimen {
    private dimen() {}

    public static int margin_large=0x7f07009e;
    public static int margin_medium=0x7f07009f;
    public static int margin_small=0x7f0700a0;
    public static int margin_xlarge=0x7f0700a1;
    public static int margin_xsmall=0x7f0700a2;
    public static int rect_button_height=0x7f070198;
    public static int rect_button_margin=0x7f070199;
    public static int rect_button_width=0x7f07019a;
    public static int round_button_large=0x7f07019b;
    public static int round_button_medium=0x7f07019c;
    public static int round_button_small=0x7f07019d;
    public static int shutter_button_margin=0x7f07019e;
    public static int spacing_large=0x7f0701a0;
    public static int spacing_medium=0x7f0701a1;
    public static int spacing_small=0x7f0701a2;
    public static int stroke_large=0x7f0701a3;
    public static int stroke_medium=0x7f0701a4;
    public static int stroke_small=0x7f0701a5;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_luxury_gradient=0x7f080059;
    public static int btn_nav_liquid_glass=0x7f08005e;
    public static int btn_nav_plain=0x7f08005f;
    public static int button_luxury=0x7f080064;
    public static int button_round_corners=0x7f080065;
    public static int card_luxury=0x7f080066;
    public static int card_luxury_strong=0x7f080067;
    public static int gopher_icon=0x7f08006d;
    public static int gopher_logo_main=0x7f08006e;
    public static int gopher_logo_round=0x7f08006f;
    public static int gopher_logo_wordmark=0x7f080070;
    public static int ic_back=0x7f080071;
    public static int ic_launcher_background=0x7f080074;
    public static int ic_splash_invisible=0x7f080079;
    public static int icon_autofocus=0x7f08007a;
    public static int icon_camera=0x7f08007b;
    public static int icon_camera_edit=0x7f08007c;
    public static int icon_choose=0x7f08007d;
    public static int icon_exit=0x7f08007e;
    public static int icon_monitor=0x7f08007f;
    public static int icon_scan=0x7f080080;
    public static int icon_signal_new=0x7f080081;
    public static int icon_signals_clear=0x7f080082;
    public static int icon_signals_edit=0x7f080083;
    public static int input_luxury=0x7f080084;
    public static int mute_checkbox_icon=0x7f080099;
    public static int orange_gopher2=0x7f0800a7;
    public static int panel_signal_bottom=0x7f0800a8;
    public static int refresh=0x7f0800a9;
    public static int scroll_handle=0x7f0800aa;
    public static int scrollbar_threshold_thumb=0x7f0800ab;
    public static int volume_off_black=0x7f0800b0;
    public static int volume_up_black=0x7f0800b1;
  }

  public static final class id {
    private id() {}

    public static int actionStack=0x7f090030;
    public static int action_monitor_to_permissions=0x7f090041;
    public static int action_permissions_to_monitor=0x7f090042;
    public static int boundsView=0x7f09005d;
    public static int buttonAdd=0x7f09005e;
    public static int buttonAdd2=0x7f09005f;
    public static int buttonAutoFocus=0x7f090060;
    public static int buttonCamView=0x7f090061;
    public static int buttonCancel=0x7f090062;
    public static int buttonCancelA=0x7f090063;
    public static int buttonCancelB=0x7f090064;
    public static int buttonChooseGopher=0x7f090065;
    public static int buttonClear=0x7f090066;
    public static int buttonCloseFocusPanel=0x7f090067;
    public static int buttonCloseSignalPanel=0x7f090068;
    public static int buttonDelete=0x7f090069;
    public static int buttonEditSignals=0x7f09006a;
    public static int buttonExit=0x7f09006b;
    public static int buttonExit2=0x7f09006c;
    public static int buttonFiller=0x7f09006d;
    public static int buttonLogin=0x7f09006e;
    public static int buttonMonitor=0x7f09006f;
    public static int buttonMonitor2=0x7f090070;
    public static int buttonOK=0x7f090071;
    public static int buttonPanelViewer=0x7f090073;
    public static int buttonRefreshCam=0x7f090074;
    public static int buttonScanGopher=0x7f090075;
    public static int buttonScanNew=0x7f090076;
    public static int buttonSetup=0x7f090077;
    public static int buttonShowBounds=0x7f090078;
    public static int camera_container=0x7f090079;
    public static int canvasIndicatorBounds=0x7f09007b;
    public static int checkboxSignal=0x7f090083;
    public static int editTextDomainName=0x7f0900ba;
    public static int editTextOnThreshold=0x7f0900bb;
    public static int editTextPassword=0x7f0900bc;
    public static int editTextUsername=0x7f0900bd;
    public static int flexSignalLogScrollbar=0x7f0900d5;
    public static int fragment_container=0x7f0900db;
    public static int headerCard=0x7f0900e7;
    public static int imageViewCam=0x7f0900f3;
    public static int layoutBackground=0x7f0900fd;
    public static int layoutFocusPanel=0x7f0900fe;
    public static int linearLayoutSignalLog=0x7f090104;
    public static int linearLayoutSignalLogScroller=0x7f090105;
    public static int monitorLoadingPanel=0x7f090122;
    public static int monitor_fragment=0x7f090123;
    public static int muteBar=0x7f090143;
    public static int navBarBounds=0x7f090144;
    public static int navBarMain=0x7f090145;
    public static int navBarPanelViewer=0x7f090146;
    public static int navBarPortrait=0x7f090147;
    public static int nav_graph=0x7f090149;
    public static int permissions_fragment=0x7f090167;
    public static int progressBarDownload=0x7f09016b;
    public static int rMeasurement=0x7f09016e;
    public static int rOnThreshold=0x7f09016f;
    public static int scrollViewSignals=0x7f090187;
    public static int seekBarFocus=0x7f090193;
    public static int selectionIndicator=0x7f090196;
    public static int signalNamePanel=0x7f09019c;
    public static int spinnerBuzzer=0x7f0901ab;
    public static int spinnerCompany=0x7f0901ac;
    public static int spinnerGopher=0x7f0901ad;
    public static int spinnerNames=0x7f0901ae;
    public static int spinnerNames2=0x7f0901af;
    public static int tableSelectedSignal=0x7f0901c4;
    public static int tableSignals=0x7f0901c5;
    public static int textVersion=0x7f0901de;
    public static int textViewErrorMessage=0x7f0901df;
    public static int textViewLoginResult=0x7f0901e0;
    public static int textViewState=0x7f0901e1;
    public static int thresholdMuteBarSpacer=0x7f0901eb;
    public static int toggleButtonBuzzerWhen=0x7f0901f1;
    public static int topCard=0x7f0901f3;
    public static int viewChooseGopher=0x7f090204;
    public static int viewLogin=0x7f090205;
    public static int viewSignalList=0x7f090206;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0c001c;
    public static int activity_splash=0x7f0c001d;
    public static int fragment_choose_gopher=0x7f0c002e;
    public static int fragment_gopher_cam=0x7f0c002f;
    public static int fragment_monitor=0x7f0c0030;
    public static int fragment_panel_setup=0x7f0c0031;
    public static int fragment_panel_viewer=0x7f0c0032;
    public static int fragment_permissions=0x7f0c0033;
    public static int fragment_set_domain_name=0x7f0c0034;
    public static int layout_header_card=0x7f0c0035;
    public static int rotate_refresh=0x7f0c0067;
    public static int signal_view=0x7f0c006b;
    public static int spinner_item=0x7f0c006c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_foreground=0x7f0d0001;
    public static int ic_launcher_round=0x7f0d0002;
  }

  public static final class navigation {
    private navigation() {}

    public static int nav_graph=0x7f0e0000;
  }

  public static final class raw {
    private raw() {}

    public static int alarm_300hz=0x7f100000;
    public static int alarm_agri_scifi_danger=0x7f100001;
    public static int alarm_chirp_220_440=0x7f100002;
    public static int alarm_plucks=0x7f100003;
    public static int buzzer_4=0x7f100004;
    public static int buzzer_industrial=0x7f100005;
    public static int buzzer_operation_game=0x7f100006;
    public static int buzzer_wrong_answer=0x7f100007;
    public static int gopher_icon=0x7f100008;
    public static int voice_ac_power_blinking=0x7f100009;
    public static int voice_ac_power_off=0x7f10000a;
    public static int voice_ac_power_on=0x7f10000b;
    public static int voice_alarm_blinking=0x7f10000c;
    public static int voice_alarm_off=0x7f10000d;
    public static int voice_alarm_on=0x7f10000e;
    public static int voice_ground_fault_blinking=0x7f10000f;
    public static int voice_ground_fault_off=0x7f100010;
    public static int voice_ground_fault_on=0x7f100011;
    public static int voice_reconnecting=0x7f100012;
    public static int voice_supervisory_blinking=0x7f100013;
    public static int voice_supervisory_off=0x7f100014;
    public static int voice_supervisory_on=0x7f100015;
    public static int voice_trouble_blinking=0x7f100016;
    public static int voice_trouble_off=0x7f100017;
    public static int voice_trouble_on=0x7f100018;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001d;
    public static int back_button_alt=0x7f110020;
    public static int capture_button_alt=0x7f110023;
    public static int capture_mode_camera=0x7f110024;
    public static int capture_mode_hdr=0x7f110025;
    public static int capture_mode_night=0x7f110026;
    public static int delete_button_alt=0x7f11002d;
    public static int delete_dialog=0x7f11002e;
    public static int delete_title=0x7f11002f;
    public static int downloading_update=0x7f110031;
    public static int gallery_button_alt=0x7f110036;
    public static int server_error_retrying=0x7f110082;
    public static int share_button_alt=0x7f110083;
    public static int share_hint=0x7f110084;
    public static int switch_camera_button_alt=0x7f110086;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f120008;
    public static int LuxuryInputStyle=0x7f1200e9;
    public static int LuxurySpinnerStyle=0x7f1200ea;
    public static int MyDefaultButtonStyle=0x7f1200f5;
    public static int NavButton=0x7f1200f6;
    public static int SplashTheme=0x7f12012b;
    public static int SplashThemeStarting=0x7f12012c;
    public static int TableLabel=0x7f12012d;
    public static int TextViewLikeCheckBox=0x7f12018d;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f140000;
  }
}
