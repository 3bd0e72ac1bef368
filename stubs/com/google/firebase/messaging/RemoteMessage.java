// Stand-in for Firebase Messaging's message: its data is one map, changed in place by whoever holds it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
