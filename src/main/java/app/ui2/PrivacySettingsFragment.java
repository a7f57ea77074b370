/*
 * Shows the privacy settings list and keeps it current from SyncEvent messages. Events arrive
 * through onEvent and are queued in pendingEvents; they are processed at once unless the paused
 * flag is set, and refreshContent processes whatever has built up. initViews wires the list, title
 * and back button, and updateViews recolours the title and back button from the default theme.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import app.events.SyncEvent;
import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;

import pro.renbevio.android.R;

public class PrivacySettingsFragment extends BaseFragment
{
    /**
     * The adapter is built with the fragment itself, so it can resolve strings through the
     * fragment from the first bind.
     */
    public final PrivacySettingsAdapter adapter = new PrivacySettingsAdapter(this);
    public ImageView backButton;
    /**
     * Holds SyncEvent objects awaiting flushEvents and is emptied at the end of each flush.
     */
    public final ArrayList pendingEvents = new ArrayList();
    public TextView titleView;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_settings_privacy;
    }

    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingEvents.add(event);
        // While paused, the event waits in the queue until refreshContent runs.
        if (!paused) {
            flushEvents();
        }
    }

    @Override
    public final void initViews(View view) {
        RecyclerView privacyView = view.findViewById(R.id.privacy_view);
        privacyView.setHasFixedSize(true);
        Context context = requireContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        privacyView.setLayoutManager(layoutManager);
        PrivacySettingsAdapter adp = adapter;
        privacyView.setAdapter(adp);
        titleView = view.findViewById(R.id.title_view);
        backButton = view.findViewById(R.id.back_btn);
        FragmentCloseListener listener = new FragmentCloseListener(0, this);
        backButton.setOnClickListener(listener);
    }

    @Override
    public final void refreshContent() {
        flushEvents();
    }

    @Override
    public final void updateViews() {
        TextView textView = titleView;
        // Both views are assigned in initViews, so each one is skipped while it is still null.
        if (textView != null) {
            ThemeManager themeManager = ThemeManager.getInstance();
            int textColor = themeManager.defaultTheme.titleTextColor();
            textView.setTextColor(textColor);
        }
        ImageView imageView = backButton;
        if (imageView != null) {
            ThemeManager themeManager = ThemeManager.getInstance();
            androidx.savedstate.UiHelpers.tintBarIcon(themeManager.defaultTheme, imageView);
        }
    }

    public final void flushEvents() {
        ArrayList list = pendingEvents;
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            SyncEvent event = (SyncEvent) iterator.next();
            PrivacySettingsAdapter privacySettingsAdapter;
            // An event with either flag set triggers a full rebind. Example: three queued events
            // of which two carry a flag cause two notifyDataSetChanged calls, and an event with
            // neither flag is simply dropped by the clear below.
            if (event.lockPasswordSet) {
                privacySettingsAdapter = adapter;
                privacySettingsAdapter.notifyDataSetChanged();
            } else if (event.subscriptionChanged) {
                privacySettingsAdapter = adapter;
                privacySettingsAdapter.notifyDataSetChanged();
            }
        }

        pendingEvents.clear();
    }
}
