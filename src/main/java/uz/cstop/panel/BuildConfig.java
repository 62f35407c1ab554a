package uz.cstop.panel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "full";
  // Settings: the system properties panel.api_base and panel.update_url point a run at another
  // server (the stand-in on this machine); without them the shipped values stand.
  public static final String API_BASE = System.getProperty("panel.api_base", "https://api.gamepanel.example/app/v1/");
  public static final boolean PAYMENTS = true;
  public static final boolean HAS_FIREBASE = true;
  public static final boolean SELF_UPDATE = true;

  public static final String APPLICATION_ID = "uz.cstop.panel";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.23.0";
  public static final int VERSION_CODE = 38;
  public static final String UPDATE_URL = System.getProperty("panel.update_url", "https://gamepanel.example/mobile/android/latest.json");
  // The site's map thumbnails (panel.map_base): <base><game folder>/<map>.jpg.
  public static final String MAP_BASE = System.getProperty("panel.map_base", "https://site.example/assets/maps/");
}
