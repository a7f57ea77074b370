/*
 * Builds the display text for one account screen row from shared account state. One kind formats
 * the cloud space figures; the other picks a subscription label from two flags. Each get() call
 * reads the state again, so the text follows account changes without a new provider.
 */
package app.ui2;

import app.settings.TextProvider;
import app.sync.DisplayUtils;
import app.sync.AccountManager;

import pro.renbevio.android.R;

public final class AccountTextProvider implements TextProvider {
    public final int kind;
    public final AccountFragment fragment;

    public AccountTextProvider(AccountFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    // kind 0: cloud storage usage; any other kind: subscription status
    @Override
    public final String get() {
        switch (this.kind) {
            case 0:
                this.fragment.getClass();
                String size1 = DisplayUtils.formatSize(AccountManager.getInstance().usedSpace);
                String size2 = DisplayUtils.formatSize(AccountManager.getInstance().space);
                // The usedSpace value fills the first format string and the space value fills the
                // second; DisplayUtils formats both before they are substituted.
                return String.format(this.fragment.getString(R.string.cloud_space_used), size1) + " - " + String.format(this.fragment.getString(R.string.cloud_space_unused), size2);
            default:
                boolean subscribed = AccountManager.getInstance().isSubscribed();
                boolean isAiActive = AccountManager.getInstance().isAiActive();
                // Both flags true give the combined subscribed label, the AI flag alone gives its
                // own subscribed label, the subscription flag alone gives the plain subscribed
                // label, and neither gives the trial text.
                return (!subscribed || !isAiActive) ? isAiActive ? this.fragment.getString(R.string.subscribed) + ": Notewise AI" : subscribed ? this.fragment.getString(R.string.subscribed) + ": Notewise Pro" : this.fragment.getString(R.string.trial_user) : this.fragment.getString(R.string.subscribed) + ": Notewise Pro AI";
        }
    }
}
