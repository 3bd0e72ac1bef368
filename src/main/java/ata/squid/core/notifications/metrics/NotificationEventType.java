/*
 * Enum of notification events, each with a fixed numeric id from 1 to 3 read through getId.
 */
package ata.squid.core.notifications.metrics;

/**
 * What happened to a notification; the id is stored as NotificationMetric's event_type.
 */
public enum NotificationEventType {
    RECEIVE(1),
    IMPRESSION(2),
    OPEN(3);

    private final int id;

    NotificationEventType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
