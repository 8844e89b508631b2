package tech.zenvonia.wiencardvoucher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tech.zenvonia.citycard.oslo.partner";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oslo";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.2.28";
  public static final Integer BUS_LOCATION_ID = 21;
  public static final String UPDATE_URL = "https://res.partner-backend.example/misc/card/";
  public static final String API_SECRET = "YOUR_API_SECRET";
  public static final String BASE_URL = "https://api.partner-backend.example/v1.1";
  public static final Integer CAT_LOCATION_ID = 22;
  public static final Boolean DEBUG_MODE = false;
  public static final Integer OEBB_LOCATION_ID = 20;
}
