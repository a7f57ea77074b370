package app.net;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Turns the certificates a server presents into the chain that leads from its certificate to a
 * trusted one.
 */
public abstract class ChainCleaner {
    public abstract List cleanChain(String hostname, List certificates)
            throws SSLPeerUnverifiedException;
}
