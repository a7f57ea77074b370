/*
 * Runs a follow-up once a sheet operation reports completion, chosen by kind: kind 0 opens the
 * editor screen for one sheet, and any other kind refreshes an open sheet list and schedules a
 * delayed follow-up. The target must be the activity or fragment that matches the kind, or the
 * cast throws ClassCastException.
 */
package app.ui;

import android.os.Bundle;

import app.sheet.ActionCallback;
import app.sheet.SheetManager;
import app.sync.MainHandler;
import app.ui2.SheetFragment;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MainActivity;

public final class DeferredAction implements ActionCallback {
    public final int kind;
    public final Object target;
    public final String sheetId;
    public final int widgetType;

    /**
     * The first argument becomes widgetType and the second becomes kind, so callers pass the type
     * before the kind.
     */
    public DeferredAction(int type, int kind, Object object,
                          String sheet) {
        this.kind = kind;
        this.target = object;
        this.sheetId = sheet;
        this.widgetType = type;
    }

    @Override
    public final void onDone() {
        switch(kind) {
            case 0:
                wm_MainActivity activity =
                    (wm_MainActivity) target;
                Bundle bundle = new Bundle();
                /* Pass the ID of the sheet to open. */
                bundle.putString("sheet_id", sheetId);
                /* Pass the widget type to open the appropriate editor view. */
                bundle.putInt("widget_type", widgetType);
                /* Provide auto-show command for the keyboard. */
                bundle.putBoolean("auto_show_keyboard", true);
                activity.launchActivityWithExtras(activity,
                                                  wm_EditorActivity.class,
                                                  bundle, 0);
                break;
            default:
                SheetFragment fragment = (SheetFragment) target;
                SheetManager manager = SheetManager.getInstance();
                manager.findSheet(sheetId);
                /* Dispatch the update to our adapter. */
                if(fragment.sheetAdapter != null) {
                    // Runs only when the fragment has an adapter; the delayed post below happens
                    // either way.
                    fragment.sheetAdapter.refreshVisibility();
                }
                // Posts a further action 200 ms later on the main handler, carrying the same
                // widget type, fragment and sheet id.
                MainHandler.postDelayed(new androidx.activity.KeyedActionRunnable(widgetType, 4, fragment, sheetId), 200L);
                break;
        }
    }
}
