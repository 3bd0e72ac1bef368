/*
 * Lists ad-request error causes, each with a byte code and a readable description, and maps codes
 * back to constants through a static HashMap filled when the enum is initialised.
 */
package com.obtavel.android.sdk;

import java.util.HashMap;
import java.util.Map;

public enum ObtaVelErrorCode {

    NO_FILL((byte) 1, "No ad found."),
    SERVER_ERROR((byte) 2, "Unable to connect to obtaVel AdServer."),
    INTERNAL_ERROR((byte) 3, "Unable to serve ad due to invalid internal state."),
    CANCELLED((byte) 4, "Ad request was cancelled.");

    /**
     * Declared before the static block so the map exists when the loop fills it; that block runs
     * only after all four constants are built.
     */
    private static final Map<Byte, ObtaVelErrorCode> OBTAVEL_ERROR_CODE_MAP = new HashMap<Byte, ObtaVelErrorCode>();

    private ObtaVelErrorCode(byte value, String description) {
        this.value = value;
        this.description = description;
    }

    static {
        for(ObtaVelErrorCode errorCode : ObtaVelErrorCode.values()) {
            OBTAVEL_ERROR_CODE_MAP.put(errorCode.getValue(), errorCode);
        }
    }

    private byte value;
    private String description;

    public final byte getValue() {
        return value;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Overloads valueOf(String); a byte with no constant, e.g. 9, gives null.
     */
    public static ObtaVelErrorCode valueOf(byte value) {
        return OBTAVEL_ERROR_CODE_MAP.get(value);
    }

};
