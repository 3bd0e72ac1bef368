/*
 * Lists three location-sharing levels, each with a byte code, and maps codes back to constants
 * through a static HashMap filled once when the enum is initialised.
 */
package com.obtavel.android.sdk;

import java.util.HashMap;
import java.util.Map;

public enum LocationSetting {

    NORMAL((byte) 1),
    TRUNCATED((byte) 2),
    DISABLED((byte) 3);

    private static final Map<Byte, LocationSetting> OBTAVEL_LOCATION_SETTING_MAP = new HashMap<Byte, LocationSetting>();

    private LocationSetting(byte value) {
        this.value = value;
    }

    static {
        for(LocationSetting setting : LocationSetting.values()) {
            OBTAVEL_LOCATION_SETTING_MAP.put(setting.getValue(), setting);
        }
    }

    private byte value;

    public final byte getValue() {
        return value;
    }

    /**
     * Overloads the enum's valueOf(String); e.g. valueOf((byte) 2) gives TRUNCATED, and a code
     * with no constant, such as 9, gives null.
     */
    public static LocationSetting valueOf(byte value) {
        return OBTAVEL_LOCATION_SETTING_MAP.get(value);
    }

};
