/*
 * Defines the network categories reported with ad requests, each carrying a byte code. A static
 * map built once from values() lets valueOf(byte) turn a code back into a constant, while
 * toNetworkType folds Android ConnectivityManager type ints into MOBILE or WIFI.
 */
package com.obtavel.android.sdk.internal;

import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Network connectivity types.
 */
public enum NetworkType {
    UNKNOWN((byte) 0),
    ETHERNET((byte) 1),
    WIFI((byte) 2),
    MOBILE((byte) 3);

    /**
     * Filled only by the static block below; looking up a byte with no constant returns null.
     */
    private static final Map<Byte, NetworkType> NETWORK_TYPE_MAP = new HashMap<>();

    private byte value;

    static {
        // Runs after every constant exists, so codes 0 to 3 are all registered; two constants
        // sharing a byte would leave only the later one in the map.
        for (NetworkType i : NetworkType.values()) {
            NETWORK_TYPE_MAP.put(i.getValue(), i);
        }
    }

    /**
     * Constructor for Enum.
     *
     * @param value Value of network type
     */
    NetworkType(final byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }

    /**
     * Maps an byte network type to a {@link NetworkType} instance.
     *
     * @param networkType Network type
     * @return Instance of {@link NetworkType}
     */
    public static NetworkType valueOf(final byte networkType) {
        // The byte is autoboxed for the lookup; a code with no constant, such as 7, returns null
        // rather than throwing.
        return NETWORK_TYPE_MAP.get(networkType);
    }

    /**
     * Maps a {@link android.net.ConnectivityManager} network type int to a {@link NetworkType} object.
     * Mobile connection types map to {@link #MOBILE}, everything else to {@link #WIFI}.
     *
     * @param networkType Network type
     * @return Instance of {@link NetworkType}
     */
    public static NetworkType toNetworkType(final int networkType) {
        // Any int that is not a mobile type, including the -1 that RequestData passes when it has
        // no network info, falls to default and yields WIFI, so UNKNOWN and ETHERNET never come
        // from this method.
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return NetworkType.MOBILE;
            default:
                return NetworkType.WIFI;
        }
    }
}
