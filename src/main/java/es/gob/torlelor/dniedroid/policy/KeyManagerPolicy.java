package es.gob.torlelor.dniedroid.policy;

import org.bouncycastle.asn1.x509.KeyPurposeId;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Class whose objects represent the policies used for the selection of keys. Its use follows the
 * builder creational design pattern, so that constraints can be established for the filtering
 * of the keys to be managed.</p>
 */
public class KeyManagerPolicy {

    /**
     * <p>Enumerated type to establish constraints for the "KeyUsage" of the filtered keys.</p>
     */
    public enum KeyUsage {
        digitalSignature,
        nonRepudiation,
        keyEncipherment,
        dataEncipherment,
        keyAgreement,
        keyCertSign,
        cRLSign,
        encipherOnly,
        decipherOnly
    }

    /**
     * <p>Enumerated type to establish constraints for the "ExtendedKeyUsage" of the filtered keys.</p>
     */
    public enum ExtendedKeyUsage {
        clientAuth,
        emailProtection,
        smartcardlogon
    }

    /**
     * <p>List of nominal constraints (aliases). Those who meet this
     * requirement will be accepted as valid in the filtering. If the list is empty, it means
     * that no such constraint will be imposed.</p>
     */
    private final List<String> aliases;

    /**
     * <p>List of "ExtendedKeyUsage" constraints. A key must fulfill at least
     * one of them. If the list is empty, it means that no such constraint will be imposed.</p>
     */
    private final List<String> extendedKeyUsages;

    /**
     * <p>List of "KeyUsage" constraints. A key must fulfill at least
     * one of them. If the list is empty, it means that no such constraint will be imposed.</p>
     */
    private final List<KeyUsage> keyUsages;

    /**
     * <p>Constructor of the class. It is private so that instances are only created through the
     * {@link Builder}.</p>
     */
    private KeyManagerPolicy() {
        this.keyUsages = new ArrayList<>();
        this.extendedKeyUsages = new ArrayList<>();
        this.aliases = new ArrayList<>();
    }

    /**
     * <p>Gets an instance of this {@link Builder} through which to create a policy object for filtering keys.</p>
     * <p>To do this, simply specify the constraints and call the {@link Builder#build()} method. For example:</p>
     * <pre>
     * KeyManagerPolicy policy = KeyManagerPolicy.getBuilder()
     *      .addAlias("Certificado de Autenticación")
     *      .addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.clientAuth)
     *      .build();
     * </pre>
     *
     * @return An instance of this "Builder" to build an object that can be used as a
     * policy for filtering keys.
     */
    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * <p>Decide if a given certificate must be accepted or rejected based on the
     * policies imposed by this {@link KeyManagerPolicy}, including an optional alias.</p>
     *
     * @param x509Certificate Receive the certificate to be checked.
     * @param sAlias          Receive the alias associated with the certificate.
     * @return Returns <b>true</b> if the certificate meets the constraints of this policy and,
     * therefore, is accepted. <b>false</b> if the certificate does not meet its requirements
     * and is not allowed.
     */
    public boolean doFilter(final X509Certificate x509Certificate, final String sAlias) {

        boolean boAccepted = true;

        // Checking the Key Usage extension
        if (!this.keyUsages.isEmpty()) {

            // Get the list of usages set in the certificate
            final boolean[] keyUsages = x509Certificate.getKeyUsage();
            final List<KeyUsage> certKeyUsages = new ArrayList<>();
            // A certificate without the KeyUsage extension yields null, so its list stays empty
            // and the key is rejected whenever a KeyUsage constraint exists.
            if (keyUsages != null) {
                // The indices follow the KeyUsage bit order that X509Certificate.getKeyUsage()
                // reports, which matches the declaration order of the enum above; reordering
                // either breaks the mapping.
                if (keyUsages[0]) certKeyUsages.add(KeyUsage.digitalSignature);
                if (keyUsages[1]) certKeyUsages.add(KeyUsage.nonRepudiation);
                if (keyUsages[2]) certKeyUsages.add(KeyUsage.keyEncipherment);
                if (keyUsages[3]) certKeyUsages.add(KeyUsage.dataEncipherment);
                if (keyUsages[4]) certKeyUsages.add(KeyUsage.keyAgreement);
                if (keyUsages[5]) certKeyUsages.add(KeyUsage.keyCertSign);
                if (keyUsages[6]) certKeyUsages.add(KeyUsage.cRLSign);
                if (keyUsages[7]) certKeyUsages.add(KeyUsage.encipherOnly);
                if (keyUsages[8]) certKeyUsages.add(KeyUsage.decipherOnly);
            }

            // Checks if at least one KeyUsage matches with that certificate
            boAccepted = false;
            if (!certKeyUsages.isEmpty()) {
                for (final KeyUsage keyUsage : certKeyUsages) {
                    if (this.keyUsages.contains(keyUsage)) {
                        boAccepted = true;
                        break;
                    }
                }
            }
        }

        // Each stage returns early on rejection, so later stages only refine an already accepted
        // certificate.
        if (!boAccepted) return false;

        // Checking the ExtendedKeyUsage extension
        if (!this.extendedKeyUsages.isEmpty()) {
            try {
                final List<String> certKeyUsages = x509Certificate.getExtendedKeyUsage();
                // Reset before the lookup so a certificate lacking the extension (null result) is
                // rejected rather than inheriting the earlier true.
                boAccepted = false;
                if (certKeyUsages != null) {
                    for (final String keyUsage : certKeyUsages) {
                        // Entries are compared as dotted OID strings, which is why the builder
                        // stores the string form rather than the enum.
                        if (this.extendedKeyUsages.contains(keyUsage)) {
                            boAccepted = true;
                            break;
                        }
                    }
                }
            } catch (final CertificateParsingException ignore) {}
        }

        if (!boAccepted) return false;

        // If there is an alias, check it
        if (!this.aliases.isEmpty()) {
            // Exact, case-sensitive match; a null alias only passes if null was added as an alias.
            boAccepted = this.aliases.contains(sAlias);
        }

        return boAccepted;
    }

