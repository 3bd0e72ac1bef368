package ata.squid.core.notifications.metrics;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NotificationMetricsDatabase_Impl extends NotificationMetricsDatabase {
  private volatile NotificationMetricsDAO _notificationMetricsDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `NotificationMetric` (`device_id` TEXT NOT NULL, `event_type` INTEGER NOT NULL, `notification_type` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`device_id`, `event_type`, `notification_type`, `timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '84a8f387c47b6ad2ca6c215867fc93dd')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `NotificationMetric`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsNotificationMetric = new HashMap<String, TableInfo.Column>(4);
        _columnsNotificationMetric.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationMetric.put("event_type", new TableInfo.Column("event_type", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationMetric.put("notification_type", new TableInfo.Column("notification_type", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationMetric.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationMetric = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationMetric = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotificationMetric = new TableInfo("NotificationMetric", _columnsNotificationMetric, _foreignKeysNotificationMetric, _indicesNotificationMetric);
        final TableInfo _existingNotificationMetric = TableInfo.read(_db, "NotificationMetric");
        if (! _infoNotificationMetric.equals(_existingNotificationMetric)) {
          return new RoomOpenHelper.ValidationResult(false, "NotificationMetric(ata.squid.core.notifications.metrics.NotificationMetric).\n"
                  + " Expected:\n" + _infoNotificationMetric + "\n"
                  + " Found:\n" + _existingNotificationMetric);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "84a8f387c47b6ad2ca6c215867fc93dd", "e0fccd2c535c573f7a94a20447a43488");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "NotificationMetric");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `NotificationMetric`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NotificationMetricsDAO.class, NotificationMetricsDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public NotificationMetricsDAO notificationMetricDAO() {
    if (_notificationMetricsDAO != null) {
      return _notificationMetricsDAO;
    } else {
      synchronized(this) {
        if(_notificationMetricsDAO == null) {
          _notificationMetricsDAO = new NotificationMetricsDAO_Impl(this);
        }
        return _notificationMetricsDAO;
      }
    }
  }
}
