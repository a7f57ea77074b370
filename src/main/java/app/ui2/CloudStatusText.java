package app.ui2;

import app.settings.AccountSummaryProvider;
import app.settings.TextProvider;

/**
 * Detail text of the tablet settings rows for cloud storage (kind 0) and the subscription (any
 * other kind): the same texts the phone settings screen shows, read through the host fragment's
 * context on each call.
 */
public final class CloudStatusText implements TextProvider {
    public final SettingsFragment host;
    public final int kind;

    public CloudStatusText(SettingsFragment host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final String get() {
        return new AccountSummaryProvider(host.requireContext(), kind).get();
    }
}
