/*
 * Shows a list of export options through ExportOptionsAdapter and keeps it current from two bus
 * events, which BaseFragment's registration delivers. Each SyncEvent or FlagEvent is queued first;
 * while the fragment is started the queue is flushed at once, otherwise it waits until onStart
 * calls refreshContent, which drains both queues.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;
import app.event.FlagEvent;
import app.events.SyncEvent;

import java.util.ArrayList;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.Subscribe;

public class ExportSettingsFragment extends BaseFragment {
    /**
     * Queued FlagEvents not yet applied; flushPendingFiles empties it.
     */
    public final ArrayList<FlagEvent> pendingFiles;
    /**
     * Queued SyncEvents not yet applied; flushPendingSettings empties it.
     */
    public final ArrayList<SyncEvent> pendingSettings;
    public final ExportOptionsAdapter adapter;
    public ImageView backButton;
    public TextView titleView;

    public ExportSettingsFragment() {
        this.adapter = new ExportOptionsAdapter(this);
        this.pendingSettings = new ArrayList<>();
        this.pendingFiles = new ArrayList<>();
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_export_settings;
    }

    @Subscribe
    public void onEvent(SyncEvent syncEvent) {
        pendingSettings.add(syncEvent);
        // paused is set in BaseFragment.onStop and cleared in onStart, so a stopped fragment only
        // queues and the event is applied on the next onStart.
        if (!paused) flushPendingSettings();
    }

    @Override
    public final void initViews(View rootView) {
        RecyclerView rv = rootView.findViewById(R.id.export_settings_view);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);

        titleView = rootView.findViewById(R.id.title_view);
        backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(13, this));

    }

    /**
     * Runs from BaseFragment.onStart after paused is cleared, so events queued while stopped are
     * applied here.
     */
    @Override
    public final void refreshContent() {
        flushPendingSettings();
        flushPendingFiles();
    }

    /**
     * Uses backButton and titleView, so initViews must run first, an order
     * BaseFragment.onCreateView keeps.
     */
    @Override
    public final void updateViews() {
        androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        titleView.setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
        adapter.notifyDataSetChanged();
    }

    public final void flushPendingFiles() {
        for (FlagEvent e : pendingFiles) {
            // The list is redrawn once per matching event, so three queued events with
            // layoutChanged give three redraws; events with none of the five flags are dropped.
            if (e.refreshSidebar || e.formatChanged || e.styleChanged || e.optionsChanged || e.layoutChanged) {
                adapter.notifyDataSetChanged();
            }
        }
        pendingFiles.clear();
    }

    public final void flushPendingSettings() {
        for (SyncEvent e : pendingSettings) {
            if (e.subscriptionChanged) {
                adapter.notifyDataSetChanged();
            }
        }
        // Clearing after the loop empties the queue even when no event set subscriptionChanged.
        pendingSettings.clear();
    }

    @Subscribe
    public void onEvent(FlagEvent flagEvent) {
        pendingFiles.add(flagEvent);

        if (!paused) flushPendingFiles();
    }

}
