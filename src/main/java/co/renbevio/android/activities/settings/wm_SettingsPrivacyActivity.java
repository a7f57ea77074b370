/*
 * Shows the privacy settings list through a PrivacySettingsAdapter created in the constructor, so
 * the adapter exists before any view is built. SyncEvents from EventBus are queued in
 * pendingChanges. They are flushed immediately while the activity is started, or else on the next
 * onStartHook. A flush rebinds the list once if any queued event reports a subscription,
 * lock-password or account change. Two helpers launch follow-up activities with request code 0.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.SyncEvent;
import app.settings.PrivacySettingsAdapter;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.renbevio.android.R;

public class wm_SettingsPrivacyActivity extends ThemedActivity {
    public RecyclerView privacyList;
    /**
     * Final and built with this activity in the constructor, so initViews only attaches it and it
     * is never null afterwards.
     */
    public final PrivacySettingsAdapter adapter;
    public static final int DEFAULT_CODE = 0;
    public final CopyOnWriteArrayList pendingChanges;

    public wm_SettingsPrivacyActivity() {
        super();

        pendingChanges = new CopyOnWriteArrayList();
        adapter = new PrivacySettingsAdapter(this);
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.settings_privacy);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_settings_privacy;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        privacyList = findViewById(R.id.privacy_view);
        privacyList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        privacyList.setLayoutManager(layoutManager);
        privacyList.setAdapter(adapter);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        privacyList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The folder-lock row: opens the screen that sets or changes the lock password.
     */
    public final void showDialog() {
        launchActivity(this, wm_ChangeLockPasswordActivity.class, 0);
    }

    /**
     * The subscribe button shown to users without a subscription.
     */
    public final void showSubscribe() {
        launchActivity(this, wm_SubscribeActivity.class, 0);
    }

    @Override
    public final void onStartHook() {
        flushPendingChanges();
    }

    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingChanges.add(event);
        if (!isStopped) {
            flushPendingChanges();
        }
    }

    public final void flushPendingChanges() {
        boolean refresh = false;
        // Snapshot of the queue. Events added during the flush are not in it and stay queued for
        // the next call.
        List<SyncEvent> snapshot = new ArrayList<>((CopyOnWriteArrayList<SyncEvent>) pendingChanges);
        for (SyncEvent event : snapshot) {
            // Example: a snapshot of two events where only one has lockPasswordSet still gives a
            // single rebind.
            if (event.subscriptionChanged || event.lockPasswordSet || event.accountUpdated) {
                refresh = true;
                break;
            }
        }
        // 一次性处理所有变化
        if (refresh) {
            adapter.notifyDataSetChanged();
        }
        // Removing each snapshot entry, rather than clearing the list, keeps events that arrived
        // after the copy was taken.
        for (SyncEvent event : snapshot) {
            pendingChanges.remove(event);
        }
    }
}
