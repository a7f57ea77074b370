package app.ui2;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import app.theme.ThemeManager;

import co.renbevio.android.wm_Application;

import app.event.MessageEvent;

import java.util.Objects;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base dialog fragment with a themed background and orientation-dependent size.
 *
 * Lifecycle call sequence:
 *   onCreate               → subscribe to event bus (if isEventSubscriber)
 *   onCreateView           → inflate layout, apply background, then call:
 *                              initViews(view)
 *                              refreshContent()
 *                              setupListeners()
 *   onEvent(MessageEvent)  → refreshContent() when the event asks for it
 *   onStart                → resize + animate
 *   onDestroy              → unsubscribe from event bus
 *   finalize               → unsubscribe from event bus
 *
 * TO CREATE A NEW DIALOG:
 *   1. extend BaseDialogFragment
 *   2. return your layout resource ID from getLayoutResId()
 *   3. view init  — override initViews(View view)
 *   4. refresh    — override refreshContent()
 *   5. listeners  — override setupListeners()
 *   6. call dismissDialog() to close
 *
 * Only EventDialogFragment subclasses subscribe to the event bus by default.
 */
public class BaseDialogFragment extends DialogFragment {

    // ═══════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only EventDialogFragment instances pass isEventSubscriber, so other dialogs skip this
        // call.
        if (isEventSubscriber() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        // Apply background if fragment uses one
        if (getDialog() != null && getBackgroundResId() > 0) {
            Drawable bg = ResourcesCompat.getDrawable(getResources(), getBackgroundResId(), null);
            if (bg != null) {
                // The tint follows the theme's dialog background colour, so one drawable serves
                // every theme.
                bg.setTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                Window w = getDialog().getWindow();
                // Throws if the dialog has no window, rather than quietly skipping the background.
                Objects.requireNonNull(w);
                w.setBackgroundDrawable(bg);
            }
        }

        // Views are bound before refreshContent and setupListeners, so both can rely on fields set
        // in initViews.
        initViews(view);
        refreshContent();
        setupListeners();
        return view;
    }

    @Override
    public final void finalize() {
        if (isEventSubscriber() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        if (isEventSubscriber() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /** True for EventDialogFragment subclasses, which subscribe to the event bus. */
    public boolean isEventSubscriber() { return this instanceof EventDialogFragment; }

    // ═══════════════════════════════════════════════════════════════════════
    // VIEW — subclass contracts
    // ═══════════════════════════════════════════════════════════════════════

    public int getLayoutResId() { return 0; }

    public int getBackgroundResId() { return 0; }

    public void initViews(View itemView) {}

    public void refreshContent() {}

    public void setupListeners() {}

    /**
     * Refreshes the content when the event asks for it.
     */
    @Subscribe
    public void onEvent(MessageEvent event_msg) {
        // Events without refreshUi are ignored.
        if (event_msg.refreshUi) {
            refreshContent();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    public final void dismissDialog() {
        if (getDialog() != null) getDialog().dismiss();
    }

    public final Drawable loadDrawable(String resourceName) {
        try {
            // getIdentifier returns 0 for an unknown name, and ContextCompat.getDrawable then
            // throws. The catch answers with the default group icon.
            int resId = getResources().getIdentifier(resourceName, "drawable", requireActivity().getPackageName());
            return ContextCompat.getDrawable(requireActivity(), resId);
        } catch (Exception e) {
            return ContextCompat.getDrawable(requireActivity(), R.drawable.group_icon_01);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // RESPONSIVE SIZING
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Landscape swaps the two factors, so the dialog keeps its pixel size on rotation.
                // A 1080 × 2400 portrait screen gives 831 wide × 1176 high, and the same screen in
                // landscape gives 1176 wide × 831 high. The int cast truncates.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.height = (int) (wm_Application.getScreenHeight() * 0.77);
                    layoutParams.width = (int) (wm_Application.getScreenWidth() * 0.49);
                } else {
                    layoutParams.height = (int) (wm_Application.getScreenHeight() * 0.49);
                    layoutParams.width = (int) (wm_Application.getScreenWidth() * 0.77);
                }
                // Changes to the attributes object take effect only once they are written back
                // here.
                window.setAttributes(layoutParams);
            }
        }
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.wm_tablet_fragment_dialog_animation);
        }
    }
}
