package androidx.transition;

import app.ai.AiChatManager;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.CompletionCallback;
import app.sync.DisplayUtils;
import app.sync.ItemTask;
import app.sync.SheetDatabase;
import app.sync.StateListener;
import app.sync.SyncManager;
import app.sync.TaskRunner;
import app.ui.ExportRunnable;
import app.util.BoolRef;

import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import export.Exporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import markdown.AttributedString;
import markdown.SpanSink;
import markdown.TextSpan;

/**
 * Callback with three captured values first, second and third, picked by mode. Modes 3 and 8
 * only carry them for the response handler that reads the fields (the AI upgrade prompt).
 */
public final class ThreeValueCallback implements Runnable, CompletionCallback, StateListener, SpanSink {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;

    public ThreeValueCallback(Object first, Object second, Object third, int mode) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.mode = mode;
    }

    /**
     * Answer to an AI task upload (ResponseDispatcher kind 17, whose 401 is the AI limit). Mode 6:
     * first is the SyncManager, second the task key.
     */
    public void onAiUploadResult(boolean success, boolean tokenExpired, boolean failed, boolean error, boolean retry) {
        if (mode != 6) {
            return;
        }
        SyncManager state = (SyncManager) first;
        String key = (String) second;
        SheetDatabase database = SheetDatabase.getInstance();
        if (success) {
            // Accepted: the row waits for its result, polled once it is 4 s old.
            database.lock.enter();
            database.query("UPDATE ai SET need_sync = 1, timestamp = ? WHERE key = ?",
                    new String[]{String.valueOf(System.currentTimeMillis()), key});
            database.lock.leave();
        } else if (failed || error) {
            // Refused: after five refusals the row is no longer picked.
            database.lock.enter();
            database.query("UPDATE ai SET err_count = err_count + 1 WHERE key = ?", new String[]{key});
            database.lock.leave();
        } else if (tokenExpired) {
            // The account's AI limit (JSON 401): the row waits as limited (3), nothing more is
            // sent and the editor shows the limit, until an AI plan frees it.
            database.lock.enter();
            database.query("UPDATE ai SET need_sync = 3 WHERE key = ?", new String[]{key});
            database.lock.leave();
            AiChatManager.getInstance().called = true;
        }
        // A network failure leaves the row to be sent again.
        state.syncCount--;
    }

    /**
     * Answer to a single sheet upload (ResponseDispatcher kind 1). Mode 5: first is the SyncManager,
     * second the sheet id, third the sent article list.
     */
    public void onSheetUploadResult(boolean success, boolean conflict, boolean tooBig, HashMap result) {
        if (mode != 5) {
            return;
        }
        SyncManager state = (SyncManager) first;
        String sheetId = (String) second;
        ArrayList articles = (ArrayList) third;
        SheetDatabase database = SheetDatabase.getInstance();
        if (success) {
            BoolRef changed = new BoolRef();
            if (result != null) {
                String content = DisplayUtils.md5((String) ((HashMap) articles.get(0)).get("content"));
                database.syncSheet(result, content, changed);
            }
            // Only the upload in flight (3) is cleared; a sheet changed meanwhile stays queued.
            database.lock.enter();
            database.query("UPDATE sheets set need_sync = 0 where guid = ? and need_sync = 3", new String[]{sheetId});
            database.lock.leave();
            if (changed.value) {
                SheetManager.getInstance().notifyChanged(false, null);
            }
        } else if (conflict) {
            database.resolveConflict(sheetId, null);
            SheetManager.getInstance().notifyChanged(false, null);
        } else if (tooBig) {
            // Too large for the server: the sheet is kept out of uploads and the user is told.
            database.lock.enter();
            database.query("UPDATE sheets set need_sync_content = 4 where guid = ?", new String[]{sheetId});
            database.lock.leave();
            TaskRunner.execute("main", new ItemTask(sheetId, 2));
        }
        state.activeJobs--;
    }

    /**
     * Modes 2, 4 and 9 ask for the account first when no folder password is known locally: the
     * server copy is stored, then the typed password is checked on the main thread.
     */
    @Override
    public void onComplete(boolean success, String name, String avatar, int sex, boolean vvip, String unionId,
                           String appleId, String userId, String email, int loginType, long size, long usedSize,
                           long memberSize, int exportCount, String dirPassword, boolean aiTip, String mobile) {
        if (mode != 2 && mode != 4 && mode != 9) {
            return;
        }
        if (success) {
            AccountManager.getInstance().saveUserInfo(name, avatar, sex, vvip, unionId, appleId, email, loginType, userId,
                    size, usedSize, memberSize, exportCount, dirPassword, aiTip, mobile);
            SheetDatabase.getInstance().setInfo("0", "forget_folder_password");
        }
        TaskRunner.execute("main", this);
    }

    @Override
    public void run() {
        switch (mode) {
            case 2:
                ((wm_MainActivity) first).unlockAndOpenGroup((String) second, (String) third);
                return;
            case 4:
                ((wm_SheetsActivity) first).unlockSheet((String) second, (String) third);
                return;
            case 9:
                ((wm_Tablet_MainActivity) first).unlockFolderWithPassword((String) second, (String) third);
                return;
            default:
                return;
        }
    }

    @Override
    public void onStateChanged(int code, boolean success) {
        if (mode == 1) {
            // Answer to the email code check of the login screen.
            TaskRunner.execute("main", new ExportRunnable((wm_LoginActivity) first, success, (String) second, (String) third, code));
        }
    }

    /**
     * Mode 7 writes one run of a table cell paragraph; third flags a preceding image.
     */
    @Override
    public void emit(TextSpan span, BoolRef hidden) {
        if (mode != 7) {
            return;
        }
        Exporter renderer = (Exporter) first;
        AttributedString cell = (AttributedString) second;
        AtomicBoolean imageFlag = (AtomicBoolean) third;
        HashMap<String, String> attr = span.attributes;
        if ("1".equals(attr.get("flag"))) {
            imageFlag.set(false);
            return;
        }
        String format = attr.get("format");
        if ("image".equals(format)) {
            boolean lineStart = span.start == 0;
            boolean paragraphEnd = span.start + span.length >= cell.text.length();
            renderer.writeImage(attr.get("key"), attr.get("original_name"), lineStart, paragraphEnd, imageFlag.get(), "", 0, attr.get("size"));
        } else if ("link".equals(format)) {
            renderer.writeLink(attr.get("text"), attr.get("url"), attr.get("title"));
        } else {
            String text = cell.text.substring(span.start, span.start + span.length);
            String cellText = DisplayUtils.removeAll(DisplayUtils.normalizeSpaces(text), "\n");
            renderer.writeSpan(cellText, "", "bold".equals(format), "italic".equals(format), "url".equals(format),
                    "code".equals(format), "1".equals(attr.get("comment")), "1".equals(attr.get("delete")),
                    "marked".equals(format));
        }
        imageFlag.set("image".equals(format));
    }
}
