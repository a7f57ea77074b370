/*
 * Hosts the settings list in a RecyclerView and redraws it when sync or flag events arrive over
 * the event bus. Both event kinds are queued; while the fragment is not paused a handler flushes
 * its queue at once, otherwise refreshContent flushes both later, sync events first. The static
 * open helpers bring up a sub-screen in the host settings activity: each looks the screen up by
 * its tag string, records it in an activity field, and either adds a new one with slide animations
 * and a back-stack entry or shows the existing one.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import app.events.SyncEvent;
import app.event.FlagEvent;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.renbevio.android.R;
import app.theme.ThemeManager;

/**
 * Main settings list screen.
 */
public class SettingsFragment extends BaseFragment {
    public TextView titleView;
    public SettingsAdapter adapter;
    /**
     * Only whether this is non-empty matters: any number of queued FlagEvents leads to one redraw,
     * after which the list is cleared.
     */
    public final ArrayList<FlagEvent> pendingUpdates = new ArrayList<>();
    /**
     * SyncEvents held until the next flush. Events with neither accountUpdated nor
     * subscriptionChanged set are dropped on flush without a redraw.
     */
    public final CopyOnWriteArrayList<SyncEvent> pendingRefreshes = new CopyOnWriteArrayList<>();

    public long lastSyncTime = 0L;

    @Override
    public final int getLayoutResId(){
        return R.layout.wm_tablet_fragment_settings;
    }

