/*
 * Hosts the main settings list, a RecyclerView backed by SettingsAdapter that is rebound when
 * account or sync state changes. EventBus delivers SyncEvent and FlagEvent objects. Each one is
 * queued, and it is applied at once only while the activity is not stopped; otherwise it waits for
 * the next onStartHook. SyncEvents go to a CopyOnWriteArrayList drained by flushPendingChanges,
 * which rebinds at most once per batch. FlagEvents go to pendingUpdates, where any queued event
 * triggers one rebind. A result for request code 501 with a true "logout" extra hands an action to
 * TaskRunner.runOnMain.
 */
package co.renbevio.android.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.constraintlayout.helper.widget.TargetActionRunnable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.event.FlagEvent;
import app.events.SyncEvent;
import app.settings.SettingsAdapter;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.renbevio.android.R;

public class wm_SettingsActivity extends ThemedActivity {
    public RecyclerView settingsView;
    public SettingsAdapter adapter;
    public long lastRefreshTime = 0;
    public final ArrayList pendingUpdates = new ArrayList();
    public static final int DEFAULT_CODE = 0;
    public static final int PENDING_ERROR = 0;
    public static final int settingsList = 0;
    /**
     * Copy-on-write, so events can be added while flushPendingChanges works through its copied
     * batch.
     */
    public final CopyOnWriteArrayList pendingChanges = new CopyOnWriteArrayList();

    @Override
    public final String getScreenTitle() {
        return getResources().getString(R.string.settings);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_settings;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        settingsView = findViewById(R.id.settings_view);
        settingsView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        settingsView.setLayoutManager(layoutManager);
        adapter = new SettingsAdapter(this);
        settingsView.setAdapter(adapter);
    }

    @Override
    public final void onPostSetup() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes, a null intent, or a missing or false "logout" extra
        // are ignored.
        if (requestCode == 501) {
            if (data != null) {
                boolean result = data.getBooleanExtra("logout", false);
                if (result) {
                    TaskRunner.runOnMain(new TargetActionRunnable(18, this));
                }
            }
        }
    }

    @Override
    public final void onStartHook() {
        flushPendingChanges();
        // Any FlagEvent queued while stopped leads to one full rebind on start, whatever its
        // flags; for example, four queued events give a single notifyDataSetChanged.
        if (!pendingUpdates.isEmpty()) {
            for (Object object : pendingUpdates) {
                FlagEvent event = (FlagEvent) object;
            }
            adapter.notifyDataSetChanged();
            pendingUpdates.clear();
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        settingsView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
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

    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingChanges.add(event);
        if (!isStopped) {
            flushPendingChanges();
        }
    }

    @Subscribe
    public void onEvent(FlagEvent event) {
        pendingUpdates.add(event);
        if (!isStopped) {
            for (Object object : pendingUpdates) {
                FlagEvent event2 = (FlagEvent) object;
            }
            adapter.notifyDataSetChanged();
            pendingUpdates.clear();
        }
    }

    public final void flushPendingChanges() {
        boolean refresh = false;
        // Works on a copy, so events that arrive mid-flush are neither checked nor lost: only the
        // copied ones are removed at the end, and the rest wait for the next flush.
        ArrayList<SyncEvent> batch = new ArrayList<SyncEvent>((CopyOnWriteArrayList<SyncEvent>) pendingChanges);
        for (SyncEvent event : batch) {
            // One event with any of the three flags is enough. For example, in a batch of three
            // where only the last has accountUpdated, the list is still rebound once.
            if (event.subscriptionChanged || event.syncChanged || event.accountUpdated) {
                refresh = true;
                break;
            }
        }
        // 一次性刷新
        if (refresh) {
            adapter.notifyDataSetChanged();
        }
        // removeAll drops every element equal to one in the batch and leaves later arrivals
        // queued.
        pendingChanges.removeAll(batch);
    }
}
