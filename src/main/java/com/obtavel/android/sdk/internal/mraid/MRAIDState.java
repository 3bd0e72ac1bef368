/*
 * Maps state strings such as "loading" or "expanded" to constants through a map built once from
 * values().
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDState {
    LOADING("loading"),
    DEFAULT("default"),
    EXPANDED("expanded"),
    RESIZED("resized"),
    HIDDEN("hidden");

    private final String value;
    MRAIDState(String value){ this.value = value; }
    public final String getValue(){ return this.value; }

    private static final Map<String, MRAIDState> VALUE_TYPE_MAP = new HashMap<>();

    static {
        for (MRAIDState type : MRAIDState.values()) {
            VALUE_TYPE_MAP.put(type.getValue(), type);
        }
    }

    /**
     * Returns null for any string outside the five lowercase values, for example "Default".
     */
    public static MRAIDState forValue(String value){
        return VALUE_TYPE_MAP.get(value);
    }
}
