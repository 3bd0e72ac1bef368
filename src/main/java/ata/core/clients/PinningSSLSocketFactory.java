/*
 * Builds Apache HttpClient SSL socket factories on top of Android's SSLCertificateSocketFactory,
 * using a 60-second handshake timeout and a session cache tied to the context. getDefault replaces
 * the trust managers with an ATAPinningTrustManager for the domain and pins, and throws
 * CertificateException if it cannot be wrapped. getInsecure keeps the platform factory's own trust
 * managers and falls back to Apache's default factory when wrapping fails.
 */
package ata.core.clients;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.lang.reflect.Constructor;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

class PinningSSLSocketFactory {
  @SuppressLint("NewApi")
  public static SSLSocketFactory getDefault(String domain, Context context, String[] certPins)
      throws CertificateException {
    SSLCertificateSocketFactory sf = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
            .getDefault(60000, new SSLSessionCache(context));
    // This is the only trust manager, so every server chain is judged by the pinning manager
    // alone.
    sf.setTrustManagers(new TrustManager[] { new ATAPinningTrustManager(domain, certPins) });

    SSLSocketFactory ssl;
    try {
      // Attempting to use configured SSLCertificateSocketFactory
      Constructor<SSLSocketFactory> constructor = SSLSocketFactory.class
          .getConstructor(javax.net.ssl.SSLSocketFactory.class);
      ssl = constructor.newInstance(sf);
    } catch (final Exception e) {
      // The pinned factory is required; do not continue without it
      throw new CertificateException("Unable to create pinned socket factory", e);
    }

    return ssl;
  }

  @SuppressLint("NewApi")
  public static SSLSocketFactory getInsecure(String domain, Context context, String[] certPins)
      throws CertificateException {
    SSLCertificateSocketFactory sf = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
            .getDefault(60000, new SSLSessionCache(context));

    SSLSocketFactory ssl;
    try {
      // Attempting to use configured SSLCertificateSocketFactory
      Constructor<SSLSocketFactory> constructor = SSLSocketFactory.class
          .getConstructor(javax.net.ssl.SSLSocketFactory.class);
      ssl = constructor.newInstance(sf);
    } catch (final Exception e) {
      // Fallback to using default factory
      ssl = SSLSocketFactory.getSocketFactory();
    }

    return ssl;
  }
}
