package ata.squid.core.notifications.metrics;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NotificationMetricsDAO_Impl extends NotificationMetricsDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationMetric> __insertionAdapterOfNotificationMetric;

  private final EntityDeletionOrUpdateAdapter<NotificationMetric> __deletionAdapterOfNotificationMetric;

  public NotificationMetricsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationMetric = new EntityInsertionAdapter<NotificationMetric>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `NotificationMetric` (`device_id`,`event_type`,`notification_type`,`timestamp`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationMetric value) {
        if (value.deviceId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.deviceId);
        }
        stmt.bindLong(2, value.eventType);
        stmt.bindLong(3, value.notificationType);
        stmt.bindLong(4, value.timestamp);
      }
    };
    this.__deletionAdapterOfNotificationMetric = new EntityDeletionOrUpdateAdapter<NotificationMetric>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `NotificationMetric` WHERE `device_id` = ? AND `event_type` = ? AND `notification_type` = ? AND `timestamp` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationMetric value) {
        if (value.deviceId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.deviceId);
        }
        stmt.bindLong(2, value.eventType);
        stmt.bindLong(3, value.notificationType);
        stmt.bindLong(4, value.timestamp);
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertNotificationMetric(final NotificationMetric notificationMetric) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationMetric.insert(notificationMetric);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<NotificationMetric> getAllNotificationMetricsForDevice(final String deviceId) {
    final String _sql = "SELECT * FROM notificationmetric where device_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfNotificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_type");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<NotificationMetric> _result = new ArrayList<NotificationMetric>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NotificationMetric _item;
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final int _tmpEventType;
        _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
        final int _tmpNotificationType;
        _tmpNotificationType = _cursor.getInt(_cursorIndexOfNotificationType);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item = new NotificationMetric(_tmpDeviceId,_tmpEventType,_tmpNotificationType,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteNotificationMetrics(final List<NotificationMetric> notificationMetricList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfNotificationMetric.handleMultiple(notificationMetricList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
