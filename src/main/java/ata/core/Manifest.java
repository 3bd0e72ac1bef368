/*
 * Holds the app's permission name strings as constants in a nested permission class.
 */
package ata.core;

public final class Manifest {
  public static final class permission {
    public static final String RESTRICTED="ata.squid.permission.RESTRICTED";
    public static final String C2D_MESSAGE="ata.squid.kaw.permission.C2D_MESSAGE";
  }
}
