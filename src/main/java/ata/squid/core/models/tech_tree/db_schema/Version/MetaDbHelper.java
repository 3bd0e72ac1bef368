/*
 * Reads and writes the version kept in the meta table row whose field column equals version. Both
 * methods are static synchronized, so calls through this helper never interleave. getVersion
 * returns 0 when no such row exists.
 */
package ata.squid.core.models.tech_tree.db_schema.Version;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbHelper;

public class MetaDbHelper {

  private MetaDbHelper() {}

  public static synchronized double getVersion() {
    String query = "SELECT * FROM meta" +
            " WHERE " + MetaContract.Column.FIELD.name + " = ?";

    SQLiteDatabase db = DbHelper.getInstance().db;
    Cursor cursor = db.rawQuery(query, new String[] {"version"});
    // With no version row, for example in a freshly created table, the method returns 0.
    if (cursor.getCount() == 0) {
      cursor.close();
      return 0;
    }

    cursor.moveToFirst();
    double version = cursor.getDouble(cursor.getColumnIndex(MetaContract.Column.VALUE.name));
    cursor.close();

    return version;
  }

  public static synchronized void setVersion(double version) {
    ContentValues values = new ContentValues();
    values.put(MetaContract.Column.FIELD.name, "version");
    values.put(MetaContract.Column.VALUE.name, version);
    // getVersion reads only the first matching row, so CONFLICT_REPLACE keeps a single current
    // value only where the table's constraints make field unique.
    DbHelper.getInstance().db.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

}
