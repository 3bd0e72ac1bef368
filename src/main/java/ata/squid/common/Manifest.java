/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package ata.squid.common;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE =
        "ata.squid.kaw.permission.C2D_MESSAGE";
  }
}
