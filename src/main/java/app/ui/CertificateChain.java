/*
 * Indexes a fixed set of X.509 certificates by subject name so the TLS library can find the
 * certificate that issued a given one. The constructor groups certificates under their subject
 * principal in the order given. A lookup matches a certificate's issuer name to a group and then
 * checks signatures. Equality and hash code follow the grouped map.
 */
package app.ui;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import okhttp3.internal.tls.TrustRootIndex;

public final class CertificateChain implements TrustRootIndex {

    /**
     * Each subject maps to its certificates in insertion order; an equal certificate passed twice
     * is stored once by the set.
     */
    public final LinkedHashMap<X500Principal, Set<X509Certificate>> certsByPrincipal;

    public CertificateChain(X509Certificate ... certificates) {
        this.certsByPrincipal = new LinkedHashMap<>();

        for (X509Certificate certificate : certificates) {
            X500Principal subject = certificate.getSubjectX500Principal();

            Set<X509Certificate> principalCertificates = certsByPrincipal.get(subject);
            if (principalCertificates  == null) {
                principalCertificates = new LinkedHashSet<>(1);
                certsByPrincipal.put(subject,  principalCertificates);
            }

            principalCertificates.add(certificate);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof CertificateChain &&
                ((CertificateChain) obj).certsByPrincipal.equals(certsByPrincipal);
    }

    @Override
    public int hashCode() {
        return certsByPrincipal.hashCode();
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate certificate) {
        X500Principal issuer = certificate.getIssuerX500Principal();
        Set<X509Certificate> principalCertificates = certsByPrincipal.get(issuer);
        if (principalCertificates  == null) {
            // No stored certificate has the issuer's name as its subject, so no issuer can be
            // found.
            return null;
        }

        // Several certificates may share a subject, so each candidate key is tried in insertion
        // order and the first that verifies the signature wins; a failed verify is swallowed and
        // the loop moves on.
        for (X509Certificate issuerCertificate : principalCertificates) {
            PublicKey publicKey = issuerCertificate.getPublicKey();
            try {
                certificate.verify(publicKey);

                return issuerCertificate;
            } catch (Exception e) {
                // keep trying
            }
        }

        return null;
    }

}
