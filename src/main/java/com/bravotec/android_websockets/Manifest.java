/*
 * Repeats, under this package, the same two permission name strings used by the ata.squid
 * packages.
 */
package com.bravotec.android_websockets;

public final class Manifest {
  public static final class permission {
    public static final String RESTRICTED="ata.squid.permission.RESTRICTED";
    public static final String C2D_MESSAGE="ata.squid.kaw.permission.C2D_MESSAGE";
  }
}
