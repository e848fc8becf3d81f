package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that records the certificate chain a server presents and then leaves the
 * decision to the trust manager it wraps.
 */
public class SDPTrustManager implements X509TrustManager {

    private final X509TrustManager trustManager;
    private X509Certificate[] chain;

    public SDPTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public X509Certificate[] getCertificateChain() {
        return chain;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.chain = chain;
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
