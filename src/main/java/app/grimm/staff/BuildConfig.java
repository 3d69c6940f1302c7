package app.grimm.staff;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.grimm.staff";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  /** Origin used for update checks. */
  public static final String UPDATE_ORIGIN = "https://updates.example";
}
