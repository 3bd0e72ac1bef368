package ata.helpfish;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ata.helpfish";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kaw";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String PROVIDER_AUTHORITY = "ata.tuna.kaw.helpfish.data";
}
