package androidx.navigation.ui;

import app.settings.AccountAdapter;
import app.settings.LabelProvider;

import pro.renbevio.android.R;

/**
 * Header label of the account email rows: the bound address, or the plain "Email" title when
 * none is bound.
 */
public final class EmailLabelProvider implements LabelProvider {
    public final AccountAdapter adapter;
    public final boolean hasEmail;
    public final String email;

    public EmailLabelProvider(AccountAdapter adapter, boolean hasEmail, String email) {
        this.adapter = adapter;
        this.hasEmail = hasEmail;
        this.email = email;
    }

    @Override
    public String get() {
        if (hasEmail) {
            return email;
        }
        return adapter.activity.getString(R.string.email);
    }
}