    @Override
    public final void initViews(final View view) {
        titleView = view.findViewById(R.id.title_view);

        RecyclerView listView = view.findViewById(R.id.settings_view);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new SettingsAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public final void setupListeners(){
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void refreshContent(){
        // Pending sync events are flushed before the flag queue is looked at.
        flushPendingRefreshes();
        // The loop breaks after its first pass, so it redraws at most once: three queued events
        // give one notifyDataSetChanged, none give zero.
        for (FlagEvent evt : pendingUpdates) {
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
            break;
        }
        pendingUpdates.clear();
    }

    @Override
    public final void updateViews(){
        if (null != titleView) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
        }

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEvent(FlagEvent evt){
        // Queued even when not paused, then flushed right away; while paused the events wait for
        // refreshContent.
        pendingUpdates.add(evt);

        if (!paused) {
            for (FlagEvent pending : pendingUpdates) {
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            pendingUpdates.clear();
        }
    }

    @Subscribe
    public void onEvent(SyncEvent evt) {
        // Goes into the copy-on-write queue so a flush working from a snapshot is not disturbed by
        // this add.
        pendingRefreshes.add(evt);
        if (!paused) {
            // Flushes the whole queue, including sync events left over from a paused period.
            flushPendingRefreshes();
        }
    }

    /**
     * Redraws once per queued event with accountUpdated or subscriptionChanged set, then removes
     * those events from the queue. Calling it on an empty queue does nothing.
     */
    public final void flushPendingRefreshes() {
        // Snapshot of the queue; events added while the loop runs stay for the next flush because
        // removeAll removes only the snapshot. Example: two accountUpdated events and one with
        // neither flag give two redraws, and all three leave the queue.
        ArrayList<SyncEvent> batch = new ArrayList<SyncEvent>(pendingRefreshes);
        for (SyncEvent evt : batch) {
            if (evt.accountUpdated) {
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (evt.subscriptionChanged) {
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        pendingRefreshes.removeAll(batch);
    }

    public static void openGeneralSettings(SettingsFragment settingsFragment) {
        // Returns before requireActivity, which would throw for a detached fragment.
        if (!settingsFragment.isAdded()) {
            return;
        }

        // The cast assumes the host is the tablet settings activity.
        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity)settingsFragment.requireActivity();

        // The tag is the localized settings_general string, so lookup, replace and back-stack
        // entry all use the same value.
        StyleFragment fragment = (StyleFragment) activity.fragmentManager.findFragmentByTag(
                activity.getString(R.string.settings_general));
        // Assigned before the null check, so the field is null for a moment when no fragment has
        // that tag and then holds the new one.
        activity.notifyFragment = fragment;

        if (fragment == null) {
            fragment = new StyleFragment();
            activity.notifyFragment = fragment;

            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            // Arguments are enter, exit, pop-enter and pop-exit animations: right-in and left-out
            // going forward, left-in and right-out when the back stack pops.
            transaction.setCustomAnimations(
                    R.anim.wm_tablet_anim_rightin,
                    R.anim.wm_tablet_anim_leftout,
                    R.anim.wm_tablet_anim_leftin,
                    R.anim.wm_tablet_anim_rightout);
            // Replaces whatever occupies content_layout and records a back-stack entry under the
            // same tag, so Back pops this transaction.
            transaction.replace(R.id.content_layout, fragment, activity.getString(R.string.settings_general));
            transaction.addToBackStack(activity.getString(R.string.settings_general));
            transaction.commit();
        } else {
            // An existing fragment is only shown with the standard open transition; no back-stack
            // entry is added.
            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(fragment);
            transaction.commit();
        }
    }

    /**
     * Same pattern as openGeneralSettings for the advanced screen, tagged settings_adv and
     * recorded in syncFragment.
     */
    public static void openAdvancedSettings(SettingsFragment settingsFragment) {
        if (!settingsFragment.isAdded()) {
            return;
        }

        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity)settingsFragment.requireActivity();

        AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) activity.fragmentManager.findFragmentByTag(
                activity.getString(R.string.settings_adv));
        activity.syncFragment = fragment;

        if (fragment == null) {
            fragment = new AdvancedSettingsFragment();
            activity.syncFragment = fragment;

            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.wm_tablet_anim_rightin,
                    R.anim.wm_tablet_anim_leftout,
                    R.anim.wm_tablet_anim_leftin,
                    R.anim.wm_tablet_anim_rightout);
            transaction.replace(R.id.content_layout, fragment, activity.getString(R.string.settings_adv));
            transaction.addToBackStack(activity.getString(R.string.settings_adv));
            transaction.commit();
        } else {
            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(fragment);
            transaction.commit();
        }
    }

    /**
     * Same pattern for the account screen, tagged settings_account and recorded in listFragment.
     */
    public static void openAccountSettings(SettingsFragment settingsFragment) {
        if (!settingsFragment.isAdded()) {
            return;
        }

        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity)settingsFragment.requireActivity();

        AccountFragment fragment = (AccountFragment) activity.fragmentManager.findFragmentByTag(
                activity.getString(R.string.settings_account));
        activity.listFragment = fragment;

        if (fragment == null) {
            fragment = new AccountFragment();
            activity.listFragment = fragment;

            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.wm_tablet_anim_rightin,
                    R.anim.wm_tablet_anim_leftout,
                    R.anim.wm_tablet_anim_leftin,
                    R.anim.wm_tablet_anim_rightout);
            transaction.replace(R.id.content_layout, fragment, activity.getString(R.string.settings_account));
            transaction.addToBackStack(activity.getString(R.string.settings_account));
            transaction.commit();
        } else {
            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(fragment);
            transaction.commit();
        }
    }

    /**
     * Same pattern for the privacy screen, tagged settings_privacy and recorded in
     * storageFragment.
     */
    public static void openPrivacySettings(SettingsFragment settingsFragment) {
        if (!settingsFragment.isAdded()) {
            return;
        }

        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity)settingsFragment.requireActivity();

        PrivacySettingsFragment fragment = (PrivacySettingsFragment) activity.fragmentManager.findFragmentByTag(
                activity.getString(R.string.settings_privacy));
        activity.storageFragment = fragment;

        if (fragment == null) {
            fragment = new PrivacySettingsFragment();
            activity.storageFragment = fragment;

            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.wm_tablet_anim_rightin,
                    R.anim.wm_tablet_anim_leftout,
                    R.anim.wm_tablet_anim_leftin,
                    R.anim.wm_tablet_anim_rightout);
            transaction.replace(R.id.content_layout, fragment, activity.getString(R.string.settings_privacy));
            transaction.addToBackStack(activity.getString(R.string.settings_privacy));
            transaction.commit();
        } else {
            FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(fragment);
            transaction.commit();
        }
    }
}
