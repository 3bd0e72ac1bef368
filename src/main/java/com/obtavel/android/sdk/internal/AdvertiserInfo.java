/*
 * Immutable holder that pairs an advertiser id with its DeviceInfoType and the limit-ad-tracking
 * flag. All three fields are set once in the constructor and are only read afterwards.
 */
package com.obtavel.android.sdk.internal;

public final class AdvertiserInfo {
    private DeviceInfoType deviceInfoType;
    private String advertiserId;
    private boolean limitAdTrackingEnabled;

    public AdvertiserInfo(DeviceInfoType deviceInfoType, String advertiserId, boolean limitAdTrackingEnabled) {
        this.deviceInfoType = deviceInfoType;
        this.advertiserId = advertiserId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public final DeviceInfoType getDeviceInfoType() {
        return this.deviceInfoType;
    }

    public final String getAdvertiserId() {
        return this.advertiserId;
    }

    public final boolean isLimitAdTrackingEnabled() {
        return this.limitAdTrackingEnabled;
    }
}
