package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;
import android.util.Log;

import es.gob.torlelor.dniedroid.gui.CertificateUI;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import lib.common.util.log.core.Logger;

/**
 * <p>Class in charge of getting, from a KeyStore instance, the suitable certificates and private keys
 * according with the certificate candidates recovered.</p>
 */
final class DNIeKeyManager extends X509ExtendedKeyManager {

    /** Logging class instance. */
    private final Logger logger = new Logger("DNIeKeyManagerImpl");

    /** Contenedor de certificados */
    private final KeyStore keyStore;

    /** Password del almacen de certificados. Siempre es null. */
    private final char[] password;

    /** Politicas de filtrado de certificados */
    private final KeyManagerPolicy policy;

    /** Actividad usada para mostrar los dialogos de seleccion de certificado */
    private final Activity activity;

    /**
     * <p>Creates a new instance of DNIeKeyManager class.</p>
     * @param keyStore KeyStore object instance
     * @param password password Password to protect that KeyStore. It is ignored.
     * @param policy Policy in order to filter out certificate entries. if null, a policy built with
     *               <code>KeyManagerPolicy.getBuilder()</code> is going to be set.
     * @param activity Application Context (android.content.Context)
     */
    public DNIeKeyManager(final KeyStore keyStore, final char[] password,
                          final KeyManagerPolicy policy, Activity activity) {
        // The KeyStore is kept as given and queried on every alias request, so entries added or
        // removed later are seen.
        this.keyStore = keyStore;
        // The stored password is always null, so entries are read without a protection parameter
        // and keys with a null password.
        this.password = null; // The given password is always ignored.
        // A null policy becomes a default-built policy, so doFilter can be called without a null
        // check.
        this.policy = policy != null ? policy : KeyManagerPolicy.getBuilder().build();
        this.activity = activity;
    }

