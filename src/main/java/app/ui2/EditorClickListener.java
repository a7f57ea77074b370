/*
 * Handles clicks on the tablet editor screen, with the mode fixed at construction choosing the
 * action. Mode 0 runs the fragment's back handling. Any other mode calls postLoad. Then, if the
 * fragment is still attached and the activity has an info view and a current guid, it fills that
 * info view with the sheet found for the guid and animates it in over 200 ms.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.ui.ViewAnimatorListener;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.wm_Application;

public final class EditorClickListener implements View.OnClickListener {
	public final int mode;
	public final TabletEditorFragment fragment;

	public EditorClickListener(TabletEditorFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0 -> fragment.handleBack();
			default -> {
				fragment.postLoad();
				// isAdded guards requireActivity, which throws when the fragment is detached.
				if (fragment.isAdded()) {
					wm_Tablet_MainActivity a = (wm_Tablet_MainActivity) fragment.requireActivity();
					String guid = fragment.currentGuid;
					if (a.editorInfoView != null && !TextUtils.isEmpty(guid)) {
						wm_Tablet_EditorInfoView infoView = a.editorInfoView;
						androidx.navigation.ui.TwoValueCallback callback = new androidx.navigation.ui.TwoValueCallback(10, a, guid);
						// The info and callback are assigned before refreshView, so the refresh
						// works from the current sheet and callback.
						infoView.info = SheetManager.getInstance().findSheet(guid);
						infoView.callback = callback;
						infoView.refreshView();
						// Slide the info view in by 250dp
						ValueAnimator animator = ValueAnimator.ofInt(wm_Application.getScreenWidth(),
								wm_Application.getScreenWidth() - DisplayUtils.dpToPx(250.0F, true)).setDuration(200L);
						// Each animated value goes to an EditorInfoMarginUpdater built with mode
						// 1. For example, a 1600px-wide screen where 250dp converts to 500px gives
						// values from 1600 down to 1100.
						animator.addUpdateListener(new EditorInfoMarginUpdater(infoView, 1));
						animator.addListener(new ViewAnimatorListener(2, infoView));
						AnimatorSet set = new AnimatorSet();
						set.setInterpolator(new AccelerateDecelerateInterpolator());
						set.play(animator);
						set.start();
					}
				}
			}
		}
	}
}
