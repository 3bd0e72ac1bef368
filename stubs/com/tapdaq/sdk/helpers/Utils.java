// Stand-in for the Tapdaq SDK's view helpers.
package com.tapdaq.sdk.helpers;

import android.view.View;

public class Utils {
    public static int generateViewId() {
        return View.generateViewId();
    }
}
