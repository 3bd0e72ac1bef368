/*
 * Opens the bundled SQLite database under the app's data directory, copying it out of the assets
 * on first use and refusing any copy that fails SQLite's integrity check. The constructor drives
 * the order: internalDatabaseFileExists creates an empty placeholder, copyDatabaseFromAssets
 * overwrites it with the asset, and a copy failure deletes the placeholder so the next
 * construction tries the copy again. The open database is kept in the public db field, and
 * subclasses supply version tracking.
 */
package ata.core.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ata.core.clients.RemoteClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractDbHelper extends SQLiteOpenHelper {

  public static String TAG = AbstractDbHelper.class.getSimpleName();
  
  public static final int DATABASE_VERSION = 7;
  public static final String DATABASE_NAME = "TechTree.sqlite";

  public SQLiteDatabase db;

  public AbstractDbHelper(Context ctx) throws RemoteClient.FriendlyException {
    super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

    // Passing true creates an empty file when none exists, so the copy then writes over that empty
    // file.
    if (!internalDatabaseFileExists(ctx, true)) {
      // The cached database doesn't exist yet... Use the bundled version in assets.
      try {
        copyDatabaseFromAssets(ctx);
      } catch (RemoteClient.FriendlyException e) {
        // Without this delete, the empty or partial file would exist next time and the copy would
        // be skipped.
        deleteInternalDatabaseFile(ctx);
        throw e;
      }
    }

    setWriteAheadLoggingEnabled(false);

    // Opening here means a corrupt file is reported when the helper is built rather than at the
    // first query.
    db = getWritableDatabase();
    if (!db.isDatabaseIntegrityOk()) {
      // The technology tree database must be corrupted... Remove the file and fail.
      removeInternalDatabase();
      throw new RemoteClient.FriendlyException("Database failed integrity check.");
    }
  }

  public abstract void setVersion(int version);

  public abstract int getVersion();

  /**
   * Copies the database asset to the application's cached storage, overwriting any already-cached version.
   */
  private void copyDatabaseFromAssets(Context ctx) throws RemoteClient.FriendlyException {
    InputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      inputStream = ctx.getAssets().open("databases/" + DATABASE_NAME);

      String outPath = getDbPath(ctx);

      outputStream = new FileOutputStream(outPath);

      byte[] buffer = new byte[1024];
      int length;

      // read returns -1 at end of stream, which ends the loop; chunks are at most 1024 bytes, so a
      // 2500-byte asset is written as 1024, 1024 and 452.
      while ((length = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, length);
      }

      outputStream.flush();
      outputStream.close();
      inputStream.close();
      // Nulling the streams after closing them keeps the finally block from closing them a second
      // time.
      outputStream = null;
      inputStream = null;
      DebugLog.e("copied bundled techtree db into cache");
    } catch (FileNotFoundException e) {
      DebugLog.e("Could not find TechTree database file ", e);
      throw new RemoteClient.FriendlyException("Could not find TechTree database file ", e);
    } catch (IOException | OutOfMemoryError e) {
      DebugLog.e("Could not copy TechTree database file ", e);
      throw new RemoteClient.FriendlyException("Could not copy TechTree database file ", e);
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException ignored) { }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignored) { }
      }
    }
  }

  public static void deleteInternalDatabaseFile(Context ctx) {
    String dbPath = getDbPath(ctx);
    File f = new File(dbPath);
    if (f.exists()) {
      f.delete();
    }
  }

  public static String getDbPath(Context ctx) {
    // For example, a data directory of /data/data/pkg gives
    // /data/data/pkg/databases/TechTree.sqlite.
    String dbPath = ctx.getApplicationInfo().dataDir + "/databases/";
    dbPath += DATABASE_NAME;
    return dbPath;
  }

  public static boolean internalDatabaseFileExists(Context ctx, boolean create) {
    String dbPath = getDbPath(ctx);
    File f = new File(dbPath);
    if (f.exists()) {
      return true;
    }

    if (create) {
      // Create the databases directory and an empty database file.
      try {
        String dirPath = ctx.getApplicationInfo().dataDir + "/databases/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
          dir.mkdir();
        }
        f.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached both when the file was just created and when creation failed, so a file absent at
    // entry always yields false.
    DebugLog.e("cached techtree db does not exist");
    return false;
  }

  /**
   * Deletes the cached tech tree SQLite database file.
   */
  public void removeInternalDatabase() {
    // Uses the open db's own path, and SQLiteDatabase.deleteDatabase also removes that database's
    // journal and side files.
    SQLiteDatabase.deleteDatabase(new File(this.db.getPath()));
    DebugLog.e("deleted cached techtree db");
  }
}
