/*
 * Caches tech tree data for offline use by Java-serializing the whole object into the cache
 * directory, with the file name and a preference key both tied to the app version. update applies
 * new JSON through the subclass's doUpdate on the caller's thread and then saves on a background
 * thread. save holds the read lock only while the object is being written, so any code holding the
 * write lock waits for serialization to finish.
 */
package ata.core.util;

import android.content.SharedPreferences;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TechTree object holds data that is cached in local storage for offline retrieval.
 *
 */
public abstract class AbstractTechTree extends Model implements Serializable {

  /**
   * Fixed so files written by an earlier build can still be deserialized as long as the class
   * stays compatible.
   */
  private static final long serialVersionUID = 42L;

  public static String TAG = AbstractTechTree.class.getSimpleName();

  public static final String TECH_TREE_PREFS = "tech_tree_prefs";

  @JsonModel.NotJson protected ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Serializes this TechTree to a versioned file in the given cache directory and records its version in
   * the preferences.
   */
  public void save(File cacheDir) throws RemoteClient.FriendlyException {
    ObjectOutputStream stream = null;
    try {
      SharedPreferences prefs = ATAApplication.sharedApplication.getSharedPreferences(TECH_TREE_PREFS, 0);
      // Writing to a -tmp file first means a failed write leaves the existing techtree file in
      // place; with app version 3.1 the files are techtree-3.1-tmp and techtree-3.1.
      File tmpFile = new File(cacheDir, "techtree-" + Utility.getAppVersion() + "-tmp");
      File finalFile = new File(cacheDir, "techtree-" + Utility.getAppVersion());
      stream = new ObjectOutputStream(new FileOutputStream(tmpFile));
      lock.readLock().lock();
      try {
        stream.writeObject(this);
      } finally {
        lock.readLock().unlock();
      }
      // Clearing drops the version keys of every app version before the new one is recorded.
      prefs.edit().clear().apply();
      if(finalFile.exists()) {
        finalFile.delete();
      }
      // The version key is written only when the rename succeeds, so a recorded version has a
      // matching techtree file.
      if(tmpFile.renameTo(finalFile)) {
        prefs.edit().putString("version-" + Utility.getAppVersion(), getVersion()).apply();
      }
    } catch (FileNotFoundException e) {
      ErrorMessage message = ErrorMessage.TECH_TREE_NOT_FOUND;
      DebugLog.e(message.getMessage().toString(), e);
      throw new RemoteClient.FriendlyException(message
          .getMessage(), e);
    } catch (IOException | OutOfMemoryError e) {
      ErrorMessage message = ErrorMessage.TECH_TREE_CACHE_WRITE;
      DebugLog.e(message.getMessage().toString(), e);
      throw new RemoteClient.FriendlyException(message
          .getMessage(), e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  public void update(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
    doUpdate(json);
    // Each call starts its own saver thread, so update returns before the file is written, and
    // save failures are only logged.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          save(ATAApplication.sharedApplication.getCacheDir());
        } catch (RemoteClient.FriendlyException e) {
          DebugLog.wtf(TAG, e);
        }
      }
    }, "Tech tree saver").start();
  }

  protected abstract void doUpdate(JSONObject json) throws JSONException, RemoteClient.FriendlyException;

  public abstract void removeCachedTechtreeFiles();

  public abstract String getVersion();
}
