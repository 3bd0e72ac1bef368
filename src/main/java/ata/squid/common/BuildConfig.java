package ata.squid.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ata.squid.kaw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodGoogle";
  public static final int VERSION_CODE = 346;
  public static final String VERSION_NAME = "5.00";
  // Fields from product flavor: prod
  public static final String FLAVOR_server = "prod";
  // Fields from product flavor: google
  public static final String FLAVOR_market = "google";
}
