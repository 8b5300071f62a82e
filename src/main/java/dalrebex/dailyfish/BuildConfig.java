package dalrebex.dailyfish;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dalrebex.dailyfish";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL = System.getProperty("dailyfish.base_url", "https://www.seafood-shop.example/api/rest/");
  public static final int NETWORK_TIMEOUT = 30000;
  public static final String VERSION_NAME = "2.0.024";
  public static final int VERSION_CODE = 35;
}
