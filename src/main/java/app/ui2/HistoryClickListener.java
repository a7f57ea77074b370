/*
 * Handles clicks on the history preview screen. Mode 0 pops the parent back stack. Any other mode
 * opens a two-entry popup under the clicked view and routes the choice to GroupListCallback with
 * kind 1.
 */
package app.ui2;

import android.view.Gravity;
import android.view.View;

import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class HistoryClickListener implements View.OnClickListener {
	public final int mode;
	public final HistoryPreviewFragment fragment;

	public HistoryClickListener(HistoryPreviewFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0 -> {
				Fragment f = fragment;
				// Both branches do nothing once the fragment is detached.
				if (f.isAdded()) {
					f.getParentFragmentManager().popBackStack();
				}
			}
			default -> {
				Fragment f = fragment;
				if (f.isAdded()) {
					// Entry order matters: GroupListCallback treats index 0 as restore and index 1
					// as save as new.
					ArrayList<String> titles = new ArrayList<>();
					titles.add(f.getString(R.string.restore_sheet));
					titles.add(f.getString(R.string.save_new_sheet));
					GroupMenuPopup p = new GroupMenuPopup(f.requireContext(), titles);
					p.listener = new GroupListCallback(1, f);
					// Shows the drop-down 20px below the anchor, aligned to its end edge.
					PopupWindowCompat.showAsDropDown(p, v, 0, 20, Gravity.END);
				}
			}
		}
	}
}
