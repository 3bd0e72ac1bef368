// Stand-in for the Tapdaq SDK's ad listener.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.model.rewards.TDReward;

public class TMAdListener {
    public void didLoad() {
    }

    public void didFailToLoad(TMAdError error) {
    }

    public void didVerify(TDReward reward) {
    }

    public void didClose() {
    }
}
