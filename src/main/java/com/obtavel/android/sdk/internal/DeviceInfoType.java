/*
 * Two kinds of device identifier, each with a byte code and a text prefix. A static map built from
 * values() lets valueOf(byte) turn a code back into its constant.
 */
package com.obtavel.android.sdk.internal;

import java.util.HashMap;
import java.util.Map;

public enum DeviceInfoType {
    IFA((byte) 1, "ifa:"),
    SHA((byte) 2, "sha:");
    
    private static final Map<Byte, DeviceInfoType> DEVICE_INFO_TYPE_MAP;
    private String identifier;
    private byte value;

    static {
        DEVICE_INFO_TYPE_MAP = new HashMap<>();
        for (DeviceInfoType type : values()) {
            DEVICE_INFO_TYPE_MAP.put(Byte.valueOf(type.getValue()), type);
        }
    }

    private DeviceInfoType(byte value, String identifier) {
        this.value = value;
        this.identifier = identifier;
    }

    public final byte getValue() {
        return this.value;
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    /**
     * Returns null for a code with no constant, such as 3, instead of throwing.
     */
    public static DeviceInfoType valueOf(byte b) {
        return DEVICE_INFO_TYPE_MAP.get(Byte.valueOf(b));
    }
}
