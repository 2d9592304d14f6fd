package tortavio.hair.salon.management.software;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tortavio.hair.salon.management.software";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  // Fields from build type: release
  public static final String DEV_URL = "http://192.168.1.5:26515";
}
