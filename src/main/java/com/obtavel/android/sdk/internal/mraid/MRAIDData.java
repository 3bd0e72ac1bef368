package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

// MRAID interstitials store themselves here so the Activity can look them up by the id passed in its Intent
public class MRAIDData {
    /**
     * Keys are identity hashes from set. Nothing removes an entry except remove().
     */
    private Map<Integer, Object> map = new HashMap<>();

    /**
     * Holder class: INSTANCE is created on first getInstance call, under the JVM's
     * class-initialisation locking.
     */
    private static final class Singleton {
        private static final MRAIDData INSTANCE = new MRAIDData();
    }

    static MRAIDData getInstance() {
        return Singleton.INSTANCE;
    }

    private MRAIDData() {}

    final Object get(int i) {
        return map.get(i);
    }

    final int set(Object object) {
        // Uses the identity hash, so set and remove find the same key for the same object whatever
        // equals() does.
        int i = System.identityHashCode(object);
        map.put(i, object);
        return i;
    }

    final void remove(Object object) {
        map.remove(System.identityHashCode(object));
    }
}
