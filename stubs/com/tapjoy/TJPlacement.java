// Stand-in for the Tapjoy SDK's placement: every content request fails.
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener listener;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }

    /**
     * Fails at once; Tapjoy fetches content over the network.
     */
    public void requestContent() {
        listener.onRequestFailure(this, new TJError("No content available"));
    }
}
