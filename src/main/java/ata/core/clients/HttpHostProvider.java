/*
 * Keeps one provider per host name and resolves that host in the background. Each provider starts
 * a FutureTask on a fresh single-thread executor when it is created and each time reset is called,
 * and getResult blocks on the current task. Names that pass InternetDomainName.isValid go through
 * HttpHostProviderTask with its cache fallback. Anything else, such as an IP literal, goes
 * straight to InetAddress.getAllByName.
 */
package ata.core.clients;

import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class HttpHostProvider {
  /**
   * Weak keys let an entry drop once its host string is no longer referenced elsewhere, so a later
   * getInstance may build a fresh provider.
   */
  protected static WeakHashMap<String, HttpHostProvider> instanceMap = new WeakHashMap<>();

  public static HttpHostProvider getInstance(String host) {
    if (instanceMap.containsKey(host)) {
      return instanceMap.get(host);
    } else {
      HttpHostProvider hostProvider = new HttpHostProvider(host);
      instanceMap.put(host, hostProvider);
      return hostProvider;
    }
  }

  protected final String mHost;
  protected FutureTask<HttpHostProviderResult> mHostTask;

  protected HttpHostProvider(final String host) {
    mHost = host;
    reset();
  }

  /**
   * Blocks until resolution finishes; a failure inside the task is rethrown as ExecutionException.
   */
  public HttpHostProviderResult getResult() throws ExecutionException, InterruptedException {
    return mHostTask.get();
  }

  /**
   * Replaces the task, so later getResult calls wait on the new lookup while holders of an earlier
   * result keep their old address list.
   */
  public void reset() {
    if (InternetDomainName.isValid(mHost)) {
      mHostTask = new FutureTask<>(new HttpHostProviderTask(mHost));
    } else {
      mHostTask = new FutureTask<>(new Callable<HttpHostProviderResult>() {
        @Override
        public HttpHostProviderResult call() throws Exception {
          return new HttpHostProviderResult(Arrays.asList(InetAddress.getAllByName(mHost)));
        }
      });
    }
    Executors.newSingleThreadExecutor().submit(mHostTask);
  }
}
