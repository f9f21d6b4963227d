/*
 * Accepts a server only if its leaf certificate's encoded public key equals, byte for byte, the
 * key decoded from configuration when the manager is created. Client certificates are always
 * refused, and no accepted issuers are advertised.
 */
package com.weldaza.fma.server.security;

import android.util.Base64;

import com.weldaza.fma.util.PropertiesUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its certificate carries the pinned public key (the Base64
 * SubjectPublicKeyInfo at fma.security.pinned_public_key in the app configuration).
 */
public class PubKeyManager implements X509TrustManager {

    private static final String PINNED_KEY_PROPERTY = "fma.security.pinned_public_key";

    /**
     * Decoded once per instance at construction. Base64.decode throws IllegalArgumentException on
     * malformed text, so a bad property fails when the manager is built.
     */
    private final byte[] pinnedKey = Base64.decode(PropertiesUtils.getStringProperty(PINNED_KEY_PROPERTY), Base64.DEFAULT);

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate");
        }
        // getEncoded returns the key's X.509 SubjectPublicKeyInfo encoding, the same form as the
        // pinned bytes, and only chain[0], the server's own certificate, is compared. An empty
        // pinned key rejects every server.
        if (pinnedKey.length == 0 || !Arrays.equals(pinnedKey, chain[0].getPublicKey().getEncoded())) {
            throw new CertificateException("Server public key does not match the pinned key");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
