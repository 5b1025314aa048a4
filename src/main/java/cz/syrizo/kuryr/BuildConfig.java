package cz.syrizo.kuryr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.syrizo.kuryr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.14";
  public static final int VERSION_CODE = 114;
  public static final int WEB_V = 114;
}
