/*
 * Tablet advanced settings page whose rows come from SettingsAdapter2 and are redrawn in full when
 * a relevant bus event arrives. Each event handler adds to its own queue and drains it at once
 * unless the page is paused. refreshContent drains both queues, so events that arrive while paused
 * are applied on the next refresh. Events without a relevant flag are dropped when their queue is
 * cleared.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import app.event.FlagEvent;
import app.events.SyncEvent;
import app.sync.SyncManager;
import app.theme.ThemeManager;

import java.util.ArrayList;

import pro.renbevio.android.R;

/**
 * Tablet advanced settings page, the panel twin of the phone's wm_ShowActivity. SyncEvents and
 * FlagEvents are queued separately and applied at once while running, or on the next start
 * otherwise.
 */
public class AdvancedSettingsFragment extends BaseFragment {
    public final SettingsAdapter2 adapter = new SettingsAdapter2(this);
    /**
     * Raw list that flushPendingSettings casts element by element, so only SyncEvent objects may
     * be added.
     */
    public final ArrayList pendingSettingChanges = new ArrayList();
    /**
     * Raw list that flushPendingFiles casts element by element, so only FlagEvent objects may be
     * added.
     */
    public final ArrayList pendingFileChanges = new ArrayList();
    public RecyclerView showList;
    public ImageView backButton;
    public TextView titleView;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_show;
    }

    @Override
    public final void initViews(View view) {
        showList = view.findViewById(R.id.show_view);
        showList.setHasFixedSize(true);
        showList.setLayoutManager(new LinearLayoutManager(requireContext()));
        showList.setAdapter(adapter);

        titleView = view.findViewById(R.id.title_view);
        backButton = view.findViewById(R.id.back_btn);
        // Mode 1 pops this page off the settings panel.
        backButton.setOnClickListener(new FragmentCloseListener(1, this));

        // Both SyncManager flags are set true every time this page builds its views, as on the
        // phone screen.
        SyncManager.getInstance().exported = true;
        SyncManager.getInstance().wasOffline = true;
    }

    @Override
    public final void refreshContent() {
        // Draining both queues here applies any events that were held back while the page was
        // paused.
        flushPendingSettings();
        flushPendingFiles();
    }

    @Override
    public final void updateViews() {
        // updateViews may run before initViews has found the views, so each view is checked for
        // null first.
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
        }
        if (backButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        }
        if (showList != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingSettingChanges.add(event);
        // While stopped, the event waits for refreshContent.
        if (!paused) {
            flushPendingSettings();
        }
    }

    @Subscribe
    public void onEvent(FlagEvent event) {
        pendingFileChanges.add(event);
        if (!paused) {
            flushPendingFiles();
        }
    }

    public final void flushPendingSettings() {
        // Each qualifying event causes its own full redraw, so two such events give two
        // notifyDataSetChanged calls.
        for (Object object : pendingSettingChanges) {
            SyncEvent event = (SyncEvent) object;
            if (event.subscriptionChanged) {
                adapter.notifyDataSetChanged();
            }
        }

        // Clearing after the loop, not inside it, avoids changing the list while it is being
        // iterated.
        pendingSettingChanges.clear();
    }

    public final void flushPendingFiles() {
        for (Object object : pendingFileChanges) {
            FlagEvent event = (FlagEvent) object;
            // Any one of these five flags is enough to redraw the whole list; an event with none
            // set changes nothing.
            if (event.refreshMenu || event.refreshStatus || event.refreshCounts
                    || event.refreshFont || event.refreshPreview) {
                adapter.notifyDataSetChanged();
            }
        }

        pendingFileChanges.clear();
    }
}
