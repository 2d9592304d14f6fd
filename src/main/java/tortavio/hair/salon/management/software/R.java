package tortavio.hair.salon.management.software;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int A_network_error_occured = 0x7f100000;

    public static int Checking_Internet_Connection = 0x7f100001;

    public static int Checking_if_the_device_can_reach_www_google_com =
        0x7f100002;

    public static int Could_not_reach_www_google_com = 0x7f100003;

    public static int Daily_recap = 0x7f100004;

    public static int Daily_recap_description = 0x7f100005;

    public static int Disable_airplane_mode = 0x7f100006;

    public static int Enable_Data_Network = 0x7f100007;

    public static int Enable_Wifi = 0x7f100008;

    public static int Monthly_summary = 0x7f100009;

    public static int Monthly_summary_description = 0x7f10000a;

    public static int No_Internet_Connection = 0x7f10000b;

    public static int Todays_schedule = 0x7f10000c;

    public static int Todays_schedule_description = 0x7f10000d;

    public static int Weekly_summary = 0x7f10000e;

    public static int Weekly_summary_description = 0x7f10000f;

    public static int Would_you_like_to_disable_airplane_mode = 0x7f100010;

    public static int Would_you_like_to_enable_a_network_connection = 0x7f100011;

    public static int Year_in_review = 0x7f100012;

    public static int Year_in_review_description = 0x7f100013;

    public static int app_name = 0x7f100030;

    public static int locale = 0x7f100057;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class id {
    private id() {}

    public static int activity_main = 0x7f080046;

    public static int noInternetConnectionTextView = 0x7f08013a;

    public static int webview = 0x7f0801ed;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700a1;

    public static int ic_launcher_foreground = 0x7f0700a2;

    public static int ic_notification = 0x7f0700aa;

    public static int ic_splash_icon_with_text = 0x7f0700ac;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int file_paths = 0x7f130002;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int colorPrimary = 0x7f05002e;

    public static int colorPrimaryDarkest = 0x7f05002f;

    public static int colorSecondary = 0x7f050030;

    public static int colorSecondaryDarkest = 0x7f050031;

    public static int ic_launcher_background = 0x7f05006d;

    public static int white = 0x7f0502f6;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_TortaVio = 0x7f110059;

    public static int Theme_TortaVio = 0x7f11022f;

    public static int Theme_TortaVio_Splash = 0x7f110230;
  }
}
