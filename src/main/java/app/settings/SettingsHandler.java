/*
 * One class serves many callback roles, and the mode passed at construction decides what each
 * method does. get_2 maps modes to settings icons, get turns reading settings into display
 * strings, and onLoaded stores new messages for the android system in the local database.
 * onSubscriptionState either refreshes theme styles (mode 14) or saves state and schedules the
 * delayed application task again, onMapResult records the bind email alert flag, and onChanged
 * clears the last sync time for modes 17 to 21. An instance whose mode has no case in a method
 * gets that method's default branch.
 */
package app.settings;

import android.text.TextUtils;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.wm_Application;

import com.google.common.util.concurrent.Monitor;

import app.ui.EventPostTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pro.renbevio.android.R;

import app.ui2.IntValueProvider;
import app.event.MessageEvent;
import app.holder.ApplicationHolder;
import app.identity.IdentityProvider;
import markdown.MarkdownParser2;
import app.sheet.SheetsChangeListener;
import app.sync.BooleanCallback;
import app.sync.ListCallback;
import app.sync.MainHandler;
import app.sync.MapCallback;
import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import org.greenrobot.eventbus.EventBus;

public final class SettingsHandler implements IconProvider, TextSupplier2, TextSupplier, ListCallback, MapCallback, SheetsChangeListener, BooleanCallback, IntValueProvider {
    public final int mode;

    public SettingsHandler(int i) {
        this.mode = i;
    }

    @Override // app.settings.IconProvider
    public int get_2() {
        switch (this.mode) {
            case 0:
                return R.drawable.ic_settings_help;
            case 1:
                return R.drawable.ic_settings_feedback;
            case 2:
                return R.drawable.ic_settings_privacy;
            case 24:
                return R.drawable.ic_settings_acount;
            case 25:
                return R.drawable.ic_settings_invite;
            case 26:
                return R.drawable.ic_settings_storage;
            case 27:
                return R.drawable.ic_settings_currency;
            case 28:
                return R.drawable.ic_settings_display;
            default:
                return R.drawable.ic_settings_desktop;
        }
    }

    /**
     * The tablet settings rows ask for the same icon as get_2.
     */
    @Override // app.ui2.IntValueProvider
    public int getIconResId() {
        return get_2();
    }

    @Override
    public String get() {
        // Mode 3 yields an empty string, the other cases turn the matching ReadingSettings field
        // into a string, and any mode outside 3 to 10 shows the heading 2 size.
        switch (this.mode) {
            case 3:
                return "";
            case 4:
                return String.valueOf(ReadingSettings.getInstance().heading3Size);
            case 5:
                return String.valueOf(ReadingSettings.getInstance().bodySize);
            case 6:
                return String.valueOf(ReadingSettings.getInstance().tableSize);
            case 7:
                return String.valueOf(ReadingSettings.getInstance().autoIndent);
            case 8:
                return ReadingSettings.fontDisplayName(ReadingSettings.getInstance().fontName);
            case 9:
                // Line height shows one decimal in the default locale, so 1.5 can print as "1,5"
                // where a comma is the decimal separator.
                return String.format(Locale.getDefault(), "%.1f", Float.valueOf(ReadingSettings.getInstance().lineHeight));
            case 10:
                return String.valueOf(ReadingSettings.getInstance().heading1Size);
            default:
                return String.valueOf(ReadingSettings.getInstance().heading2Size);
        }
    }

