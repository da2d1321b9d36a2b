package es.gob.torlelor.dniedroid.net.ssl;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;

import sim.https.HttpsHostStandIn;

/**
 * A keystore made in the tests that answers like the DNIe's: its two entries (authentication and
 * signature) are read without a password. The certificates are issued by the stand-in's CA, both fit for
 * client authentication.
 */
public final class CardLikeKeyStore extends KeyStoreSpi {

    public static final String AUTH = "CertAutenticacion", SIGN = "CertFirmaDigital";

    private final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();

    public static KeyStore dnie(HttpsHostStandIn host) throws Exception {
        CardLikeKeyStore spi = new CardLikeKeyStore();
        spi.add(host, AUTH, "CN=CIUDADANO PRUEBA (AUTENTICACI\u00d3N), SERIALNUMBER=99999999R, C=ES", KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth);
        spi.add(host, SIGN, "CN=CIUDADANO PRUEBA (FIRMA), SERIALNUMBER=99999999R, C=ES", KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection);
        KeyStore ks = new KeyStore(spi, null, "DNIeKS") { };
        ks.load(null);
        return ks;
    }

    private void add(HttpsHostStandIn host, String alias, String subject, int usage, KeyPurposeId... purposes) throws Exception {
        KeyPair keys = HttpsHostStandIn.newKeys();
        Certificate cert = host.issue(subject, keys.getPublic(), new Extension(Extension.keyUsage, true, new KeyUsage(usage).getEncoded()),
                new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purposes).getEncoded()));
        entries.put(alias, new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] {cert}));
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        return entries.get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return entries.containsKey(alias) ? entries.get(alias).getPrivateKey() : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return entries.containsKey(alias) ? entries.get(alias).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return entries.containsKey(alias) ? entries.get(alias).getCertificate() : null;
    }

    @Override
    public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }

    @Override
    public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }

    @Override
    public int engineSize() { return entries.size(); }

    @Override
    public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }

    @Override
    public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override
    public Date engineGetCreationDate(String alias) { return null; }

    @Override
    public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override
    public void engineLoad(InputStream stream, char[] password) { }

    @Override
    public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

    @Override
    public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
}
