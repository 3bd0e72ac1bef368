// Stand-in for the Facebook SDK's callback manager: login answers at once, so no activity result is its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always returns false; Facebook's hands results to registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
