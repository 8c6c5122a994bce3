package welratec.btrackparent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welratec.btrackparent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "btrackparent";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.2";
}
