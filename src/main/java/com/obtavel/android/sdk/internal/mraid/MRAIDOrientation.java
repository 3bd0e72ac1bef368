/*
 * Maps orientation strings to constants; forValue looks them up in a map filled from values() when
 * the class loads.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDOrientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    NONE("none");

    private final String value;
    MRAIDOrientation(String value){ this.value = value; }
    public final String getValue(){ return this.value; }

    private static final Map<String, MRAIDOrientation> VALUE_TYPE_MAP = new HashMap<>();

    static {
        for (MRAIDOrientation type : MRAIDOrientation.values()) {
            VALUE_TYPE_MAP.put(type.getValue(), type);
        }
    }

    /**
     * Exact, case-sensitive match: "landscape" gives LANDSCAPE, while "Landscape" or null gives
     * null.
     */
    public static MRAIDOrientation forValue(String value){
        return VALUE_TYPE_MAP.get(value);
    }
}
