/*
 * Creates the ticket and message tables on the first open and rebuilds them when DATABASE_VERSION
 * rises.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the Helpfish database with the tables of {@link HelpfishDataContract}.
 */
class HelpfishDbHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "helpfish.db";
  /**
   * Raising this makes the next open call onUpgrade, which drops both tables.
   */
  private static final int DATABASE_VERSION = 1;

  HelpfishDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL(HelpfishDataContract.TicketEntry.SQL_CREATE);
    db.execSQL(HelpfishDataContract.MessageEntry.SQL_CREATE);
  }

  /**
   * The local data is a copy of the backend's, so an upgrade drops it and the next sync refills it.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // IF EXISTS keeps the drop from failing on a table that was never created.
    db.execSQL("DROP TABLE IF EXISTS " + HelpfishDataContract.TicketEntry.TABLE_NAME);
    db.execSQL("DROP TABLE IF EXISTS " + HelpfishDataContract.MessageEntry.TABLE_NAME);
    onCreate(db);
  }
}
