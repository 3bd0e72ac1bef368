package com.obtavel.android.sdk.internal;

/**
 * Constants used in the ObtaVel Client response.
 */
public final class ResponseConstants {
}
