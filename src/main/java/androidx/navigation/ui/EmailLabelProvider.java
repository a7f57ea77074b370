package androidx.navigation.ui;

import app.settings.AccountAdapter;
import app.settings.LabelProvider;

import pro.renbevio.android.R;

/**
 * Header label of the account email rows: the bound address, or the plain "Email" title when
 * none is bound.
 */
public final class EmailLabelProvider implements LabelProvider {
    public final AccountAdapter a;
    public final boolean b;
    public final String c;

    public EmailLabelProvider(AccountAdapter adapter, boolean hasEmail, String email) {
        a = adapter;
        b = hasEmail;
        c = email;
    }

    @Override
    public String get() {
        if (b) {
            return c;
        }
        return a.activity.getString(R.string.email);
    }
}
