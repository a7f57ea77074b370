/*
 * Dialog click handler shared by several unrelated dialogs, chosen by the mode given at
 * construction. Source and target are untyped, and each branch casts them to the types its own
 * dialog needs. The branches are the sheet action list (default), leaving selection to save or
 * move groups from the main screen, sheet removal, payment-code verification, installing a
 * downloaded package, and skipping an update. Callers must pair each mode with matching source and
 * target objects, since a mismatch fails on the cast inside onClick. The payment code is trimmed
 * by a local code-point helper before use.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import app.identity.IdentityProvider;
import app.settings.PaymentResultRunnable;
import app.settings.SubscribeResultCallback;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.HttpRequest;
import app.sync.ResponseDispatcher;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.ui2.SheetFragment;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_MainActivity;

import com.github.javiersantos.appupdater.objects.Update;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pro.renbevio.android.R;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick: values 0 to 5 have their own cases, and any other value falls
     * into the sheet action handler.
     */
    public final int mode;
    /**
     * Meaning depends on mode, for example a SheetFragment with its String[] of menu labels in the
     * default branch, or an Activity with a File in mode 4.
     */
    public final Object source;
    public final Object target;

    public DialogChoiceListener(int mode, Object source, Object target) {
        this.mode = mode;
        this.source = source;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            default:
                // 行动表：点击
                SheetFragment fragment = (SheetFragment) source;
                String[] items = (String[]) target;
                // Works on a new ArrayList copied from the static sheet list, so each action
                // receives its own list rather than the shared one.
                ArrayList sheets = new ArrayList<>(SheetFragment.getSheets());
                // which indexes the label array, so this must be the same array, in the same
                // order, that built the dialog items.
                String operation = items[which];
                // Actions are matched by comparing the clicked label with localized strings, so
                // the labels must come from the same string resources; a label that matches none
                // of them does nothing but still dismisses the dialog.
                if (fragment.getString(R.string.move_sheet).equals(operation)) {
                    // 移动文档到其它文件夹
                    fragment.showGroupSelector(sheets);
                } else if (fragment.getString(R.string.export).equals(operation)) {
                    // 导出文档
                    fragment.showExportDialog(sheets);
                } else if (fragment.getString(R.string.del_sheet).equals(operation)) {
                    // 删除文档
                    fragment.removeSheets(sheets);
                } else if (fragment.getString(R.string.menu_unfav).equals(operation)) {
                    // 取消收藏
                    fragment.addToFavorites(sheets);
                } else if (fragment.getString(R.string.menu_fav).equals(operation)) {
                    // 添加文档到收藏夹
                    fragment.favoriteSheets(sheets);
                } else if (fragment.getString(R.string.menu_unpin).equals(operation)) {
                    // 取消置顶
                    fragment.unpinSheets(sheets);
                } else if (fragment.getString(R.string.menu_pin).equals(operation)) {
                    // 添加文档到置顶
                    fragment.pinSheets(sheets);
                }
                // Dismissal follows every label, matched or not.
                dialog.dismiss();
                break;

            case 0:
                wm_MainActivity mainActivity = (wm_MainActivity) source;
                ItemList list = (ItemList) target;
                int deviation = wm_MainActivity.DEFAULT_VALUE;
                // Selection mode is left before the group ids are saved.
                mainActivity.setSelectionMode(false);
                GroupManager.getInstance().saveGroupGuids(list, new androidx.constraintlayout.core.state.ModeOnlyCallback(18));
                break;

            case 1:
                int iteration = wm_MainActivity.DEFAULT_VALUE;
                ((wm_MainActivity) source).setSelectionMode(false);
                ((Group) target).moveToFolder(GroupManager.getInstance().getRankBefore("1"), "1", true);
                GroupManager.getInstance().notifyChanged(new androidx.constraintlayout.core.state.ModeOnlyCallback(19));
                break;

            case 2:
                SheetsFragment sheetsFragment = (SheetsFragment) source;
                ArrayList infoList = (ArrayList) target;
                // The removal result goes to DeferredAction2 kind 3 for this fragment.
                SheetManager.getInstance().removeSheets(infoList, new DeferredAction2(3, sheetsFragment));
                break;

            case 3:
                // 验证支付码
                wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) source;
                EditText editText = (EditText) target;
                int value = wm_SubscribeActivity.DEFAULT_FLAG;
                String code = editText.getText().toString();
                // Leading and trailing whitespace is removed first, so a blank or whitespace-only
                // code leaves the dialog open and does nothing else.
                code = trimWhitespace(code);
                if (!TextUtils.isEmpty(code)) {
                    // The dialog is cancelled before any request, so it closes whether or not the
                    // user is logged in.
                    dialog.cancel();
                    code = trimWhitespace(code);
                    if (!TextUtils.isEmpty(code)) {
                        subscribeActivity.setLoading(true);
                        IdentityProvider provider = IdentityProvider.getMainProvider();
                        SubscribeResultCallback callback = new SubscribeResultCallback(subscribeActivity, 1);
                        // Without a login no request is made; a PaymentResultRunnable with both
                        // flags false runs on the "main" runner instead.
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            int flag = wm_SubscribeActivity.DEFAULT_FLAG;
                            TaskRunner.execute("main", new PaymentResultRunnable(subscribeActivity, false, false));
                        } else {
                            // 校验支付码
                            new HttpRequest(androidx.activity.result.StringConcatUtils.k("pay/code/", code),
                                    AccountManager.getInstance().getToken(), null,
                                    new ResponseDispatcher(provider, callback, 4)).sendDefault();
                        }
                    }
                    // Runs for every non-blank code, after either the request or the not-logged-in
                    // path.
                    subscribeActivity.setupMainListener();
                }
                break;

            case 4:
                // 安装新版本
                Activity activity = (Activity) source;
                File file = (File) target;
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // setFlags replaces any existing flags, so it must come before the addFlags calls
                // or the URI grants would be lost.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The package is exposed through the app's FileProvider authority (package name
                // plus ".fileprovider") rather than a file URI, and the read and write grants let
                // the receiving app open it.
                Uri uri = FileProvider.getUriForFile(
                        activity,
                        activity.getApplicationContext().getPackageName() + ".fileprovider",
                        file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                final List<ResolveInfo> infos = activity.getPackageManager().queryIntentActivities(intent, 0);
                // The intent is started only if some activity resolves it; otherwise the click
                // does nothing, which avoids ActivityNotFoundException.
                if (!infos.isEmpty()) {
                    activity.startActivity(intent);
                }
                break;

            case 5:
                // 暂时跳过本次更新
                Update update = (Update) source;
                file = (File) target;
                SheetDatabase database = SheetDatabase.getInstance();
                // Stores "1" under "skip_update_" followed by the update's version, then deletes the
                // downloaded file. The delete result is ignored.
                database.setInfo("1", "skip_update_" + update.getLatestVersion());
                file.delete();
                break;
        }
    }

    // 去掉首尾的空白字符（按码点判断）
    private static String trimWhitespace(String text) {
        // Steps by code points, so a supplementary character counts as one unit of two chars.
        // Example: "  ab\t" gives start 2 and end 4, so the result is "ab". An all-whitespace
        // input ends with start equal to end and returns an empty string.
        int start = 0;
        int end = text.length();
        while (start < end) {
            int codePoint = text.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        // The condition end > start keeps the second loop from rescanning characters already
        // trimmed from the front.
        while (end > start) {
            int codePoint = Character.codePointBefore(text, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return text.substring(start, end);
    }
}
