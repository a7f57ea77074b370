/*
 * Rebuilds a peer's certificate chain into an ordered path that ends at a trusted root. Starting
 * from the first presented certificate, each round looks for an issuer in the TrustRootIndex, or
 * failing that takes one from the remaining presented certificates after checking its signature. A
 * trusted certificate that is self-signed ends the walk and the chain is returned. Running out of
 * issuers after some trusted link also returns the chain, while finding no trusted link at all
 * throws SSLPeerUnverifiedException.
 */
package app.tls;

import app.net.ChainCleaner;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class CertificateChainCleaner extends ChainCleaner {
	public final TrustRootIndex trustRootIndex;

	public CertificateChainCleaner(TrustRootIndex trustRootIndex) {
		this.trustRootIndex = trustRootIndex;
	}

	@Override
	public final List cleanChain(String hostname, List certificates)
			throws SSLPeerUnverifiedException {
		ArrayDeque deque = new ArrayDeque(certificates);
		ArrayList chain = new ArrayList();
		// The first presented certificate always starts the chain; an empty list makes removeFirst
		// throw NoSuchElementException.
		chain.add(deque.removeFirst());

		boolean foundAny = false;
		int i = 0;

		// At most nine links are followed before the chain is rejected.
		outer:
		while (i < 9) {
			X509Certificate head = (X509Certificate) androidx.activity.result.StringConcatUtils
					.d(chain, 1);
			X509Certificate trusted = this.trustRootIndex
					.findTrustedIssuer(head);

			if (trusted != null) {
				// The trusted certificate is skipped only when the chain still has one entry and
				// head equals it, so a leaf that is itself trusted is not listed twice.
				if (chain.size() > 1 || !head.equals(trusted)) {
					chain.add(trusted);
				}

				// The walk ends only at a trusted certificate whose issuer equals its subject and
				// whose signature verifies under its own key; otherwise the loop goes on looking
				// for a further issuer.
				if (trusted.getIssuerDN().equals(trusted.getSubjectDN())) {
					try {
						X509Certificate self = trusted;
						trusted.verify(self.getPublicKey());
						return chain;
					} catch (GeneralSecurityException ignored) {
					}
				}

				// Once a trusted link has been seen, a later failure to find an issuer returns the
				// partial chain instead of throwing.
				foundAny = true;
				i++;
				continue;
			}

			// Look for the issuer of the head among the remaining presented certificates.
			Iterator it = deque.iterator();

			while (it.hasNext()) {
				X509Certificate candidate = (X509Certificate) it.next();
				if (head.getIssuerDN().equals(candidate.getSubjectDN())) {
					try {
						head.verify(candidate.getPublicKey());
						// Removing the used candidate keeps it from matching again in a later
						// round.
						it.remove();
						chain.add(candidate);
						i++;
						continue outer;
					} catch (GeneralSecurityException ignored) {
					}
				}
			}

			if (!foundAny) {
				throw new SSLPeerUnverifiedException(
						"Failed to find a trusted cert that signed " + head);
			}

			return chain;
		}

		throw new SSLPeerUnverifiedException("Certificate chain too long: "
				+ chain);
	}

	@Override
	public final boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		return other instanceof CertificateChainCleaner
				&& ((CertificateChainCleaner) other).trustRootIndex
						.equals(this.trustRootIndex);
	}

	@Override
	public final int hashCode() {
		return this.trustRootIndex.hashCode();
	}
}
