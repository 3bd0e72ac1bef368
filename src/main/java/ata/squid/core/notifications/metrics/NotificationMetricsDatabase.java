package ata.squid.core.notifications.metrics;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = { NotificationMetric.class }, version = 1, exportSchema = true)
public abstract class NotificationMetricsDatabase extends RoomDatabase {

  private static final String DB_NAME = "notification_metrics";

  private static NotificationMetricsDatabase instance;

  public static synchronized NotificationMetricsDatabase getInstance(Context context) {

    if (instance == null) {
      instance = Room
              .databaseBuilder(context, NotificationMetricsDatabase.class, DB_NAME)
              .build();
    }
    return instance;
  }

  public abstract NotificationMetricsDAO notificationMetricDAO();
}
