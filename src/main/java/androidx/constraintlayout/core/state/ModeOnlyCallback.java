package androidx.constraintlayout.core.state;

import androidx.core.splashscreen.SplashScreen;

import app.settings.IconProvider;
import app.sheet.SheetsChangeListener;
import app.sync.AccountManager;
import app.sync.BooleanCallback;
import app.sync.SheetDatabase;
import app.sync.SyncManager;

import pro.renbevio.android.R;

/**
 * Callbacks that capture nothing but their mode: folder-change listeners, result callbacks,
 * the splash condition and the settings row icons.
 */
public final class ModeOnlyCallback implements SheetsChangeListener, BooleanCallback, SplashScreen.KeepOnScreenCondition, IconProvider {
    public final int mode;

    public ModeOnlyCallback(int mode) {
        this.mode = mode;
    }

    @Override
    public void onChanged() {
        switch (mode) {
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Folders were moved or reordered: the next sync pass runs without waiting.
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            case 20:
                // The trash was emptied locally; the next pass empties it on the server too.
                SheetDatabase.getInstance().setInfo("1", "sync_empty_trash");
                SyncManager.getInstance().emptyTrashSync = true;
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            default:
                // 11, 14 and 21 only wait for the folder list to be published.
                return;
        }
    }

    @Override
    public void onResult(boolean success) {
        if (mode == 22 && success) {
            // The pending invitation tip has been fetched.
            AccountManager.getInstance().hasPending = false;
        }
        // 13: the server logout needs no follow-up; the local account is already cleared.
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // The launcher starts the next screen at once, so the splash is never held.
        return false;
    }

    @Override
    public int get_2() {
        // Same icons as SettingsHandler's modes 24 to 28 and its default.
        switch (mode) {
            case 23:
                return R.drawable.ic_settings_subscribe;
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
}
