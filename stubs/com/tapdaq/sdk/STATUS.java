// Stand-in for the Tapdaq SDK's three-way consent status; its value is its position.
package com.tapdaq.sdk;

public enum STATUS {
    FALSE, TRUE, UNKNOWN;

    public int getValue() {
        return ordinal();
    }

    public static STATUS valueOf(int value) {
        return values()[value];
    }
}
