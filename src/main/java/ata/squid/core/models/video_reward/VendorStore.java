/*
 * Base for a video ad vendor that tracks whether a loaded video is held and when it was loaded.
 * requestAdSuccess stamps the load time and marks the video available, removeCachedVideo resets
 * both, and canDisplayAd accepts the video only inside the validity window. Load failures are
 * handed on to the application's videoRewardData.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;

import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;

abstract class VendorStore {
    public static int CACHED_VIDEO_VALID_TIME = 5; // minutes a loaded video stays usable
    public int venderType;
    protected boolean videoAvailable = false;
    protected boolean sdkInitialized = false;
    protected int sponsorpayVideoOfferTime = 0;

    protected abstract void playRewardVideo(BaseActivity activity);
    protected abstract boolean queryForVideoAd(Activity activity);

    protected VendorStore() {
        this.sdkInitialized = true;
    }

    protected boolean canDisplayAd() {
        // With the default of 5 the window is 300 getLocalTime units after requestAdSuccess: a
        // video loaded at 1000 is usable only below 1300. sdkInitialized is set by the
        // constructor, so it always holds here.
        return this.sdkInitialized && this.videoAvailable && Utility.getLocalTime() < (sponsorpayVideoOfferTime + (CACHED_VIDEO_VALID_TIME * 60));
    }

    protected void removeCachedVideo() {
        this.sponsorpayVideoOfferTime = 0;
        this.videoAvailable = false;
    }

    protected void requestAdFailure() {
        SquidApplication.sharedApplication.videoRewardData.requestAdFailure();
    }

    protected void requestAdSuccess() {
        this.sponsorpayVideoOfferTime = Utility.getLocalTime();
        this.videoAvailable = true;
    }

    protected VendorStore getSelf() { return this; }
}
