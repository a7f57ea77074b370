/*
 * Lists folders for the user to pick from, keeping the move_sheet and file_uri extras from the
 * launch. The list is refreshed by handing the adapter to GroupManager.buildVisible, once at setup
 * and again after bus events. Events that arrive while the activity is stopped wait in
 * pendingEvents and are flushed by onStartHook, so the list catches up when the screen returns.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.GroupManager;
import app.theme.ThemeManager;
import app.ui.GroupAdapter;
import app.ui.ThemedActivity;

import org.greenrobot.eventbus.Subscribe;

import app.events.BusEvent;

import java.util.ArrayList;
import java.util.Iterator;

import pro.renbevio.android.R;

public class wm_GroupSelectorActivity extends ThemedActivity {
    public static final int defaultValue = 0;
    public final GroupAdapter adapter = new GroupAdapter(this);
    /**
     * Bus events received but not yet acted on; only whether any are queued matters, since one
     * refresh handles any number of them, and the list is emptied after each flush.
     */
    public final ArrayList pendingEvents = new ArrayList();
    public RecyclerView groupList;
    /**
     * Read from the move_sheet extra; false when the key is absent, since Bundle.getBoolean
     * defaults to false.
     */
    public boolean moveSheet;
    public String fileUri;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.select_a_folder);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_group_list;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        groupList = (RecyclerView) findViewById(R.id.group_list_view);
        groupList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        groupList.setLayoutManager(layoutManager);
        groupList.setAdapter(adapter);
    }

    @Override
    public final void onPostSetup() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            moveSheet = extras.getBoolean("move_sheet");
            fileUri = extras.getString("file_uri");
        }
        postAdapterUpdate();
    }

    @Override
    public final void onStartHook() {
        // A single refresh covers every event queued while stopped
        Iterator iterator = pendingEvents.iterator();
        if (iterator.hasNext()) {
            BusEvent event = (BusEvent) iterator.next();
            postAdapterUpdate();
        }
        pendingEvents.clear();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        if (groupList != null) {
            groupList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    /**
     * Every refresh in this class comes through here: the adapter, wrapped in a
     * ServerResponseCallback, is passed to GroupManager.buildVisible.
     */
    public final void postAdapterUpdate() {
        GroupManager manager = GroupManager.getInstance();
        androidx.fragment.app.ServerResponseCallback postTask = new androidx.fragment.app.ServerResponseCallback(11, adapter);
        manager.buildVisible(postTask);
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        // While running, the event is queued and flushed at once, giving one refresh per event;
        // while stopped it only waits, so three events during a stop lead to a single refresh when
        // the activity starts again.
        pendingEvents.add(event);
        if (!isStopped) {
            Iterator iterator = pendingEvents.iterator();
            if (iterator.hasNext()) {
                BusEvent firstEvent = (BusEvent) iterator.next();
                postAdapterUpdate();
            }
            pendingEvents.clear();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
