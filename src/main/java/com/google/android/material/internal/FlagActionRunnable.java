/*
 * Runs one small UI step on the main thread, chosen by mode, casting target to the type that mode
 * needs; flag drives the part of each step that depends on an outcome or choice. Modes 3 and 8
 * repeat the email-unlink finish for the account screen and its fragment, and mode 9 ends an
 * account deletion.
 */
package com.google.android.material.internal;

import android.view.View;

import app.editor.ui.EditorListener;
import app.events.SyncEvent;
import app.sync.AccountManager;
import app.ui2.AccountFragment;
import app.ui2.DeleteAccountFragment;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Main-thread step with a target and a flag, picked by mode.
 */
public final class FlagActionRunnable implements Runnable {
    public final Object target;
    public final boolean flag;
    /**
     * The target must match the type its branch casts to, or run throws ClassCastException.
     */
    public final int mode;

    public FlagActionRunnable(Object target, boolean flag, int mode) {
        this.target = target;
        this.flag = flag;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 2:
                ((wm_MainActivity) target).loadingView.setVisibility(flag ? View.VISIBLE : View.GONE);
                return;
            case 3: {
                // Email unlinked: the account rows are built again without it.
                wm_AccountActivity activity = (wm_AccountActivity) target;
                // The progress bar hides either way; only a true flag clears the stored email and
                // redraws the rows.
                activity.progressBar.setVisibility(View.GONE);
                if (flag) {
                    AccountManager.getInstance().setEmail("");
                    activity.adapter.notifyDataSetChanged();
                }
                return;
            }
            case 6: {
                // List spans were reset under a block; the visible text is styled again.
                wm_Editor editor = (wm_Editor) target;
                // Restyling always runs; a true flag also has an attached listener apply the style
                // to the whole content.
                editor.restyleVisibleText();
                if (flag && editor.listenerRef != null && editor.listenerRef.get() != null) {
                    ((EditorListener) editor.listenerRef.get()).applyStyle(editor.content);
                }
                return;
            }
            case 7:
                ((wm_MindMapView) target).centerOnRoot(flag);
                return;
            case 8: {
                AccountFragment fragment = (AccountFragment) target;
                fragment.progressBar.setVisibility(View.GONE);
                if (flag) {
                    AccountManager.getInstance().setEmail("");
                    fragment.adapter.notifyDataSetChanged();
                }
                return;
            }
            case 9: {
                // Account deleted: the main screen resets (SyncEvent reload) and settings close.
                DeleteAccountFragment fragment = (DeleteAccountFragment) target;
                fragment.loadingView.setVisibility(View.GONE);
                if (flag) {
                    SyncEvent event = new SyncEvent();
                    event.reload = true;
                    EventBus.getDefault().post(event);
                    // requireActivity throws once the fragment is detached, so the close is
                    // skipped then.
                    if (fragment.isAdded()) {
                        ((wm_Tablet_SettingsActivity) fragment.requireActivity()).exitWithAnimation();
                    }
                }
                return;
            }
            // Any mode not listed, including 0, 1, 4 and 5, does nothing.
            default:
                return;
        }
    }
}
