package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.sheet.UiActionTask;
import app.sync.DisplayUtils;
import app.sync.TaskRunner;

import app.event.MessageEvent;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base fragment that subscribes to the event bus.
 *
 * Lifecycle call sequence:
 *   onCreate         → subscribe
 *   onCreateView     → inflate, then call:
 *                        initViews(view)       ← bind your views here
 *                        updateViews()          ← populate data / init states
 *                        setupListeners()       ← wire clicks / items
 *   onEvent          → updateViews() when the event asks for it
 *   onStart          → refreshContent()
 *   onDestroy        → unsubscribe
 *
 * TO CREATE A NEW SCREEN:
 *   1. extend BaseFragment
 *   2. return your layout from getLayoutResId()
 *   3. view init      — override initViews(View view)
 *   4. data bind      — override updateViews()
 *   5. listeners      — override setupListeners()
 */
public class BaseFragment extends Fragment {

    /** True while the fragment is stopped. */
    public boolean paused = false;
    // ═══════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs for every BaseFragment, unlike the dialog base, which limits it to event
        // subscribers.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        // initViews runs first, so updateViews and setupListeners find their views already bound.
        initViews(rootView);
        // A clickable root consumes touches, so taps on empty space do not fall through to views
        // underneath.
        rootView.setClickable(true);
        updateViews();
        setupListeners();

        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Cleared before refreshContent, so subclasses that check paused treat the fragment as
        // visible during the refresh.
        paused = false;
        refreshContent();
    }

    /**
     * paused stays true from here until the next onStart.
     */
    @Override public final void onStop() { paused = true; super.onStop(); }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public final void finalize() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // VIEW — subclass contracts
    // ═══════════════════════════════════════════════════════════════════════

    public int getLayoutResId() {
        return 0;
    }

    /**
     * Bind all view references here.
     * Called before updateViews().
     */
    public void initViews(View rootView) {
    }

    /**
     * Populate data, set initial visibility / states.
     * Called after initViews() and when a MessageEvent asks for it.
     */
    public void updateViews() {
    }

    /**
     * Wire up click listeners and item callbacks here.
     * Called after updateViews().
     */
    public void setupListeners() {
    }

    /** Posts a UI action for this fragment on the "main" runner. */
    public void scheduleRefresh() {
        // onResumeSetup and onRefreshSetup both end here, so each call posts one task.
        TaskRunner.execute("main", new UiActionTask(2, this));
    }

    public void onResumeSetup() {
        scheduleRefresh();
    }

    public void onRefreshSetup() {
        scheduleRefresh();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // BUS EVENTS
    // ═══════════════════════════════════════════════════════════════════════

    @Subscribe
    public void onEvent(MessageEvent event_msg) {
        // updateViews runs only for events that set refreshUi.
        if (event_msg.refreshUi) {
            updateViews();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // OPTIONAL REFRESH HOOK
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Called from onStart().
     * Override to resync or rebind data.
     */
    public void refreshContent() {
    }

    // ═══════════════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    public final void focusView(View view) {
        view.requestFocus();
        // The posted action runs 100 ms after focus is requested, not immediately.
        view.postDelayed(new com.google.android.material.bottomappbar.ShowSoftInputRunnable(view, 4), 100L);
    }

    /**
     * Drops the soft keyboard and the focus of the page before an action leaves it (a menu, a
     * scroll, a dialog). The editor pane adds its own keyboard tool bar to this.
     */
    public void postLoad() {
        if (!isAdded()) {
            return;
        }
        View view = requireActivity().getCurrentFocus();
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Focuses the view and brings up the soft keyboard for it, as focusView does.
     */
    public final void showKeyboard(View view) {
        focusView(view);
    }

    public final boolean hasPermission(Activity activity, String permission) {
        // Any result other than PERMISSION_GRANTED yields false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final Drawable loadDrawable(String resourceName) {
        try {
            int resId = getResources().getIdentifier(resourceName, "drawable", requireActivity().getPackageName());
            return ContextCompat.getDrawable(requireActivity(), resId);
        } catch (Exception e) {
            return ContextCompat.getDrawable(requireActivity(), R.drawable.group_icon_01);
        }
    }

    public final int getStatusBarHeight() {
        // Falls back to 24 dp when the platform has no status_bar_height dimen, in which case
        // getIdentifier returns 0.
        int defaultHeight = DisplayUtils.dpToPx(24.0F, true);
        int id = requireActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? requireContext().getResources().getDimensionPixelSize(id) : defaultHeight;
    }

}
