package androidx.navigation.ui;

import android.content.Intent;

import app.editor.ui.ViewPagerListener;
import app.settings.UiTask;
import app.sheet.SheetManager;
import app.sheet.SheetsChangeListener;
import app.sync.BooleanCallback;
import app.sync.DisplayUtils;
import app.sync.MapCallback;
import app.sync.SheetDatabase;
import app.sync.StateListener;
import app.sync.SyncManager;
import app.sync.TaskRunner;
import app.ui2.LockPasswordFragment;
import app.util.BoolRef;

import androidx.browser.trusted.DispatchRunnable;

import co.renbevio.android.activities.wm_EmailBindActivity;
import co.renbevio.android.activities.wm_LoginActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;

import markdown.AttributedString;
import markdown.SpanSink;
import markdown.TextSpan;

/**
 * Callback with two captured values, first and second, picked by mode. Modes 2 and 10 only carry
 * them for the code that reads them (the image pager, the tablet info panel).
 */
public final class TwoValueCallback implements Runnable, OnCompleteListener, StateListener, MapCallback, BooleanCallback,
        SheetsChangeListener, SpanSink, ViewPagerListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public TwoValueCallback(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    /**
     * Result of a request that answers with a list (ResponseDispatcher kind 0).
     */
    public void onListResult(ArrayList list, boolean success) {
        if (mode == 5) {
            // Directory upload of runSync: the answer (every folder of the account) is merged
            // against the sent directory and, for the folders not sent, against the server's own
            // copy, so a folder edited here since keeps its pending edit for the next upload.
            SyncManager state = (SyncManager) first;
            if (success && list != null) {
                ArrayList sent = new ArrayList(list);
                sent.add(second);
                SheetDatabase.getInstance().syncGroups(list, sent);
            }
            state.activeJobs--;
        }
    }

    /**
     * Outcome of the email bind request.
     */
    public void onRequestResult(boolean success) {
        if (mode == 1) {
            if (success) {
                TaskRunner.execute("main", new DispatchRunnable(7, first, second));
            } else {
                TaskRunner.execute("main", this);
            }
        }
    }

    @Override
    public void run() {
        if (mode == 1) {
            // The bind failed: only the loading state is cleared.
            ((wm_EmailBindActivity) first).setLoading(false);
        }
    }

    @Override
    public void onComplete(Task task) {
        if (mode == 3) {
            // After signing out of the last account the chooser is shown again.
            wm_LoginActivity activity = (wm_LoginActivity) first;
            Intent intent = ((GoogleSignInClient) second).getSignInIntent();
            activity.googleSignInLauncher.launch(intent);
        }
    }

    @Override
    public void onStateChanged(int code, boolean success) {
        switch (mode) {
            case 4:
                TaskRunner.execute("main", new UiTask(first, success, (String) second, code, 0));
                return;
            case 11:
                TaskRunner.execute("main", new UiTask((LockPasswordFragment) first, success, (String) second, code, 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onMapResult(boolean success, HashMap result) {
        if (mode == 6) {
            // Sheet with a negative version fetched again: the server copy replaces it, and a
            // sheet the server no longer has is removed.
            SyncManager state = (SyncManager) first;
            if (success) {
                if (result != null) {
                    SheetManager.getInstance().syncSheets(result);
                } else {
                    ArrayList ids = new ArrayList();
                    ids.add(second);
                    SheetDatabase.getInstance().deleteSheets(ids);
                }
            }
            state.activeJobs--;
        }
    }

    @Override
    public void onResult(boolean value) {
        if (mode == 7) {
            // The partial upload was dropped on the server: the upload starts again from offset 0.
            int[] counter = (int[]) first;
            boolean[] resultFlags = (boolean[]) second;
            counter[0] = 0;
            resultFlags[0] = true;
        }
    }

    @Override
    public void onChanged() {
        if (mode == 9) {
            SheetManager manager = (SheetManager) first;
            manager.notifyChanged(true, (app.sheet.ActionCallback) second);
        }
    }

    /**
     * Mode 8 tidies the spaces of one table cell the way the remove-spaces format does for the
     * editor (StyledTextAction kind 0), deleting from the parsed cell text instead. Runs arrive
     * last to first, so a deletion leaves the offsets still to be visited unchanged.
     */
    @Override
    public void emit(TextSpan span, BoolRef stop) {
        if (mode != 8) {
            return;
        }
        AttributedString spanText = (AttributedString) first;
        String originalPlainText = (String) second;
        StringBuilder buffer = spanText.text;
        if ("1".equals(span.attributes.get("table")) || "1".equals(span.attributes.get("link"))
                || "1".equals(span.attributes.get("image")) || "1".equals(span.attributes.get("ai"))
                || "1".equals(span.attributes.get("ai_confirm"))) {
            return;
        }
        String spanType = span.attributes.get("type");
        if (spanType != null && (spanType.endsWith("flag") || "url".equals(spanType) || "code".equals(spanType))) {
            return;
        }
        char previousChar;
        char nextChar = 0;
        int x = span.start + span.length;
        while (x < buffer.length()) {
            nextChar = buffer.charAt(x);
            String type = spanText.getTypeAt(x);
            if (type != null && type.endsWith("flag")) {
                x++;
            } else {
                break;
            }
        }
        for (int i = span.start + span.length - 1; i >= span.start; i--) {
            char currentChar = originalPlainText.charAt(i);
            if (DisplayUtils.isSpace(currentChar)) {
                int y = i;
                previousChar = 0;
                while (y > 0) {
                    y--;
                    previousChar = originalPlainText.charAt(y);
                    String type = spanText.getTypeAt(y);
                    if (type == null || !type.endsWith("flag") || DisplayUtils.isSpace(previousChar)) {
                        break;
                    }
                }
                boolean isNextASeparator = nextChar > 0 && nextChar <= 591 && !DisplayUtils.isSeparator(nextChar)
                        && !DisplayUtils.isSpace(nextChar) && (nextChar != '\n');
                boolean isPreviousASeparator = previousChar > 0 && previousChar <= 591
                        && !DisplayUtils.isSeparator(previousChar) && !DisplayUtils.isSpace(previousChar)
                        && (previousChar != '\n');
                boolean isPunctuation = ",.;:?!'\"…".indexOf(previousChar) >= 0;
                if ((!isNextASeparator || !isPreviousASeparator) && !isPunctuation) {
                    spanText.deleteRange(i, 1);
                    continue;
                }
            }
            nextChar = currentChar;
        }
    }
}
