/*
 * Settings page that lists style options through StyleListAdapter and opens preview sub-pages.
 * FlagEvents arriving through EventBus are queued; while the page is not paused each arrival
 * dispatches the queue at once, otherwise the queue waits for refreshContent. dispatchEvents looks
 * only at the first queued event, rebinds the list when any of its refresh flags is set, and then
 * empties the queue. openSubPage shows a StylePreviewFragment in the settings activity's content
 * area, reusing a fragment that is already registered under the same title tag.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import app.event.FlagEvent;
import app.theme.ThemeManager;
import pro.renbevio.android.R;

public class StyleFragment extends BaseFragment {

	public TextView titleView;
	public ImageView backButton;
	public StyleListAdapter styleAdapter;
	/**
	 * Queue of received FlagEvents; every dispatchEvents call empties it, whatever it found.
	 */
	public final ArrayList events = new ArrayList();

	@Override
	public final int getLayoutResId() {
		return R.layout.wm_tablet_fragment_style;
	}

	@Subscribe
	public void onEvent(FlagEvent event) {
		events.add(event);
		// paused is inherited state; while it is set the event only waits in the queue.
		if ( ! paused ) {
			dispatchEvents();
		}
	}

	@Override
	public void onResume() {

		// All rows are rebound on every resume, whether or not any events are queued.
		super.onResume();

		RecyclerView.Adapter vhAdapter = styleAdapter;
		if ( vhAdapter != null ) {
			vhAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void initViews(View rootView) {
		RecyclerView styleView = rootView.findViewById(R.id.style_view);
		styleView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
		styleView.setLayoutManager(layoutManager);

		titleView = rootView.findViewById(R.id.title_view);

		backButton = rootView.findViewById(R.id.back_btn);
		backButton.setOnClickListener(new FragmentCloseListener(4, this));

		styleAdapter = new StyleListAdapter(this);
		styleView.setAdapter(styleAdapter);
	}

	@Override
	public final void refreshContent() {
		dispatchEvents();
	}

	@Override
	public final void updateViews() {

		if (titleView != null) {
			titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
		}
		if (backButton != null) {
			androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
		}

		RecyclerView.Adapter vhAdapter = styleAdapter;
		if ( vhAdapter != null ) {
			vhAdapter.notifyDataSetChanged();
		}
	}

	public final void openSubPage(int type, String title) {
		// requireActivity would throw on a detached fragment, so the call is ignored until the
		// fragment is added.
		if (!isAdded()) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("type", type);

		wm_Tablet_SettingsActivity parentActivity = (wm_Tablet_SettingsActivity) requireActivity();

		// The title serves as both the fragment tag and the back-stack name, so two calls with the
		// same title reach the same fragment.
		String tag = bundle.getString("title");
		parentActivity.aboutFragment = (StylePreviewFragment) parentActivity.fragmentManager.findFragmentByTag(tag);
		// A new fragment slides in, replaces content_layout and is pushed on the back stack, so
		// Back returns to this list.
		if (parentActivity.aboutFragment == null) {
			StylePreviewFragment fragment = new StylePreviewFragment();
			fragment.setArguments(bundle);
			parentActivity.aboutFragment = fragment;
			parentActivity.fragmentManager.beginTransaction()
					.setCustomAnimations(
							R.anim.wm_tablet_anim_rightin,
							R.anim.wm_tablet_anim_leftout,
							R.anim.wm_tablet_anim_leftin,
							R.anim.wm_tablet_anim_rightout)
					.replace(R.id.content_layout, parentActivity.aboutFragment, tag)
					.addToBackStack(tag)
					.commit();

		} else {
			// The existing fragment is only shown again; the new type and title bundle is not
			// passed to it, so it keeps its first arguments.
			parentActivity.fragmentManager.beginTransaction()
					.setTransition(4097)
					.show(parentActivity.aboutFragment)
					.commit();
		}
	}

	public final void dispatchEvents() {

		// Only the first pending event decides whether the list is refreshed.
		ArrayList pending = events;
		// Events after the first are dropped unchecked. Example: a queue of [event with no flags,
		// event with refreshTheme] causes no rebind.
		Iterator iterator = pending.iterator();
		if ( iterator.hasNext() ) {
			FlagEvent event = (FlagEvent) iterator.next();
			if (event.refreshAll || event.refreshTheme || event.refreshList || event.refreshEditor || event.refreshTitle
					|| event.refreshToolbar || event.refreshGroups || event.refreshSheets) {
				RecyclerView.Adapter vhAdapter = styleAdapter;
				if ( vhAdapter != null ) {
					vhAdapter.notifyDataSetChanged();
				}
			}
		}
		// Clearing runs even when nothing was rebound, so skipped events are never seen later.
		pending.clear();
	}

}
