package work.starlings.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "work.starlings.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4278;
  public static final String VERSION_NAME = "7.7.8";
  public static final String GIT_COMMIT = "84dd22f3e";
  public static final String ORIGIN = "https://app.example";
}
