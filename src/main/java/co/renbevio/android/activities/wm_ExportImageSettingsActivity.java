/*
 * Shows the image export settings in a single-column list backed by ExportImageSettingsAdapter,
 * and redraws that list when the subscription or list state changes. Two event-bus handlers queue
 * SyncEvent and FlagEvent objects in separate lists. Each queue is drained at once while the
 * screen is running, and onStartHook drains both after a stop.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;

import app.ui.ExportImageSettingsAdapter;
import app.ui.ThemedActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

import app.event.FlagEvent;
import app.events.SyncEvent;

public class wm_ExportImageSettingsActivity extends ThemedActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Created along with the activity and attached in initViews, so the null check in refreshTheme
     * always finds it set.
     */
    public final ExportImageSettingsAdapter adapter = new ExportImageSettingsAdapter(this);
    public final ArrayList<SyncEvent> pendingSwitchEvents = new ArrayList<>();
    public final ArrayList<FlagEvent> pendingListEvents = new ArrayList<>();

    public RecyclerView settingsRecyclerView;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.setting_export_to_img);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_export_image_settings;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle bundle) {
        this.settingsRecyclerView = findViewById(R.id.export_settings_view);
        this.settingsRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.settingsRecyclerView.setLayoutManager(layoutManager);

        this.settingsRecyclerView.setAdapter(this.adapter);
    }

    @Override
    public final void onStartHook() {
        processSwitchEvents();
        processListEvents();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        this.settingsRecyclerView.setBackgroundColor(
                ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Calls notifyDataSetChanged once for each queued event with subscriptionChanged, so three
     * such events cause three refreshes, then clears the queue.
     */
    public final void processSwitchEvents() {
        ArrayList<SyncEvent> events = this.pendingSwitchEvents;
        for (SyncEvent event : events) {
            if (event.subscriptionChanged) {
                this.adapter.notifyDataSetChanged();
            }
        }
        events.clear();
    }

    /**
     * Any one of the five flags on a FlagEvent is enough to refresh the list; events with none of
     * them set are dropped when the queue is cleared.
     */
    public final void processListEvents() {
        ArrayList<FlagEvent> events = this.pendingListEvents;
        for (FlagEvent event : events) {
            if (event.listChanged || event.itemsChanged || event.refreshSidebar || event.stateChanged || event.orderChanged) {
                this.adapter.notifyDataSetChanged();
            }
        }
        events.clear();
    }

    @Subscribe
    public void onEvent(SyncEvent event) {
        this.pendingSwitchEvents.add(event);
        if (!this.isStopped) {
            processSwitchEvents();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Follows the same rule as the SyncEvent handler: queue the event, and drain at once unless
     * the screen is stopped.
     */
    @Subscribe
    public void onEvent(FlagEvent flagEvent) {
        this.pendingListEvents.add(flagEvent);
        if (!this.isStopped) {
            processListEvents();
        }
    }
}
