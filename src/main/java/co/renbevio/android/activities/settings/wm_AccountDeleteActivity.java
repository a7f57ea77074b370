package co.renbevio.android.activities.settings;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.SyncEvent;
import app.identity.IdentityProvider;
import app.sync.BooleanCallback;
import app.ui.ThemedActivity;

import co.renbevio.android.activities.wm_MainActivity;

import app.settings.DeleteAccountAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_AccountDeleteActivity extends ThemedActivity implements BooleanCallback {

    public RecyclerView recyclerView;
    public DeleteAccountAdapter adapter;
    public ProgressBar progressBar;
    public ArrayList<String> items;

    public static final int defaultCode;

    static {
        defaultCode = 0;
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.delete_account);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_delete_account;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        progressBar = findViewById(R.id.loading_view);
        recyclerView = findViewById(R.id.delete_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public final void onPostSetup() {
        items = new ArrayList<>();
        items.add("0");
        items.add("0");
        items.add("0");
        adapter = new DeleteAccountAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        recyclerView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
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
     * A reason row was tapped: its entry in items becomes "1" when checked, "0" when not, and the
     * list is rebound so the row and the delete button show the new state.
     */
    public final void onCheckChange(int position, boolean checked) {
        items.set(position - 1, checked ? "1" : "0");
        adapter.notifyDataSetChanged();
    }

    /**
     * The delete button: the account is deleted on the server, with the progress shown meanwhile.
     */
    public final void deleteUserAccount() {
        progressBar.setVisibility(View.VISIBLE);
        IdentityProvider.getMainProvider().cancelAccount(this);
    }

    /**
     * The deletion's result, on the request's thread. On success the main screen resets (SyncEvent
     * reload) and is brought back over the settings screens; a failure only hides the progress.
     */
    @Override
    public final void onResult(boolean success) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            if (success) {
                SyncEvent event = new SyncEvent();
                event.reload = true;
                EventBus.getDefault().post(event);
                Intent intent = new Intent(this, wm_MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
