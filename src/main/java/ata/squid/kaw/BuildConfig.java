package ata.squid.kaw;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
