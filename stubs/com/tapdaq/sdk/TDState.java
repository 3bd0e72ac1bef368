// Stand-in for the Tapdaq SDK's state.
package com.tapdaq.sdk;

public enum TDState {
    NOT_INITIALISED, INITIALISED;

    public static String toString(TDState state) {
        return state.name();
    }
}
