package ata.squid.core.notifications.metrics;

import android.content.Context;

import androidx.annotation.NonNull;

import ata.core.util.Utility;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationMetricsRepository {

  private NotificationMetricsDAO notificationMetricsDAO;
  private Context context;
  private static final ExecutorService notificationEventExecutor = Executors.newSingleThreadExecutor();

  public NotificationMetricsRepository(@NonNull Context context) {
    this.context = context;
    this.notificationMetricsDAO = NotificationMetricsDatabase.getInstance(context).notificationMetricDAO();
  }

  public void deleteNotificationMetrics(List<NotificationMetric> notificationMetricList) {
    notificationMetricsDAO.deleteNotificationMetrics(notificationMetricList);
  }

  public List<NotificationMetric> getAllNotificationMetricsForDevice(String deviceId) {
    return notificationMetricsDAO.getAllNotificationMetricsForDevice(deviceId);
  }

  public void insertNotificationMetric(NotificationMetric notificationMetric) {
      notificationMetricsDAO.insertNotificationMetric(notificationMetric);
  }

  public  void trackNotificationMetric(NotificationEventType notificationEventType, int notificationType) {
    notificationEventExecutor.execute(new Runnable() {
      @Override
      public void run() {
        String androidDeviceId = Utility.getAndroidId(context);
        NotificationMetric metric = new NotificationMetric(androidDeviceId, notificationEventType, notificationType);
        insertNotificationMetric(metric);
      }
    });
  }


}
