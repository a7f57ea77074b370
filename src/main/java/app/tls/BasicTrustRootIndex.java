/*
 * Indexes trusted certificates by subject name so that the one that signed a given certificate can
 * be found. The constructor groups the certificates into insertion-ordered sets keyed by subject
 * principal. Lookup takes the input's issuer principal, fetches that bucket and returns the first
 * candidate whose public key verifies the input's signature. Equality and hash code depend only on
 * this map.
 */
package app.tls;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex {
	public final LinkedHashMap certsBySubject;

	public BasicTrustRootIndex(X509Certificate... certificates) {
		LinkedHashMap map = new LinkedHashMap();

		for (X509Certificate cert : certificates) {
			X500Principal principal = cert.getSubjectX500Principal();
			Set bucket = (Set) map.get(principal);
			if (bucket == null) {
				// Most subjects hold one certificate, so the set starts small; certificates
				// sharing a subject go into the same bucket, and equal ones collapse into a single
				// entry.
				bucket = new LinkedHashSet(1);
				map.put(principal, bucket);
			}
			bucket.add(cert);
		}

		this.certsBySubject = map;
	}

	@Override
	public final X509Certificate findTrustedIssuer(X509Certificate cert) {
		X500Principal issuer = cert.getIssuerX500Principal();
		Set candidates = (Set) this.certsBySubject.get(issuer);
		if (null != candidates) {
			Iterator it = candidates.iterator();

			while (it.hasNext()) {
				X509Certificate caCert = (X509Certificate) it.next();
				PublicKey caPublicKey = caCert.getPublicKey();

				// Any exception from verify, not only a signature mismatch, moves on to the next
				// candidate; null comes back when there is no bucket or no candidate verifies.
				try {
					cert.verify(caPublicKey);
					return caCert;
				} catch (Exception exception) {
					// Not signed by this candidate; try the next one.
				}
			}
		}

		return null;
	}

	@Override
	public final boolean equals(Object other) {
		return other == this
				|| other instanceof BasicTrustRootIndex
				&& ((BasicTrustRootIndex) other).certsBySubject
						.equals(this.certsBySubject);
	}

	@Override
	public final int hashCode() {
		return this.certsBySubject.hashCode();
	}
}
