/*
 * Builds a TLS SSLSocketFactory whose server trust checks are handled by PubKeyManager, for use
 * with Volley networking. A new SSLContext is created on each call.
 */
package com.weldaza.fma.server.utils;

import com.android.volley.toolbox.Volley;
import com.weldaza.fma.server.security.PubKeyManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class MBVolleyUtils extends Volley {

    public static SSLSocketFactory getMboSslSocketFactory() {
        TrustManager[] tm = null;
        try {
            tm = new TrustManager[] { new PubKeyManager() };
            assert tm != null;
            SSLContext context = SSLContext.getInstance("TLS");
            assert context != null;
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the provider pick its default.
            context.init(null, tm, null);
            return context.getSocketFactory();
        } catch (KeyManagementException e) {
            // Both checked exceptions are turned into unchecked ones so callers need no throws
            // clause.
            throw new RuntimeException();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException();
        }
    }
}
