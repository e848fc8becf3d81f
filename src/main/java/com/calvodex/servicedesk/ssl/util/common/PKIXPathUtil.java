/*
 * Keeps one JKS trust store per module in the root's conf folder and builds TLS socket factories
 * from it. addorUpdateCustomTrustStoreForModule connects with a trust manager that accepts and
 * records whatever chain the server sends, then saves those certificates under the module's store.
 * getSocketFactoryForModule loads that store as the set of trust anchors. getHandshakeStatus
 * instead checks a host against the JRE's default trust.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Trust stores of their own for modules that call servers over https: &lt;root&gt;conf/truststore_&lt;module&gt;.jks,
 * holding the certificates the servers showed when they were trusted.
 */
public class PKIXPathUtil {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static PKIXPathUtil pkixPathUtil = null;

    public static synchronized PKIXPathUtil getInstance() {
        if (pkixPathUtil == null) {
            pkixPathUtil = new PKIXPathUtil();
        }
        return pkixPathUtil;
    }

    private File storeFile(String module) {
        // The root dir string is joined directly with "conf", so it must end with a separator. For
        // example, module "mail" gives <root>conf/truststore_mail.jks.
        return new File(SDDataManager.getInstance().getRootDir() + "conf", "truststore_" + module + ".jks");
    }

    public boolean isCustomTrustStoreConfigured(String module) {
        return storeFile(module).exists();
    }

    /**
     * Adds the certificates that host:port shows to the module's store (a new store when add is true).
     */
    public void addorUpdateCustomTrustStoreForModule(String isProxy, String module, String host, int port, boolean add, JSONObject paramMap) throws Exception {
        // A one-element array gives the anonymous trust manager a slot it can write the chain
        // into, because captured locals must be effectively final.
        X509Certificate[][] chain = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { chain[0] = c; }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{recorder}, null);
        // The handshake runs only to capture the chain, and the socket is closed at once. A failed
        // connection or handshake throws out of the method before the store is touched.
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
        }
        KeyStore store = KeyStore.getInstance("JKS");
        File file = storeFile(module);
        // When add is true the method starts from an empty store, so the saved file is replaced
        // and other hosts' certificates are dropped. Otherwise the existing store is loaded and
        // extended.
        if (add || !file.exists()) {
            store.load(null, PASSWORD);
        } else {
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
        }
        for (int i = 0; i < chain[0].length; i++) {
            // Aliases follow host-port-index. For example, host h on port 993 with a
            // three-certificate chain gives h-993-0, h-993-1 and h-993-2. Adding the same host
            // again overwrites entries with the same index.
            store.setCertificateEntry(host + "-" + port + "-" + i, chain[0][i]);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
    }

    public SSLSocketFactory getSocketFactoryForModule(String module) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        // Throws FileNotFoundException when the module has no store; isCustomTrustStoreConfigured
        // can be checked first.
        try (FileInputStream in = new FileInputStream(storeFile(module))) {
            store.load(in, PASSWORD);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * {"status":"success"} when the server's certificate is trusted by the JRE, {"code":4001} when its
     * path cannot be built (PKIX), else {"status":"failed","message":...}.
     */
    public JSONObject getHandshakeStatus(String isProxy, String host, int port) {
        JSONObject result = new JSONObject();
        // Uses the JRE's default SSLContext, so trust is judged by the default trust store, not by
        // the module stores.
        try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
            result.put("status", "success");
        } catch (SSLHandshakeException e) {
            // String.valueOf keeps a null message from throwing. A PKIX failure is reported only
            // through the code, with no status field.
            if (String.valueOf(e.getMessage()).contains("PKIX")) {
                result.put("code", 4001L);
            } else {
                result.put("status", "failed").put("message", e.getMessage());
            }
        } catch (Exception e) {
            result.put("status", "failed").put("message", String.valueOf(e.getMessage()));
        }
        return result;
    }

    public void removeCustomTrustStore(String module, Object unused, JSONObject paramMap) {
        // The boolean returned by File.delete is ignored, so a missing store is not an error.
        storeFile(module).delete();
    }
}
