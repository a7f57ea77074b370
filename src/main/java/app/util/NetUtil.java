package app.util;

import java.util.regex.Pattern;

public final class NetUtil {
    /**
     * Matches an IPv4 literal (digits and dots) or an IPv6 literal (hex digits with colons),
     * which the hostname verifier compares with the certificate's IP entries only.
     */
    public static final Pattern IP_ADDRESS_PATTERN = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private NetUtil() {
    }
}
