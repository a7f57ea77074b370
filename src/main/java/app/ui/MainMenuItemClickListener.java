package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.Objects;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class MainMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final wm_MainActivity activity;
    public final int position;

    public MainMenuItemClickListener(wm_MainActivity wm_mainactivity, int i) {
        this.activity = wm_mainactivity;
        this.position = i;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Handles the menu item attached to the main list row at a fixed position.
        Group itemAt = GroupManager.getInstance().getItemAt(this.position);
        if (itemAt != null) {
            int i = this.position;
            wm_MainActivity wm_mainactivity = this.activity;
            if (itemAt.getGuid().equals("2")) {
                // For subscribers, the adapter is told the row is gone before the setting is
                // turned off and selection mode ends. For non-subscribers, the guid "2" row gets a
                // one-button alert built here, and the "fav" row delegates to the activity's own
                // alert.
                if (AccountManager.getInstance().isSubscribed()) {
                    wm_mainactivity.adapter.notifyItemRemoved(i);
                    wm_mainactivity.setSelectionMode(false);
                    ReadingSettings.getInstance().setShowIntro(false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(wm_mainactivity, R.style.alert_dialog_theme);
                    builder.setMessage(wm_mainactivity.getString(R.string.close_intro_alert));
                    builder.setPositiveButton(wm_mainactivity.getString(R.string.ok), new MainDialogClickListener(wm_mainactivity, 9));
                    // The dialog is stored on the activity's favoriteDialog field, replacing any
                    // earlier one, so the activity can reach it later.
                    wm_mainactivity.favoriteDialog = builder.create();
                    wm_mainactivity.favoriteDialog.setOnShowListener(new DialogShowListener2(5, wm_mainactivity));
                    Window window = wm_mainactivity.favoriteDialog.getWindow();
                    // getWindow can be null, so this throws NullPointerException before the
                    // background is set or the dialog is shown.
                    Objects.requireNonNull(window);
                    window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    wm_mainactivity.favoriteDialog.show();
                }
            } else if (itemAt.getGuid().equals("fav")) {
                if (AccountManager.getInstance().isSubscribed()) {
                    wm_mainactivity.adapter.notifyItemRemoved(i);
                    wm_mainactivity.setSelectionMode(false);
                    ReadingSettings.getInstance().setShowFav(false);
                } else {
                    wm_mainactivity.showFavoriteSubscribeAlert();
                }
            }
        }
        return true;
    }
}
