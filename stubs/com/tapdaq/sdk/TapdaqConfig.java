// Stand-in for the Tapdaq SDK's settings.
package com.tapdaq.sdk;

public class TapdaqConfig {
    STATUS userSubjectToGDPR = STATUS.UNKNOWN;
    STATUS ageRestrictedUserStatus = STATUS.UNKNOWN;
    private STATUS consentStatus = STATUS.UNKNOWN;
    private String userId;
    private boolean forwardUserId;
    private boolean autoReloadAds;
    private String adMobContentRating;

    public void setUserSubjectToGDPR(STATUS status) {
        userSubjectToGDPR = status;
    }

    public void setConsentStatus(STATUS status) {
        consentStatus = status;
    }

    public STATUS getConsenStatus() {
        return consentStatus;
    }

    public STATUS getAgeRestrictedUserStatus() {
        return ageRestrictedUserStatus;
    }

    public void setAgeRestrictedUserStatus(STATUS status) {
        ageRestrictedUserStatus = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean shouldForwardUserId() {
        return forwardUserId;
    }

    public void setForwardUserId(boolean forwardUserId) {
        this.forwardUserId = forwardUserId;
    }

    public boolean shouldAutoReloadAds() {
        return autoReloadAds;
    }

    public void setAutoReloadAds(boolean autoReloadAds) {
        this.autoReloadAds = autoReloadAds;
    }

    public String getAdMobContentRating() {
        return adMobContentRating;
    }

    public void setAdMobContentRating(String adMobContentRating) {
        this.adMobContentRating = adMobContentRating;
    }
}
