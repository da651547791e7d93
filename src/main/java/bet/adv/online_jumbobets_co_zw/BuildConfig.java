package bet.adv.online_jumbobets_co_zw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "bet.adv.online_jumbobets_co_zw";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "20240820.acaed46";
  public static final String ADV_APP_NAME = "sportsbook.example";
  public static final String ADV_ABI_NAME = "arm64-v8a";
  public static final String ADV_LOAD_URI = "https://sportsbook.example/";
}
