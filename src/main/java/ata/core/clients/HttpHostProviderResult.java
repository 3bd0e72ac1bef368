/*
 * Walks a fixed list of resolved addresses one at a time. The constructor selects the first, and
 * nextHost advances only when given null or the current address. When the list runs out, the
 * current host becomes null.
 */
package ata.core.clients;

import ata.core.util.DebugLog;

import java.net.InetAddress;
import java.util.Iterator;

class HttpHostProviderResult {
  private static final String TAG = HttpHostProviderResult.class.getSimpleName(); //для логгера
  final Iterable<InetAddress> mHosts;
  Iterator<InetAddress> mCurrentHost;
  InetAddress mHost;

  public HttpHostProviderResult(Iterable<InetAddress> hosts) {
    DebugLog.d(TAG, "generated host server result.");
    mHosts = hosts;
    mCurrentHost = mHosts.iterator();

    mHost = nextHost(null);
  }

  public InetAddress getHost() {
    return mHost;
  }

  public boolean hasNextHost() {
    return mCurrentHost.hasNext();
  }

  //returns next ip of a shuffle set of ips with the same dns
  public synchronized InetAddress nextHost(InetAddress oldHost) {
    // Comparison is by reference. If two callers both report a failed address A, the first moves
    // to B and the second, passing A again, just receives B, so one failure advances the list only
    // once.
    if (oldHost == null || oldHost == getHost()) {
      if (mCurrentHost.hasNext()) {
        mHost = mCurrentHost.next();
        DebugLog.d(TAG, "choosing new server: " + mHost);
      } else
        mHost = null;
      return mHost;
    } else {
      return getHost();
    }
  }
}
