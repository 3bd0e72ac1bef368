package ata.squid.core.notifications.metrics;

import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@androidx.room.Dao
public abstract class NotificationMetricsDAO {

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public abstract void insertNotificationMetric(NotificationMetric notificationMetric);

  @Query("SELECT * FROM notificationmetric where device_id = :deviceId")
  public abstract List<NotificationMetric> getAllNotificationMetricsForDevice(String deviceId);

  @Delete
  public abstract void deleteNotificationMetrics(List<NotificationMetric> notificationMetricList);

}
