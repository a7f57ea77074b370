/*
 * Runs one UI or housekeeping step on target; the mode decides what target is cast to and what is
 * done, so a mode paired with the wrong target type throws ClassCastException. The case labels
 * have leading zeros and are octal, so 0010 is mode 8, 0020 is mode 16 and 0034 is mode 28. A mode
 * without a case, including any below 8, leaves the switch without returning. It then treats
 * target as a SheetManager and has it notify a change.
 */
package androidx.constraintlayout.helper.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.constraintlayout.core.state.ModeOnlyCallback;

import app.editor.ui.SpanEditText;
import app.settings.RefreshTask;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.theme.ThemeManager;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.sync.TaskRunner;
import app.sync.UpdateChecker;
import app.sync.AccountManager;
import app.sync.WeChatLoginHandler;
import app.ui.ActionRunnable2;
import app.ui.ThemedActivity;

import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_PasswordActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.wm_Application;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.objects.Update;
import com.google.android.material.motion.MaterialBackOrchestrator;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import pro.renbevio.android.R;

// выполняет действие по номеру режима
public final class TargetActionRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public TargetActionRunnable(int mode, Object object)
    {
        this.mode = mode;
        target = object;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0010:
            ((MaterialBackOrchestrator) target).startListeningForBackCallbacksWithPriorityOverlay();
            return;

            case 0011:
            // сбрасывает pendingIds и рассылает уведомление
            wm_Application wm_ = (wm_Application) target;
            // Only a non-empty pending set is cleared and announced. ModeOnlyCallback(11) does
            // nothing of its own when the change is published.
            if (!GroupManager.getInstance().pendingIds.isEmpty()) {
                HashSet<String> groupIds = GroupManager.getInstance().pendingIds;
                if (!groupIds.isEmpty()) {
                    groupIds.clear();
                }
                GroupManager.getInstance().notifyChanged(new ModeOnlyCallback(11));
            }
            return;

            case 0012:
            // скрывает клавиатуру
            InputMethodManager gr = (InputMethodManager) ((ThemedActivity) target).getSystemService(Context.INPUT_METHOD_SERVICE);
            View vw = ((ThemedActivity) target).getCurrentFocus();
            if (vw == null) {
                // With nothing focused, a new view of the activity gives the call a view to take
                // the window token from.
                vw = new View((ThemedActivity) target);
            }
            gr.hideSoftInputFromWindow(vw.getWindowToken(), 0);
            return;

            case 0013:
            // показывает toast-уведомление об ошибке
            ((wm_EditorInfoActivity) target).loadingView.setVisibility(View.GONE);
            // Export failed: the loading view is hidden before the long toast shows.
            Toast.makeText(((wm_EditorInfoActivity) target), R.string.export_failed, Toast.LENGTH_LONG).show();
            return;

            case 0014:
            // прокручивает к позиции
            ((wm_ExportImageActivity) target).imageRecyclerView.smoothScrollToPosition(((wm_ExportImageActivity) target).selectedPosition);
            // Scrolls smoothly to the position the activity currently holds as selected.
            return;

            case 0015:
            // включает кнопку
            ((wm_LoginActivity) target).getCodeButton.setEnabled(true);
            return;

            case 0016:
            // распаковывает muse и подставляет параметры в index.html
            wm_MuseActivity activity = (wm_MuseActivity) target;
            // resumed keeps a second run from starting while this one unpacks. It is cleared at
            // the end whether or not the unzip succeeded.
            if (!activity.resumed) {
                activity.resumed = true;
                File directory = FileHolder.getCacheDirectory();
                File muse_dir = new File(directory, "muse");
                // The old unpacked copy is removed first: the files directly inside it, then the
                // directory itself. The folder is then created again so the archive extracts into
                // a fresh one.
                if (muse_dir.exists()) {
                    if (muse_dir.isDirectory()) {
                        File[] children = muse_dir.listFiles();
                        if (children != null) {
                            for (File file : children) {
                                file.delete();
                            }
                        }
                    }
                    muse_dir.delete();
                }
                if (!muse_dir.exists()) {
                    muse_dir.mkdir();
                }
                String muse = "muse.zip";
                // Tablets get their own bundle, muse_tablet.zip, in place of muse.zip.
                if (DisplayUtils.isTablet()) {
                    muse = "muse_tablet.zip";
                }
                // The asset bytes are first written to a cache file, because unzip takes a file.
                byte[] array = wm_Application.readAsset(muse);
                File file = new File(directory, muse);
                FileHolder.writeBytes(file, array);
                // When unzipping fails, no page is loaded.
                if (DisplayUtils.unzip(file, muse_dir, null)) {
                    activity.cacheFile = new File(muse_dir, "index.html");
                    String index = FileHolder.readText(activity.cacheFile);
                    if (!TextUtils.isEmpty(index)) {
                        String isMember = AccountManager.getInstance().isSubscribed() ? "1" : "0";
                        String isAI = AccountManager.getInstance().isAiActive() ? "1" : "0";
                        String lang = activity.getString(R.string.lang);
                        String username = AccountManager.getInstance().getUsername();
                        String theme = ThemeManager.getInstance().defaultTheme.getName();
                        String accessKey = AccountManager.getInstance().getToken();
                        String networkState = activity.networkState;
                        SessionState.getInstance();
                        // The lang resource reads "eng" for English, which is passed to the page
                        // as "en".
                        if (lang.equals("eng")) {
                            lang = "en";
                        }
                        // Each {**name**} placeholder is replaced only when the page contains it.
                        // An empty username is shown as "**", and alpha and hide_ai_template are
                        // always filled with "0".
                        if (index.contains("{**user_name**}")) {
                            if (TextUtils.isEmpty(username)) {
                                username = "**";
                            }
                            index = index.replace("{**user_name**}", username);
                        }
                        if (index.contains("{**theme**}")) {
                            index = index.replace("{**theme**}", theme);
                        }
                        if (index.contains("{**locale**}")) {
                            index = index.replace("{**locale**}", lang);
                        }
                        if (index.contains("{**tk**}")) {
                            index = index.replace("{**tk**}", accessKey);
                        }
                        if (index.contains("{**is_member**}")) {
                            index = index.replace("{**is_member**}", isMember);
                        }
                        if (index.contains("{**is_ai_member**}")) {
                            index = index.replace("{**is_ai_member**}", isAI);
                        }
                        if (index.contains("{**alpha**}")) {
                            index = index.replace("{**alpha**}", "0");
                        }
                        if (index.contains("{**online**}")) {
                            index = index.replace("{**online**}", networkState);

                        }
                        if (index.contains("{**hide_ai_template**}")) {
                            index = index.replace("{**hide_ai_template**}", "0");
                        }
                        // The filled page overwrites index.html, and the web view then loads that
                        // file from disk.
                        FileHolder.writeText(activity.cacheFile, index);
                    }
                    index = "file://" + activity.cacheFile.getAbsolutePath();
                    activity.webView.loadUrl(index);
                }
                activity.resumed = false;
            }
            return;

            case 0017:
            // показывает клавиатуру
            ((wm_PasswordActivity) target).show_keyboard(((wm_PasswordActivity) target).passwordLayout);
            return;

            case 0020:
            // обновляет иконку
            ((wm_SheetsActivity) target).updateLockIcon();
            return;

            case 0021:
            // меняет заголовок инвайта
            wm_InviteActivity wm_invite = ((wm_InviteActivity) target);
            // allSynced switches the title to the second invitation tip.
            if (AccountManager.getInstance().allSynced) {
                wm_invite.titleView.setText(wm_invite.getString(R.string.invitation_tips2));
            } else {
                wm_invite.titleView.setText(wm_invite.getString(R.string.invitation_tips));
            }
            return;

            case 0022:
            // выполняет выход
            wm_SettingsActivity wm__ = (wm_SettingsActivity) target;
            Intent intent = new Intent(wm__, wm_MainActivity.class);
            // The result intent carries logout=true with RESULT_OK for the calling screen, and
            // then this screen closes.
            intent.putExtra("logout", true); wm__.setResult(Activity.RESULT_OK, intent);
            wm__.finish();
            return;

            case 0023:
            // планирует RefreshTask каждые 2100 мс
            wm_SubscribeActivity wm_s = (wm_SubscribeActivity) target;
            // The first run is immediate, then one every 2100 ms on the activity's timer until
            // that timer is cancelled.
            wm_s.refreshTimer.schedule(new RefreshTask(0, wm_s),0, 2100);
            return;

            case 0024:
            // ставит флаг
            ((boolean[]) target)[0] = true;
            return;

            case 0025:
            // запускает проверку обновления
            ((AppUpdaterUtils) target).start();
            return;

            case 0026:
            // проверяет скачанный apk обновления и запускает задачу
            Update update = (Update) target;
            // One cached apk per version, named from the update's latest version.
            String fileName = "notesapp_android_" + update.getLatestVersion() + ".apk";
            File dest = new File(FileHolder.getCacheDirectory(), fileName);
            // An apk already in the cache skips the download. The step then also requires the file
            // to exist and at least 5 seconds to have passed since UpdateChecker.lastCheck, both
            // sides in seconds since the epoch.
            if ((dest.exists() || DisplayUtils.download(dest, update.getUrlToDownload().toString())) && dest.exists() && (new Date().getTime() / 1000) - UpdateChecker.lastCheck >= 5) {
                String notes = update.getReleaseNotes();
                // Mode 8 of ActionRunnable2 receives the release notes, the apk and the update,
                // and runs on the "main" task runner.
                TaskRunner.execute("main", new ActionRunnable2(notes, dest, update, 8));
            }
            return;

            case 0027:
            ((WeChatLoginHandler) target).getClass();
            return;

            case 0030:
            // сбрасывает темы на значения по умолчанию
            ReadingSettings rs = (ReadingSettings) target;
            // Both theme choices go back to the names "dark" and "light".
            rs.setDarkTheme("dark");
            rs.setLightTheme("light");
            return;

            case 0031:
            // запускает анимацию исчезновения 0.25s
            wm_ScrollBar scrollBar = (wm_ScrollBar) target;
            // Fades the scroll bar out over 250 ms. The view stays in the layout at alpha 0.
            scrollBar.animate().alpha(0.0f).setDuration(250).start();
            return;

            case 0032:
            ((SpanEditText) target).updateSpanHighlights();
            return;

            case 0033:
            ((Group) target).moveToFolder(500, "", false);
            return;

            case 0034:
            // сохраняет изменения
            ((Sheet) target).saveToDatabase();
            return;
        }
        // остальные значения режима
        ((SheetManager) target).notifyChanged(true, null);
    }
}
