/*
 * Maps the placement strings "inline" and "interstitial" to constants through a map built once
 * from values().
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDPlacementType {
    INLINE("inline"),
    INTERSTITIAL("interstitial");

    private final String value;
    MRAIDPlacementType(String value){ this.value = value; }
    public final String getValue(){ return this.value; }

    private static final Map<String, MRAIDPlacementType> VALUE_TYPE_MAP = new HashMap<>();

    static {
        for (MRAIDPlacementType type : MRAIDPlacementType.values()) {
            VALUE_TYPE_MAP.put(type.getValue(), type);
        }
    }

    /**
     * Unknown or differently cased strings, such as "Inline", return null rather than throwing.
     */
    public static MRAIDPlacementType forValue(String value){
        return VALUE_TYPE_MAP.get(value);
    }
}