    @Override
    public void onLoaded(ArrayList arrayList, boolean z) {
        // Runs only on success with a non-empty list, in which each entry is a map of message
        // fields. An entry counts only when it is inserted, and one event is posted after the loop
        // if any were.
        if (z && arrayList != null && !arrayList.isEmpty()) {
            int size = arrayList.size();
            int i = 0;
            int i2 = 0;
            while (i < size) {
                HashMap hashMap = (HashMap) arrayList.get(i);
                SheetDatabase instance = SheetDatabase.getInstance();
                Monitor monitor = instance.lock;
                // A missing system or _id becomes empty, so that entry fails the android and
                // non-empty id check and is skipped.
                String str = (String) hashMap.get("system");
                if (str == null) {
                    str = "";
                }
                String str2 = (String) hashMap.get("_id");
                String str3 = str2 != null ? str2 : "";
                boolean z2 = false;
                if (str.equals("android") && !TextUtils.isEmpty(str3)) {
                    String str4 = (String) hashMap.get("build");
                    int i3 = 0;
                    // A missing or non-numeric build stays 0, since parseInt throws on null or bad
                    // text and the exception is caught.
                    try {
                        i3 = Integer.parseInt(str4);
                    } catch (Exception unused) {
                    }
                    String str5 = (String) hashMap.get("content");
                    if (str5 == null) {
                        str5 = "";
                    }
                    String str6 = (String) hashMap.get("format");
                    String str7 = str6 != null ? str6 : "";
                    int i4 = 0;
                    try {
                        i4 = Integer.parseInt(str7);
                    } catch (Exception unused2) {
                    }
                    // Format is reduced to two values: 0, missing or non-numeric becomes text, and
                    // any other number becomes url. For example "2" gives url and "abc" gives
                    // text.
                    if (i4 == 0) {
                        str7 = "text";
                    } else {
                        str7 = "url";
                    }
                    String str8 = (String) hashMap.get("created_at");
                    Date date = null;
                    if (str8 != null) {
                        // The timestamp is parsed first with the microsecond format and then with
                        // the plain format; if both fail, or the field is absent, the stored time
                        // is 0.
                        try {
                            date = instance.microsecondDateFormat.parse(str8);
                        } catch (ParseException unused3) {
                            try {
                                date = instance.dateFormat.parse(str8);
                            } catch (ParseException unused4) {
                            }
                        }
                    }
                    long time = date != null ? date.getTime() : 0L;
                    // once is true only for the exact string "true".
                    boolean equals = "true".equals(hashMap.get("once"));
                    // The lookup and the insert run under the database monitor so two callers
                    // can't both find the id absent and insert the same message twice.
                    monitor.enter();
                    if (instance.query("SELECT id FROM messages where msg_id = ?", new String[]{str3}).isEmpty()) {
                        instance.query("INSERT INTO messages (msg_id, timestamp, build, content, format, once, shown) VALUES(?, ?, ?, ?, ?, ?, 0)", new String[]{str3, String.valueOf(time), String.valueOf(i3), str5, str7, equals ? "1" : "0"});
                        z2 = true;
                    }
                    monitor.leave();
                }
                if (z2) {
                    i2++;
                }
                i++;
            }
            // The event is posted once per batch on the main thread through TaskRunner, however
            // many rows were added.
            if (i2 > 0) {
                TaskRunner.execute("main", new EventPostTask(6));
            }
        }
    }

    public void onSubscriptionState(ApplicationHolder applicationHolder) {
        switch (this.mode) {
            // Mode 14 cancels the pending application runnable, reloads theme settings when
            // themeMode is 0, and when the default theme name differs from the recorded one
            // reloads markdown styles and posts a load event.
            case 14:
                IdentityProvider.getBackupProvider();
                wm_Application wm_application = applicationHolder.app;
                // Cancelling first keeps the task scheduled by the other branch from running.
                MainHandler.cancel(wm_application.actionRunnable);
                if (ReadingSettings.getInstance().themeMode == 0) {
                    ReadingSettings.getInstance().loadThemeSettings();
                }
                // Styles are reloaded and the editor asked to load its text again only when the
                // theme name differs from the recorded one.
                if (!ThemeManager.getInstance().defaultTheme.getName().equals(wm_application.themeName)) {
                    MarkdownParser2.getInstance().loadStyles();
                    EventBus bus = EventBus.getDefault();
                    MessageEvent themeEvent = new MessageEvent();
                    themeEvent.load = true;
                    bus.post(themeEvent);
                    return;
                }
                return;
            default:
                // Any other mode posts a save event, resets the sync timer, records the current
                // theme name and schedules the runnable again.
                SessionState.getInstance();
                EventBus bus2 = EventBus.getDefault();
                MessageEvent stateEvent = new MessageEvent();
                stateEvent.save = true;
                bus2.post(stateEvent);
                SyncManager.getInstance().resetTimer();
                wm_Application wm_application2 = applicationHolder.app;
                // The recorded name is what the mode 14 branch compares against to detect a theme
                // change.
                wm_application2.themeName = ThemeManager.getInstance().defaultTheme.getName();
                // Runs the application's delayed task after two minutes
                MainHandler.postDelayed(wm_application2.actionRunnable, 120000L);
                return;
        }
    }

    @Override
    public void onMapResult(boolean z, HashMap hashMap) {
        // A failed request leaves both the stored flag and the in-memory flag unchanged.
        if (z) {
            boolean z2 = SheetDatabase.toBoolean((String) hashMap.get("is_bind_mail_frame"));
            AccountManager instance = AccountManager.getInstance();
            // The flag is stored as "1" or "0" under show_bind_email_alert and mirrored on
            // AccountManager, so the two stay in step.
            SheetDatabase.getInstance().setInfo(z2 ? "1" : "0", "show_bind_email_alert");
            instance.showBindEmailAlert = z2;
            // An event is posted on the main thread only when the alert is not to be shown.
            if (!z2) {
                TaskRunner.execute("main", new EventPostTask(27));
            }
        }
    }

    @Override
    public void onResult(boolean z) {
        int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
    }

    @Override
    public void onChanged() {
        // Modes 17 to 21 all set SyncManager's lastSyncTime to 0; any other mode leaves it alone.
        switch (this.mode) {
            case 17:
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            case 18:
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            case 19:
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            case 20:
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            case 21:
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            default:
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                return;
        }
    }
}
