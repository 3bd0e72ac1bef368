package ata.squid.core.notifications.metrics;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(primaryKeys = { "device_id", "event_type", "notification_type", "timestamp" })
public class NotificationMetric {

  /**
   * Type constraints:
   * deviceId: Must not be null, must only be populated with ids from {@link Utility#getAndroidId(Context)}
   */
  @NonNull
  @ColumnInfo(name = "device_id")
  public String deviceId;

  /**
   * Type constraints:
   * eventType: Must only be among events defined in {@link NotificationEventType}
   */
  @NonNull
  @ColumnInfo(name = "event_type")
  public int eventType;

  /**
   * NotificationType numbers are collected from {@link LocalNotification#getType()}
   */
  @NonNull
  @ColumnInfo(name = "notification_type")
  public int notificationType;

  /**
   * Type constraints:
   * timestamp: Must be in UTC time
   */
  @NonNull
  @ColumnInfo(name = "timestamp")
  public long timestamp;

  /**
   * Preferred constructor, enforces that valid {@link NotificationEventType} is used.
   */
  public NotificationMetric(String deviceId, NotificationEventType eventType, int notificationType) {
    this(deviceId, eventType.getId(), notificationType, System.currentTimeMillis());
  }

  /**
   * Only use this constructor if you're certain {@param eventType} is a valid {@link NotificationEventType#getId()},
   * otherwise just use {@link #NotificationMetric(String, NotificationEventType, int)} instead.
   */
  public NotificationMetric(String deviceId, int eventType, int notificationType, long timestamp) {
    this.deviceId = deviceId;
    this.eventType = eventType;
    this.notificationType = notificationType;
    this.timestamp = timestamp;
  }
}
