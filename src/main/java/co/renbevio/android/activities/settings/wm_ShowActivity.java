/*
 * Shows the advanced settings list backed by SettingsAdapter2, which is created when the activity
 * object is constructed. Building the views also sets SyncManager's exported and wasOffline flags.
 * SyncEvents and FlagEvents from EventBus go into two separate lists. Each list is flushed at once
 * while the activity is started, or else on the next onStartHook. A flush rebinds the list for
 * every queued event carrying a relevant flag, then clears its list.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.event.FlagEvent;
import app.events.SyncEvent;
import app.settings.SettingsAdapter2;
import app.sync.SyncManager;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_ShowActivity extends ThemedActivity {
    public RecyclerView showList;
    /**
     * Plain ArrayLists, unlike the copy-on-write queues in the other settings screens; both are
     * cleared after each flush.
     */
    public final ArrayList pendingSettingChanges = new ArrayList();
    public final ArrayList pendingFileChanges = new ArrayList();
    public final SettingsAdapter2 adapter = new SettingsAdapter2(this);
    public static final int DEFAULT_CODE = 0;
    public static final int defaultCode = 0;

    @Override
    public final String getScreenTitle() {
        return getResources().getString(R.string.settings_adv);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_show;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        showList = findViewById(R.id.show_view);
        showList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        showList.setLayoutManager(layoutManager);
        showList.setAdapter(adapter);

        // Both SyncManager flags are set true every time this screen builds its views.
        SyncManager.getInstance().exported = true;
        SyncManager.getInstance().wasOffline = true;
    }

    @Override
    public final void onStartHook() {
        // Settings events are applied before file events on start. Both flushes only rebind the
        // same adapter, so the order changes nothing but the sequence of notifications.
        flushPendingSettings();
        flushPendingFiles();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        showList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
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
        pendingSettingChanges.add(event);
        if (!isStopped) {
            flushPendingSettings();
        }
    }

    @Subscribe
    public void onEvent(FlagEvent event) {
        pendingFileChanges.add(event);
        if (!isStopped) {
            flushPendingFiles();
        }
    }

    public final void flushPendingSettings() {
        for (Object object : pendingSettingChanges) {
            SyncEvent event = (SyncEvent) object;
            // There is no break here: each event with subscriptionChanged calls
            // notifyDataSetChanged, so three such events give three rebinds.
            if (event.subscriptionChanged) {
                adapter.notifyDataSetChanged();
            }
        }

        // Every queued SyncEvent is dropped here, whether or not it caused a rebind.
        pendingSettingChanges.clear();
    }

    public final void flushPendingFiles() {
        for (Object object : pendingFileChanges) {
            FlagEvent event = (FlagEvent) object;
            // Only the five flags ReadingSettings posts for export avatar, image size, footer,
            // reading speed and add-image type redraw the list; other FlagEvents are dropped.
            if (event.refreshSidebar || event.refreshStatus || event.refreshFont
                    || event.refreshPreview || event.refreshCounts) {
                adapter.notifyDataSetChanged();
            }
        }

        pendingFileChanges.clear();
    }
}
