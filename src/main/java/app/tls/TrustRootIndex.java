/*
 * Declares a lookup from a certificate to the trusted certificate that issued it.
 */
package app.tls;

import java.security.cert.X509Certificate;

public interface TrustRootIndex {
	X509Certificate findTrustedIssuer(X509Certificate input);
}
