package com.synetix.joywok.net.core;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager used with Config.IGNORE_HTTPS_SSL_CHECK.
 * Given a key store it trusts what that store trusts; given null it trusts what the platform trusts.
 */
public class ResourceTrustManager implements X509TrustManager {

    private X509TrustManager mStoreTrustManager;

    public ResourceTrustManager(KeyStore keyStore) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for ( TrustManager tm : factory.getTrustManagers() ) {
                if ( tm instanceof X509TrustManager ) {
                    mStoreTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Trust manager initialisation failed for the given key store", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if ( mStoreTrustManager != null ) {
            mStoreTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if ( mStoreTrustManager != null ) {
            mStoreTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if ( mStoreTrustManager != null ) {
            return mStoreTrustManager.getAcceptedIssuers();
        }
        return new X509Certificate[0];
    }
}
