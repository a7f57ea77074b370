/*
 * Shows the general style settings through StyleSettingsAdapter and opens a preview screen for a
 * chosen style. FlagEvents from EventBus queue in pendingEvents. They are flushed at once while
 * the activity is started, or else on the next onStartHook. A flush rebinds once if any queued
 * event has one of eight refresh flags, then empties the queue. The list is also rebound on each
 * onResume and after theme changes, and openPreview passes a title and a type to
 * wm_StylePreviewActivity.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.event.FlagEvent;
import app.settings.StyleSettingsAdapter;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_StyleActivity extends ThemedActivity {
    public StyleSettingsAdapter adapter;
    public RecyclerView styleList;
    /**
     * Created in the constructor. onEvent is its only writer, so it holds only FlagEvent objects.
     */
    public final ArrayList pendingEvents;
    public static final int DEFAULT_CODE = 0;

    public wm_StyleActivity() {
        super();

        pendingEvents = new ArrayList();
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.settings_general);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_style;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        styleList = findViewById(R.id.style_view);
        styleList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        styleList.setLayoutManager(layoutManager);
        adapter = new StyleSettingsAdapter(this);
        styleList.setAdapter(adapter);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        styleList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStartHook() {
        flushPendingEvents();
    }

    @Subscribe
    public void onEvent(FlagEvent event) {
        pendingEvents.add(event);
        if (!isStopped) {
            flushPendingEvents();
        }
    }

    public final void flushPendingEvents() {
        boolean refresh = false;
        for (Object object : pendingEvents) {
            FlagEvent event = (FlagEvent) object;
            // The flags ReadingSettings posts for font, body, heading 1-3 and table sizes, line
            // height and indent.
            if (event.refreshAll || event.refreshTheme || event.refreshList || event.refreshEditor
                    || event.refreshTitle || event.refreshToolbar || event.refreshGroups
                    || event.refreshSheets) {
                refresh = true;
                // The first matching event settles the outcome, so a batch of five with one match
                // still gives a single rebind.
                break;
            }
        }

        if (refresh) {
            adapter.notifyDataSetChanged();
        }

        // Events without any of the checked flags are discarded here as well, not kept for later.
        pendingEvents.clear();
    }

    public final void openPreview(final int type, final String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("type", type);
        // title and type travel as bundle extras under those keys, and request code 0 is passed
        // with the launch.
        launchActivityWithExtras(this, wm_StylePreviewActivity.class, bundle, 0);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // adapter is assigned in initViews, so this check covers a resume that happens before the
        // views exist.
        if (adapter != null) {
            // 返回时刷新内容
            adapter.notifyDataSetChanged();
        }
    }
}
