/*
 * Switches between the phone and tablet main screens whenever a new WindowLayoutInfo arrives and
 * the current activity no longer matches DisplayUtils.isTablet(). kind 0 treats the activity as a
 * ThemedActivity and, when it is an account screen on a tablet, moves to the tablet main activity.
 * Any other kind treats it as a BaseTabletActivity and moves to the phone main activity when the
 * device is no longer a tablet. In both directions the open group and sheet held in SessionState
 * are handed over before SessionState is reset.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.sync.SessionState;
import app.ui2.BaseTabletActivity;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class AccountClickRouter implements Consumer {
    public final AppCompatActivity activity;
    public final int kind;

    public AccountClickRouter(AppCompatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        WindowLayoutInfo newLayoutInfo = (WindowLayoutInfo) value;
        switch (kind) {
            case 0:
                final ThemedActivity activity0 = (ThemedActivity) activity;
                // Only account screens react. Other ThemedActivity screens stay open even when the
                // display becomes a tablet.
                if (activity0.isAccountScreen()) {
                    if (DisplayUtils.isTablet()) {
                        String className = activity0.getClass().getSimpleName();
                        // The editor and sheets screens carry their place over. SessionState.token
                        // is looked up as a group id and getOpenSheetId() as a sheet id.
                        if ("wm_EditorActivity".equals(className) || "wm_SheetsActivity".equals(className)) {
                            String token = SessionState.getInstance().token;
                            String openSheetId = SessionState.getInstance().getOpenSheetId();
                            final Group group = GroupManager.getInstance().findById(token);
                            // The place is restored only when the token names an existing group
                            // and is not "search". Otherwise GroupManager and SessionState are
                            // left untouched.
                            if (group != null && !token.equals("search")) {
                                GroupManager.getInstance().collapseAll();
                                group.setSelected(true);
                                if (SheetManager.getInstance().findSheet(openSheetId) != null) {
                                    // The group's current sheet is set only if that sheet still
                                    // exists, so a deleted sheet is never selected.
                                    group.setCurSheet(openSheetId);
                                }
                                // The reset comes after the restore so the saved place is consumed
                                // once and not reapplied on a later layout change.
                                SessionState.getInstance().reset();
                            }
                        }
                        Intent intent = new Intent(activity0.getBaseContext(), wm_Tablet_MainActivity.class);
                        activity0.startActivity(intent);
                        // Passing 0 and 0 turns off the transition animation, so the screen swap
                        // looks like a relayout rather than a navigation.
                        activity0.overridePendingTransition(0, 0);
                        activity0.finish();
                    }
                }
                break;

            default:
                final BaseTabletActivity activity1 = (BaseTabletActivity) activity;
                if (!DisplayUtils.isTablet()) {
                    String className = activity1.getClass().getSimpleName();
                    Intent intent = new Intent(activity1.getBaseContext(), wm_MainActivity.class);
                    if ("wm_Tablet_MainActivity".equals(className)) {
                        // collapseAll runs before the lookup, so groups are collapsed even when
                        // the token matches no group.
                        GroupManager.getInstance().collapseAll();
                        String token = SessionState.getInstance().token;
                        String openSheetId = SessionState.getInstance().getOpenSheetId();
                        if (GroupManager.getInstance().findById(token) != null) {
                            // The extras carry the place to the phone main activity as
                            // "group_guid" and an optional "sheet_guid", with "foldable" set to
                            // true. The tablet path uses GroupManager directly instead.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("foldable", true);
                            bundle.putString("group_guid", token);
                            if (SheetManager.getInstance().findSheet(openSheetId) != null) {
                                bundle.putString("sheet_guid", openSheetId);
                            }
                            intent.putExtras(bundle);
                            // SessionState is reset only when a group was found. If no group
                            // matches, the phone screen starts without extras and the state is
                            // kept.
                            SessionState.getInstance().reset();
                        }
                    }
                    activity1.startActivity(intent);
                    activity1.overridePendingTransition(0, 0);
                    activity1.finish();
                }
                break;
        }
    }
}
