/*
 * Wraps the platform's default trust manager. Client checks and accepted issuers go straight to
 * it, while server checks first run it and then require a pinned public key somewhere in the
 * chain. Pins are lowercased once so they compare with the lowercase hex built for each
 * certificate.
 */
package ata.core.clients;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain only when the system trusts it and one of its certificates' public keys
 * has a SHA-256 digest among the pins (hex, any case).
 */
class ATAPinningTrustManager implements X509TrustManager {
    private final String domain;
    private final String[] pins;
    private final X509TrustManager systemTrustManager;

    public ATAPinningTrustManager(String domain, String[] pins) throws CertificateException {
        this.domain = domain;
        this.pins = new String[pins.length];
        for (int i = 0; i < pins.length; i++) {
            this.pins[i] = pins[i].toLowerCase(Locale.US);
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    // If the factory returns several X509TrustManagers, the last one is used.
                    found = (X509TrustManager) manager;
                }
            }
            systemTrustManager = found;
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws on a chain the system rejects, so pins are only checked on chains that already
        // pass.
        systemTrustManager.checkServerTrusted(chain, authType);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate certificate : chain) {
                StringBuilder hex = new StringBuilder();
                // Hashes the encoded public key, not the whole certificate, so a reissued
                // certificate with the same key still matches; digest resets the MessageDigest,
                // letting one instance serve every certificate.
                for (byte b : digest.digest(certificate.getPublicKey().getEncoded())) {
                    hex.append(String.format(Locale.US, "%02x", b));
                }
                // Any certificate may match: leaf, intermediate or root.
                if (Arrays.asList(pins).contains(hex.toString())) {
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // domain appears only here, in the failure message.
        throw new CertificateException("No pinned certificate in the chain of " + domain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return systemTrustManager.getAcceptedIssuers();
    }
}
