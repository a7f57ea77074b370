/*
 * Decides whether to show the what's-new screen, based on the last version number stored under
 * "last_installed_ver" and a fixed current version of 86. The screen opens only when the stored
 * version is at most maxVersionToShow (48) and below 86. It then records 86, so it opens at most
 * once. For example, a stored 40 opens the screen and stores 86, a stored 60 opens nothing and
 * stays 60, and a missing value counts as 0 and opens the screen.
 */
package app.sync;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.renbevio.android.activities.wm_WhatsNewActivity;

import pro.renbevio.android.R;

public final class WhatsNewHelper {
    public static int maxVersionToShow;
    public static WhatsNewHelper instance;
    public int lastInstalledVer;
    public final int currentVersion;
    public static synchronized WhatsNewHelper getInstance() {
        if (instance == null) {
            instance = new WhatsNewHelper();
        }
        return instance;
    }

    public WhatsNewHelper() {
        // Assigned to a static field each time an instance is built.
        maxVersionToShow = 48;
        SheetDatabase db = SheetDatabase.getInstance();
        String lastInstalledVer = db.getInfo("last_installed_ver");
        int lastInstalledVerInt = 0;
        try {
            lastInstalledVerInt = Integer.parseInt(lastInstalledVer);
        } catch (Exception e) {
        }
        this.lastInstalledVer = lastInstalledVerInt;
        this.currentVersion = 86;
    }

    public void showWhatsNew(AppCompatActivity activity) {
        if (this.lastInstalledVer > maxVersionToShow) return;
        if (this.lastInstalledVer < this.currentVersion) {
            Bundle bundle = new Bundle();
            int imageId = R.mipmap.whatsnew;
            bundle.putInt("image_id", imageId);
            Intent intent = new Intent(activity, wm_WhatsNewActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
            SheetDatabase.getInstance().setInfo(String.valueOf(this.currentVersion), "last_installed_ver");
            this.lastInstalledVer = this.currentVersion;
        }
    }
}
