package com.obtavel.android.sdk.internal;

/**
 * Constants used in ObtaVel request URLs.
 */
public final class RequestConstants {
}
