/*
 * Returns label text for account rows from the adapter activity's string resources, picked by
 * mode: 0 gives the unbind label, 2 the phone change title, and 1 or any other value the email and
 * password change label. The string is looked up again on each get() call.
 */
package app.settings;

import pro.renbevio.android.R;

public final class AccountTextProvider implements LabelProvider {
    public final AccountAdapter host;
    public final int mode;

    public AccountTextProvider(AccountAdapter accountAdapter, int i) {
        this.mode = i;
        this.host = accountAdapter;
    }

    @Override // app.settings.LabelProvider
    public final String get() {
        switch (this.mode) {
            case 0:
                return this.host.activity.getResources().getString(R.string.email_unbind);
            case 1:
                return this.host.activity.getResources().getString(R.string.modify_email_password);
            case 2:
                return this.host.activity.getResources().getString(R.string.change_phone_title);
            default:
                return this.host.activity.getResources().getString(R.string.modify_email_password);
        }
    }
}
