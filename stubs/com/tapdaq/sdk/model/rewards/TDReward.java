// Stand-in for the Tapdaq SDK's reward: never given, as no video is served.
package com.tapdaq.sdk.model.rewards;

public class TDReward {
    private final String eventId;
    private final String tag;
    private final String name;
    private final int value;
    private final boolean valid;
    private final Object customJson;

    public TDReward(String eventId, String tag, String name, int value, boolean valid, Object customJson) {
        this.eventId = eventId;
        this.tag = tag;
        this.name = name;
        this.value = value;
        this.valid = valid;
        this.customJson = customJson;
    }

    public String getEventId() {
        return eventId;
    }

    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public boolean isValid() {
        return valid;
    }

    public Object getCustom_json() {
        return customJson;
    }
}
