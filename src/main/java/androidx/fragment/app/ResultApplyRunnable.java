package androidx.fragment.app;

import android.widget.Toast;

import app.event.EventMessage;
import app.sheet.ActionCallback;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.DisplayUtils;
import app.sync.SessionState;
import app.ui2.InviteFragment;

import co.renbevio.android.activities.settings.wm_InviteActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import pro.renbevio.android.R;

/**
 * Main-thread step with a target, a flag and two values, picked by mode.
 */
public final class ResultApplyRunnable implements Runnable {
    public final Object target;
    public final boolean flag;
    public final Object first;
    public final Object second;
    public final int mode;

    public ResultApplyRunnable(Object target, boolean flag, Object first, Object second, int mode) {
        this.target = target;
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 3: {
                // Invitation reward claimed: the server returns the new end date and the codes.
                wm_InviteActivity activity = (wm_InviteActivity) target;
                if (flag) {
                    ArrayList list = (ArrayList) second;
                    if (list != null) {
                        AccountManager.getInstance().setRecentItems(list);
                        activity.items = new ArrayList();
                        activity.items.addAll(list);
                        if (activity.adapter != null) {
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                    String endDate = (String) first;
                    if (endDate != null) {
                        Toast.makeText(activity, String.format(activity.getString(R.string.subscription_date), endDate), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 5: {
                // The same claim result for the tablet invite page.
                InviteFragment fragment = (InviteFragment) target;
                if (flag && fragment.isAdded()) {
                    ArrayList list = (ArrayList) second;
                    if (list != null) {
                        AccountManager.getInstance().setRecentItems(list);
                        fragment.cards = new ArrayList<>();
                        fragment.cards.addAll(list);
                        if (fragment.adapter != null) {
                            fragment.adapter.notifyDataSetChanged();
                        }
                    }
                    String endDate = (String) first;
                    if (endDate != null) {
                        Toast.makeText(fragment.requireContext(), String.format(fragment.getString(R.string.subscription_date), endDate), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            default: {
                // The reloaded sheet list replaces the current one, then waiting callbacks run.
                SheetManager manager = (SheetManager) target;
                ArrayList<Sheet> items = (ArrayList<Sheet>) first;
                HashMap<String, Sheet> sheetMap = (HashMap<String, Sheet>) second;
                HashMap diff = SheetManager.diffIndexes(new ArrayList<>(manager.sheets), items);
                // Unsaved edits of a cached sheet are saved and carried over to its copy just read (as
                // SheetActionTask case 1 carries them), so neither copy is left flagged unsaved.
                for (Sheet cached : manager.sheets) {
                    Sheet copy = sheetMap.get(cached.guid);
                    if (cached.modified && copy != null) {
                        cached.saveToDatabase();
                        copy.mergeFrom(cached);
                    }
                }
                manager.sheets.clear();
                manager.sheets.addAll(items);
                manager.sheetsByGuid.clear();
                manager.sheetsByGuid.putAll(sheetMap);
                // The tablet's editor pane, which looks its sheet up in this list, moves onto the open
                // sheet's copy (the id the tablet records in SessionState), as after SheetActionTask
                // case 1.
                Sheet open = sheetMap.get(SessionState.getInstance().getOpenSheetId());
                if (open != null && DisplayUtils.isTablet()) {
                    EventMessage changed = new EventMessage();
                    changed.changed = true;
                    changed.data = new HashMap();
                    changed.data.put("guid", open.guid);
                    changed.data.put("object", open);
                    EventBus.getDefault().post(changed);
                }
                if (flag) {
                    EventMessage message = new EventMessage();
                    message.sheetsReloaded = true;
                    message.data = diff;
                    EventBus.getDefault().post(message);
                }
                ArrayList<ActionCallback> listeners = new ArrayList<>(manager.listeners);
                manager.listeners.clear();
                for (ActionCallback listener : listeners) {
                    listener.onDone();
                }
                return;
            }
        }
    }
}
