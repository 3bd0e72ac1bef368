/*
 * Resolves a host name to a shuffled list of addresses. Names ending in ".xip.io" have their IP
 * read from the last four labels before that suffix. Other names go through DNS, and the shuffled
 * address strings are saved in shared preferences under the host name. When DNS throws
 * UnknownHostException, the list comes from that saved string, or if none is saved, from the
 * bundled "ip_cache" string-array resource.
 */
package ata.core.clients;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ata.core.ATAApplication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

class HttpHostProviderTask implements Callable<HttpHostProviderResult> {

  private static final String IP_ADDRESS_CACHE = "remote_client_address_cache";
  private static final String IP_ADDRESS_CACHE_DELIMITER = ",";

  private final String mHost;

  public HttpHostProviderTask(String host) {
    mHost = host;
  }

  @Override
  public HttpHostProviderResult call() throws Exception {
    try {
      if (mHost.endsWith(".xip.io")) {
        // pick out the parts containing the IP address
        String[] parts = mHost.substring(0, mHost.length() - 7).split("\\.");
        String ip = parts[parts.length - 4] + "." + parts[parts.length - 3] + "."
            + parts[parts.length - 2] + "." + parts[parts.length - 1];
        // getByAddress attaches the full xip.io name to the parsed bytes without a DNS query.
        InetAddress addr = InetAddress.getByAddress(mHost, InetAddress.getByName(ip).getAddress());
        return new HttpHostProviderResult(Collections.singletonList(addr));
      } else {
        //registers the new servers in a save preference file as a cache, in case that the device
        //lose its internet connection so the ips are available to use.
        List<InetAddress> ips = Arrays.asList(InetAddress.getAllByName(mHost));
        // Arrays.asList is fixed-size but allows set, so shuffling in place works.
        Collections.shuffle(ips);
        // This is a lazy view over ips, so the join in the posted runnable sees the shuffled
        // order.
        final Iterable<String> hosts = Iterables.transform(ips, new Function<InetAddress, String>() {
          @Override
          public String apply(InetAddress inetAddress) {
            return inetAddress != null ? inetAddress.getHostAddress() : null;
          }
        });
        // The preference write is queued on the main thread, so call returns without waiting for
        // it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            String addresses = TextUtils.join(IP_ADDRESS_CACHE_DELIMITER, hosts);
            ATAApplication.sharedApplication.getSharedPreferences(IP_ADDRESS_CACHE, Context.MODE_PRIVATE)
                    .edit()
                    .putString(mHost, addresses)
                    .commit();
          }
        });
        return new HttpHostProviderResult(ips);
      }
    } catch (UnknownHostException e) {
      // endpoints loaded from the local cache
      String endpoints = ATAApplication.sharedApplication.getSharedPreferences(IP_ADDRESS_CACHE, Context.MODE_PRIVATE)
          .getString(mHost, "");
      List<String> hosts;
      // if the endpoint is cache is not available, load it from the embedded endpoints ips set.
      if (!endpoints.equals(""))
        hosts = Arrays.asList(endpoints.split(IP_ADDRESS_CACHE_DELIMITER));
      else {
        ATAApplication.sharedApplication.metaData.realm();
        Resources resources = ATAApplication.sharedApplication.getResources();
        hosts = Arrays.asList(resources.getStringArray(resources.getIdentifier("ip_cache", "array",
            ATAApplication.sharedApplication.getPackageName())));
      }
      Collections.shuffle(hosts);

      // Lists.transform is lazy: every access to an element parses its string again. A string that
      // InetAddress cannot resolve raises AssertionError, not UnknownHostException.
      List<InetAddress> ips = Lists.transform(hosts, new Function<String, InetAddress>() {

        @Override
        public InetAddress apply(String hostAddress) {
          if (hostAddress != null) {
            try {
              return InetAddress.getByName(hostAddress);
            } catch (UnknownHostException e) {
              throw new AssertionError(e); //this should never happen
            }
          }
          return null;
        }
      });
      return new HttpHostProviderResult(ips);
    }
  }

}
