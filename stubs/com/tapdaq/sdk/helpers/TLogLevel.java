// Stand-in for the Tapdaq SDK's log levels.
package com.tapdaq.sdk.helpers;

public enum TLogLevel {
    DEBUG
}