    /**
     * Util method. Calculates the coincidences between provided algorithms and certificate and
     * keys algorithm, issuers and returns all CertificateEntry instances found by matching conditions.
     *
     * @param keyTypes algorithms requested.
     * @param issuers principal requested
     * @return CertificateEntry array, possibly empty, or null if no key types are given or the KeyStore fails
     */
    private CertificateEntry[] findMatchingEntries(String[] keyTypes, Principal[] issuers) {

        // A null result here must be handled by every caller; it is distinct from an empty array,
        // which means nothing matched.
        if(keyTypes == null || keyTypes.length == 0) {
            return null;
        }

        List<String> keyTypesList = Arrays.asList(keyTypes);
        List<Principal> issuersList;

        // A null or empty issuer list means any issuer is accepted.
        if(issuers == null) {
            issuersList = null;
        }
        else {
            issuersList = Arrays.asList(issuers);
        }

        ArrayList<CertificateEntry> aliases = new ArrayList<>();
        KeyStore.PrivateKeyEntry pkEntry;
        KeyStore.Entry entry;

        try {
            Enumeration<String> entries = keyStore.aliases();
            while(entries.hasMoreElements()) {
                try {
                    String currentEntry = entries.nextElement();
                    // The password is always null, so this passes null as the protection
                    // parameter.
                    entry = keyStore.getEntry(currentEntry,
                            password == null ? null :
                                    new KeyStore.PasswordProtection(password));

                    // Entries that are not private key entries (trusted certificates, secret keys)
                    // cannot be offered and are skipped.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) continue;
                    pkEntry = (KeyStore.PrivateKeyEntry) entry;

                    X509Certificate x509 = (X509Certificate) pkEntry.getCertificate();

                    if (policy.doFilter(x509, currentEntry)) {
                        Certificate[] certChain = pkEntry.getCertificateChain();
                        // Check algorithm
                        if (keyTypesList.contains(certChain[0].getPublicKey().getAlgorithm())) {

                            if(issuersList == null || issuersList.isEmpty()) {
                                aliases.add(new CertificateEntry(x509, currentEntry));
                            }
                            else {
                                // The first certificate in the chain issued by a requested
                                // principal is recorded, and the entry is added at most once.
                                for (Certificate cert : certChain) {
                                    if (cert instanceof X509Certificate &&
                                            issuersList.contains(((X509Certificate) cert).getIssuerX500Principal())) {
                                        aliases.add(new CertificateEntry((X509Certificate) cert, currentEntry));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
                    // A single unreadable entry is logged and skipped so the remaining aliases are
                    // still scanned.
                    Log.e("DNIeSSLSocketFactory","error: " + e.getMessage());
                }
            }
        } catch (KeyStoreException e) {
            logger.error(e.getMessage());
            // A KeyStore failure aborts the whole search and yields null rather than a partial
            // list.
            return null;
        }

        return aliases.toArray(new CertificateEntry[aliases.size()]);

    }

    /**
     * Util method to get Alias String from CertificateEntry array.
     * @param entries Entries array.
     * @return String array with all entry's alias.
     */
    private static String[] aliases(CertificateEntry[] entries) {
        // The entries array must not be null; callers passing a null search result get a
        // NullPointerException here.
        ArrayList<String> aliases = new ArrayList<>();

        for(CertificateEntry entry: entries) {
            aliases.add(entry.alias);
        }

        return aliases.toArray(new String[aliases.size()]);
    }

    /**
     * With exactly one match it is used without asking; otherwise the user is shown a dialog on
     * the given activity.
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] principals, Socket socket) {
        CertificateEntry[] matchingEntries = findMatchingEntries(keyTypes, principals);
        int selectedEntry = 0;

        // findMatchingEntries may return null here, for example with no key types, which would
        // throw before this check.
        if(matchingEntries.length != 1) {
            // Must call to ask for certificate selection with a Dialog
            Objects.requireNonNull(activity, "Application context (android.content.Context) must not be null! Review object instance.");
            if(matchingEntries.length == 0) {
                CertificateUI ui = new CertificateUI(activity);
                ui.noCertificateAvailableAlert();
                // -1 signals that no alias is available, so null is returned and the handshake
                // continues without a client certificate.
                selectedEntry = -1;
            }
            else {
                CertificateUI ui = new CertificateUI(activity);
                ArrayList<X509Certificate> certificates = new ArrayList<>();
                for(CertificateEntry entry : matchingEntries) {
                    certificates.add(entry.certificate);
                }

                // The dialog's returned index is taken as an index into matchingEntries, with -1
                // meaning no selection.
                selectedEntry = ui.showCertificateSelectionDialog(certificates.toArray(new X509Certificate[certificates.size()]));
            }
        }

        return selectedEntry == -1 ? null : matchingEntries[selectedEntry].alias;
    }

    /**
     * No dialog is shown for engines; the first match is used, and no match gives null.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] principals, SSLEngine sslEngine) {
        CertificateEntry[] ces = findMatchingEntries(keyTypes, principals);

        return ces==null || ces.length == 0 ? null : ces[0].alias; // Select only the first entry.
    }

    /**
     * The single key type is wrapped in an array to reuse the client matching logic.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] principals, SSLEngine sslEngine) {
        CertificateEntry[] aliases = findMatchingEntries(new String[] {keyType}, principals);

        return aliases==null || aliases.length == 0 ? null : aliases[0].alias;

    }

    /**
     * As with the engine variant, no match gives null.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
        CertificateEntry[] aliases = findMatchingEntries(new String[] {keyType}, principals);

        return aliases == null || aliases.length == 0 ? null : aliases(aliases)[0];
    }

    /**
     * Returns null if the alias is unknown, the leaf is not X.509, or the KeyStore fails.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            if(keyStore.containsAlias(alias)) {
                Certificate[] certificates = keyStore.getCertificateChain(alias);

                // Only the leaf is type-checked; every element is then cast, so a non-X.509
                // certificate further up the chain would throw.
                if(certificates[0] instanceof X509Certificate) {
                    X509Certificate[] x509Chain = new X509Certificate[certificates.length];

                    for(int i= 0; i < certificates.length; i++) {
                        x509Chain[i] = (X509Certificate) certificates[i];
                    }

                    return x509Chain;
                }
            }
        } catch (KeyStoreException e) {
            logger.error(e.getMessage());
        }

        return null;
    }

    /**
     * A null search result makes aliases() throw rather than return an empty array.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] principals) {
        return aliases(findMatchingEntries(new String[] {keyType}, principals));
    }

    /**
     * Any failure, including a key that is not a PrivateKey, is logged and turned into null.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            if(keyStore.containsAlias(alias)) {
                return (PrivateKey) keyStore.getKey(alias, password);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] principals) {
        return aliases(findMatchingEntries(new String[] {keyType}, principals));
    }

    /**
     * A <code>CertificateEntry</code> is used to hold a x509Certificate instance with its alias.
     */
    private static class CertificateEntry {
        private X509Certificate certificate;
        private String alias;

        /**
         * Main constructor.
         * @param certificate Certificate instance
         * @param alias Its alias inside <code>KeyStore</code>.
         */
        public CertificateEntry(X509Certificate certificate, String alias) {
            this.certificate = certificate;
            this.alias = alias;
        }
    }
}
