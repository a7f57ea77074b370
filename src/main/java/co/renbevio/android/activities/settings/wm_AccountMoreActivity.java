/*
 * More-options screen of account settings: a list whose rows come from AccountMoreAdapter, built
 * with this activity. deleteUserAccount shows a confirmation dialog whose OK listener holds this
 * activity, so the next step runs from that listener. The screen reports itself as an account
 * screen and closes on the toolbar home button.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ThemedActivity;

import app.settings.AccountMoreAdapter;
import app.settings.DismissClickListener;
import app.ui.DialogClickListener2;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_AccountMoreActivity extends ThemedActivity {

    public RecyclerView recyclerView;
    public AccountMoreAdapter adapter;

    public static final int defaultCode;

    static {
        defaultCode = 0;
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.more);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_more;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.more_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter exists only once initViews has run; refreshTheme checks it for null so that
        // it can also run without one.
        adapter = new AccountMoreAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        // The list background follows the current theme, and rebinding the adapter redraws the
        // rows with the new colours.
        recyclerView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The delete row asks first; OK opens the delete account screen (DialogClickListener2 kind 5).
     */
    public final void deleteUserAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        builder.setMessage(R.string.delete_account);
        builder.setPositiveButton(R.string.ok, new DialogClickListener2(5, this));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener(5));
        // show() creates and displays the dialog in one call. The window keeps the alert style's
        // background, not the theme colour that the account screen sets on its dialogs.
        builder.show();
    }
}
