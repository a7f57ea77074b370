/*
 * Checks whether a server certificate covers the hostname a connection was opened for. Subject
 * alternative names are pulled from the certificate by their numeric type. An IP-address hostname
 * is compared only with the IP entries, and any other hostname only with the DNS entries, which
 * may use a single left-most wildcard. The verify method, used as a HostnameVerifier, passes in
 * the session's first peer certificate.
 */
package app.tls;

import app.util.NetUtil;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class OkHostnameVerifier implements HostnameVerifier {
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    public static ArrayList getSubjectAltNames(X509Certificate cert) {
        // Type 7 entries hold IP addresses and type 2 entries hold DNS names; the combined list
        // puts the IP entries first.
        List ipAddresses = getSubjectAltNamesOfType(cert, 7);
        List dnsNames = getSubjectAltNamesOfType(cert, 2);
        ArrayList names = new ArrayList(ipAddresses.size() + dnsNames.size());
        names.addAll(ipAddresses);
        names.addAll(dnsNames);
        return names;
    }

    public static List getSubjectAltNamesOfType(X509Certificate cert, int type) {
        // Each raw entry is a list whose first element is the name type and whose second is the
        // value. Short entries, other types and null values are skipped, and a parse failure or a
        // missing extension gives an empty list.
        ArrayList names = new ArrayList();

        Collection rawNames;
        try {
            rawNames = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException exception) {
            return Collections.EMPTY_LIST;
        }

        if (rawNames == null) {
            return Collections.EMPTY_LIST;
        }

        for (Iterator iterator = rawNames.iterator(); iterator.hasNext(); ) {
            List entry = (List) iterator.next();
            if (entry != null && entry.size() >= 2) {
                Integer entryType = (Integer) entry.get(0);
                if (entryType != null && entryType == type) {
                    String value = (String) entry.get(1);
                    if (value != null) {
                        names.add(value);
                    }
                }
            }
        }

        return names;
    }

    public static boolean verifyHostname(String hostname, X509Certificate cert) {
        // IP hostnames are matched case-insensitively against the IP entries alone and never
        // against DNS names or wildcards.
        if (NetUtil.IP_ADDRESS_PATTERN.matcher(hostname).matches()) {
            List altNames = getSubjectAltNamesOfType(cert, 7);
            int count = altNames.size();
            for (int i = 0; i < count; i++) {
                if (hostname.equalsIgnoreCase((String) altNames.get(i))) {
                    return true;
                }
            }
            return false;
        }

        // Locale.US makes the lowering independent of the device's default locale.
        String loweredHostname = hostname.toLowerCase(Locale.US);
        List dnsNames = getSubjectAltNamesOfType(cert, 2);

        for (Iterator iterator = dnsNames.iterator(); iterator.hasNext(); ) {
            String pattern = (String) iterator.next();
            boolean matches = false;
            // An empty name, a name that starts with a dot, or one that ends with two dots never
            // matches.
            if (loweredHostname != null && loweredHostname.length() != 0
                    && !loweredHostname.startsWith(".") && !loweredHostname.endsWith("..")
                    && pattern != null && pattern.length() != 0
                    && !pattern.startsWith(".") && !pattern.endsWith("..")) {
                // Both names are compared in absolute form, ending with a dot.
                String absoluteHostname = loweredHostname.endsWith(".") ? loweredHostname
                        : loweredHostname.concat(".");
                String absolutePattern = pattern.endsWith(".") ? pattern : pattern.concat(".");
                absolutePattern = absolutePattern.toLowerCase(Locale.US);
                // Without a star, the pattern must equal the hostname once both are lowered and
                // made absolute.
                if (!absolutePattern.contains("*")) {
                    matches = absoluteHostname.equals(absolutePattern);
                } else if (absolutePattern.startsWith("*.") && absolutePattern.indexOf('*', 1) == -1
                        && absoluteHostname.length() >= absolutePattern.length()
                        && !"*.".equals(absolutePattern)) {
                    // A wildcard only stands for the left-most label.
                    String suffix = absolutePattern.substring(1);
                    // A star pattern qualifies only as a leading star-dot with no other star, not
                    // equal to star-dot alone, and no longer than the hostname.
                    if (absoluteHostname.endsWith(suffix)) {
                        // For example, a.example.com. against *.example.com. gives suffix
                        // .example.com. and prefixLength 14 - 13 = 1, with no dot before index 1,
                        // so it matches; b.a.example.com. gives prefixLength 3 with a dot at index
                        // 1, so it does not.
                        int prefixLength = absoluteHostname.length() - suffix.length();
                        matches = prefixLength <= 0
                                || absoluteHostname.lastIndexOf('.', prefixLength - 1) == -1;
                    }
                }
            }
            if (matches) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Only the first peer certificate, the server's own, is checked; when the peer is
            // unverified, getPeerCertificates throws and the result is false.
            X509Certificate serverCert = (X509Certificate) certificates[0];
            return verifyHostname(hostname, serverCert);
        } catch (SSLException exception) {
            return false;
        }
    }
}
