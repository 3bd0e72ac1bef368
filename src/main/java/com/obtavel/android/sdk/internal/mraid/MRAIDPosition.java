/*
 * Maps hyphenated position strings to constants; the static block fills the lookup map from
 * values() when the class loads.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDPosition {
    TOPLEFT("top-left"),
    TOPRIGHT("top-right"),
    BOTTOMLEFT("bottom-left"),
    BOTTOMRIGHT("bottom-right"),
    TOPCENTER("top-center"),
    BOTTOMCENTER("bottom-center");

    private final String value;
    MRAIDPosition(String value){ this.value = value; }
    public final String getValue(){ return this.value; }

    private static final Map<String, MRAIDPosition> VALUE_TYPE_MAP = new HashMap<>();

    static {
        for (MRAIDPosition type : MRAIDPosition.values()) {
            VALUE_TYPE_MAP.put(type.getValue(), type);
        }
    }

    /**
     * Lookup uses the hyphenated form: "top-left" gives TOPLEFT, while "topleft" gives null.
     */
    public static MRAIDPosition forValue(String value){
        return VALUE_TYPE_MAP.get(value);
    }
}
