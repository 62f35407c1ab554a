package uz.cstop.panel;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 2131099681;
    public static int brand = 2131099683;
    private color() {}
  }

  public static final class drawable {
    public static int ic_notify = 2131230886;
    public static int ill_access = 2131230887;
    public static int ill_assistant = 2131230888;
    public static int ill_backups = 2131230889;
    public static int ill_billing = 2131230890;
    public static int ill_build = 2131230891;
    public static int ill_config = 2131230892;
    public static int ill_console = 2131230893;
    public static int ill_coowners = 2131230894;
    public static int ill_devices = 2131230895;
    public static int ill_done = 2131230896;
    public static int ill_empty = 2131230897;
    public static int ill_events = 2131230898;
    public static int ill_files = 2131230899;
    public static int ill_hltv = 2131230900;
    public static int ill_kb = 2131230901;
    public static int ill_metrics = 2131230902;
    public static int ill_monitor = 2131230903;
    public static int ill_network = 2131230904;
    public static int ill_news = 2131230905;
    public static int ill_plugins = 2131230906;
    public static int ill_profile = 2131230907;
    public static int ill_projects = 2131230908;
    public static int ill_promo = 2131230909;
    public static int ill_purchases = 2131230910;
    public static int ill_receipt = 2131230911;
    public static int ill_reviews = 2131230912;
    public static int ill_schedule = 2131230913;
    public static int ill_search = 2131230914;
    public static int ill_servers = 2131230915;
    public static int ill_shield = 2131230916;
    public static int ill_shop = 2131230917;
    public static int ill_stats = 2131230918;
    public static int ill_telegram = 2131230919;
    public static int ill_wallet = 2131230920;
    public static int ill_web = 2131230921;
    public static int intro_letters = 2131230922;
    public static int intro_soldier = 2131230923;
    public static int login_heroes = 2131230924;
    public static int login_pattern = 2131230925;
    public static int login_scene = 2131230926;
    public static int logo_wordmark = 2131230927;
    public static int splash_empty = 2131230941;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int gcm_defaultSenderId = 2131689542;
    public static int google_api_key = 2131689546;
    public static int google_app_id = 2131689547;
    public static int google_crash_reporting_api_key = 2131689548;
    public static int google_storage_bucket = 2131689549;
    public static int project_id = 2131689611;
    private string() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886080;
    public static int update_paths = 2131886081;
    private xml() {}
  }

  public static final class style {
    public static int Theme_CsTop = 2131755279;
    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_bg = 2131558401;
    public static int ic_launcher_fg = 2131558402;
    public static int ic_launcher_mono = 2131558403;
    private mipmap() {}
  }
}