    /**
     * Clears every constraint, turning this policy into one that accepts every certificate; the
     * Builder that produced it shares the same object.
     */
    public void reset() {
        this.keyUsages.clear();
        this.extendedKeyUsages.clear();
        this.aliases.clear();
    }

    /**
     * <p>Builder whose methods allow adding the restrictions to be established in the "policy" for the filtering
     * of the keys.</p>
     */
    public static final class Builder {

        /**
         * The builder mutates this single instance, so build() returns the same object each time
         * and later add calls still change a policy already built.
         */
        private final KeyManagerPolicy policy;

        /**
         * <p>Private constructor method of this builder. It is invoked through
         * {@link KeyManagerPolicy#getBuilder()}.</p>
         */
        private Builder() {
            this.policy = new KeyManagerPolicy();
        }

        /**
         * <p>Add a new alias (nominal constraint) to the list of admitted values. Those who meet this
         * requirement will be accepted as valid in the filtering.</p>
         *
         * @param alias Receive a valid alias.
         * @return The same instance of the {@link Builder}, but with the new alias added to it.
         */
        public Builder addAlias(final String alias) {
            this.policy.aliases.add(alias);
            return this;
        }

        /**
         * <p>Add a new "ExtendedKeyUsage" to the list of admitted values. A key must match one
         * of them.</p>
         *
         * @param extendedKeyUsage Receive the key extension.
         * @return The same instance of the {@link Builder}, but with the new extension added to it.
         */
        public Builder addExtendedKeyUsage(final ExtendedKeyUsage extendedKeyUsage) {
            // Enum values are translated to OID strings because getExtendedKeyUsage() returns
            // OIDs.
            switch (extendedKeyUsage) {
                case clientAuth:
                    this.policy.extendedKeyUsages.add(KeyPurposeId.id_kp_clientAuth.getId());
                    break;
                case smartcardlogon:
                    this.policy.extendedKeyUsages.add(KeyPurposeId.id_kp_smartcardlogon.getId());
                    break;
                case emailProtection:
                    this.policy.extendedKeyUsages.add(KeyPurposeId.id_kp_emailProtection.getId());
                    break;
                // Unreachable for the three declared values; a new enum constant not listed here
                // is silently ignored and adds no constraint.
                default:
                    break;
            }
            return this;
        }

        /**
         * <p>Add a new "KeyUsage" to the list of admitted values. A key must match one of them.</p>
         *
         * @param keyUsage Receive a valid "KeyUsage".
         * @return The same instance of the {@link Builder}, but with the new key usage added to it.
         */
        public Builder addKeyUsage(final KeyUsage keyUsage) {
            // Duplicates are kept; they do not change the any-match result.
            this.policy.keyUsages.add(keyUsage);
            return this;
        }

        /**
         * <p>Generate the policy resulting from adding the restrictions that have been included.</p>
         *
         * @return The resulting policy.
         */
        public KeyManagerPolicy build() {
            return this.policy;
        }

    }
}
