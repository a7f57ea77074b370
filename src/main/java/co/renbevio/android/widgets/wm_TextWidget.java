/*
 * Sets up the Text home-screen widgets. For every widget id it builds a layout whose root opens
 * the phone or tablet main activity, with an action for a new text sheet. Updating stops early
 * while the account is logged out and login is required.
 */
package co.renbevio.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import app.sync.DisplayUtils;
import app.sync.SessionState;
import app.sync.AccountManager;

import pro.renbevio.android.R;

public class wm_TextWidget extends AppWidgetProvider {
   @Override
   public final void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
      super.onUpdate(context, manager, widgetIds);
      int count = widgetIds.length;
      int index = 0;

      while(true) {
         if (index >= count) {
            return;
         }

         // Nothing here depends on the index, so a true result leaves this widget and every later
         // one unchanged.
         if (!AccountManager.getInstance().isLoggedIn() && SessionState.getInstance().loginRequired) {
            return;
         }

         int widgetId = widgetIds[index];
         Intent intent;
         if (DisplayUtils.isTablet()) {
            intent = new Intent(context, wm_Tablet_MainActivity.class);
            intent.setAction("tablet_renbevio.widget.new_sheet_text");
         } else {
            intent = new Intent(context, wm_MainActivity.class);
            intent.setAction("renbevio.widget.new_sheet_text");
         }

         // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK; the tap starts the main
         // activity in a new task with the old one cleared.
         intent.addFlags(268468224);
         // 201326592 is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; request code 2025 matches the other
         // widgets, and the action string keeps this PendingIntent separate from theirs.
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 2025, intent, 201326592);
         RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wm_widget_layout_text);
         views.setOnClickPendingIntent(R.id.root, pendingIntent);
         manager.updateAppWidget(widgetId, views);

         ++index;
      }
   }
}
