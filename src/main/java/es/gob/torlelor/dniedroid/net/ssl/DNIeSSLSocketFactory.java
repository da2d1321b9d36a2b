package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>SSL Socket Factory class, which sets SSL protocol to use from SSLContext as parameters for
 * {@link es.gob.torlelor.dniedroid.net.ssl.DNIeKeyManager} instance.</p>
 * <p> Factory class for SSLSocket instances to be used in our Client API.</p>
 */
public final class DNIeSSLSocketFactory {

    /** Constant. Default SSL protocol for our SSL communications. */
    public static final String DEFAULT_SSL_PROTOCOL = "TLS";

    /**
     * <p>Main constructor. Private because this is a factory class.</p>
     */
    private DNIeSSLSocketFactory() { }

    /**
     * <p>Creates a new SSLSocket factory and applies as client Certificate a DNIe which contains
     * at least one Authentication Certificate. The SSL protocol included inside SSLContext instance
     * will be the default: TLS.</p>
     *
     * @param keyStore Keystore which contains, at least, an authentication certificate and private key inside DNIe.
     * @param trustKs KeyStore with trusted certificates (those ones used for validate a SSL certificate)
     * @param kmp Key Manager Policy to apply in order to select the suitable certificate.
     * @param context Application context (android.content.Context)
     * @return A SSLSocketFactory instance with authentication certificate from DNIe and using TLS protocol.
     * @throws GeneralSecurityException If any error related to security issues is detected.
     */
    public static SSLSocketFactory getInstance(final KeyStore keyStore, final KeyStore trustKs,
                                               final KeyManagerPolicy kmp, final Activity context) throws GeneralSecurityException {
        // The three-argument overloads all end in the six-argument version, so validation and
        // SSLContext setup live in one place.
        return DNIeSSLSocketFactory.getInstance(keyStore, trustKs, kmp, DEFAULT_SSL_PROTOCOL, context);
    }

    /**
     * <p>Creates a new SSLSocket factory and applies as client Certificate a DNIe which contains
     * at least one Authentication Certificate.</p>
     *
     * @param keyStore Keystore which contains, at least, an authentication certificate and private key inside DNIe.
     * @param trustKs KeyStore with trusted certificates (those ones used for validate a SSL certificate)
     * @param kmp Key Manager Policy to apply in order to select the suitable certificate.
     * @param protocol SSL protocol to set in order to create the SSLContext instance.
     * @param context Application context (android.content.Context)
     * @return A SSLSocketFactory instance with authentication certificate from DNIe and using the chosen SSL protocol
     * @throws GeneralSecurityException If any error related to security issues is detected.
     */
    public static SSLSocketFactory getInstance(final KeyStore keyStore, final KeyStore trustKs,
                                               final KeyManagerPolicy kmp,
                                               final String protocol, Activity context) throws GeneralSecurityException {
        // A null provider here makes the full overload use the platform's default provider lookup
        // for the protocol.
        return DNIeSSLSocketFactory.getInstance(keyStore, trustKs, kmp, protocol, null, context);
    }

    /**
     * <p>Creates a new SSLSocket factory and applies as client Certificate a DNIe which contains
     * at least one Authentication Certificate. The SSL protocol included inside SSLContext instance
     * will be the default: TLS.</p>
     *
     * @param keyStore Keystore which contains, at least, an authentication certificate and private key inside DNIe.
     * @param trustKs KeyStore with trusted certificates (those ones used for validate a SSL certificate)
     * @param kmp Key Manager Policy to apply in order to select the suitable certificate.
     * @param sslProv SSL provider to create a SSLContext instance. It could be null.
     * @param context Application context (android.content.Context)
     * @return A SSLSocketFactory instance with authentication certificate from DNIe and using TLS protocol.
     * @throws GeneralSecurityException If any error related to security issues is detected.
     */
    public static SSLSocketFactory getInstance(final KeyStore keyStore, final KeyStore trustKs,
                                               final KeyManagerPolicy kmp, final Provider sslProv,
                                               final Activity context) throws GeneralSecurityException {
        // Same as the protocol overload but pins the protocol to TLS and lets the caller pick the
        // provider.
        return DNIeSSLSocketFactory.getInstance(keyStore, trustKs, kmp, DEFAULT_SSL_PROTOCOL, sslProv, context);
    }

    /**
     * <p>Creates a new SSLSocket factory and applies as client Certificate a DNIe which contains at
     * least one Authentication Certificate. </p>
     * @param keyStore Keystore which contains, at least, an authentication certificate and private key inside DNIe.
     * @param trustKs KeyStore with trusted certificates (those ones used for validate a SSL certificate)
     * @param kmp Key Manager Policy to apply in order to select the suitable certificate.
     * @param protocol SSL protocol to set on SSLContext instance creation
     * @param sslProv SSL provider to create a SSLContext instance. It could be null.
     * @param context Application context (android.content.Context)
     * @return A SSLSocketFactory instance with authentication certificate from DNIe and using the chosen SSL protocol
     * @throws GeneralSecurityException If any error related to security issues is detected.
     */
    public static SSLSocketFactory getInstance(final KeyStore keyStore, final KeyStore trustKs,
                                               final KeyManagerPolicy kmp, final String protocol,
                                               final Provider sslProv, final Activity context) throws GeneralSecurityException {

        // Only protocol and context are checked; keyStore, trustKs and kmp may be null and are
        // handled further down.
        ToolBox.notNull(protocol, context);

        // The password is passed as null because DNIeKeyManager ignores it; a null kmp is replaced
        // by a default policy there.
        KeyManager[] keyManagers = new KeyManager[] { new DNIeKeyManager(keyStore, null, kmp, context) };

        // Create SSLContext instance with SSL protocol and use factory to generate new SSLSocket
        ToolBox.notNull(protocol);

        // With a null trustKs, TrustManagerFactory.init falls back to the platform's default trust
        // store instead of failing.
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustKs);

        final SSLContext sslContext;
        // SSLContext.getInstance(protocol, null) would throw, so the provider-less lookup is taken
        // when sslProv is null.
        if(sslProv == null) {
            sslContext = SSLContext.getInstance(protocol);
        }
        else {
            sslContext = SSLContext.getInstance(protocol, sslProv);
        }
        // Key managers must be set before the socket factory is taken; sockets from it use the
        // DNIe key manager for client authentication.
        sslContext.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());
        return sslContext.getSocketFactory();
    }

}
