/*
 * Carries out one of eighteen deferred UI or background jobs, chosen by the action code, with its
 * inputs held in three untyped slots that each case casts to what it needs. Several cases hand
 * work on to the "main" TaskRunner queue, and case 0 re-enqueues this class with action 1, so one
 * job can save an image in one step and share it in the next. Other cases post EventBus events,
 * send an HTTP request, update shared singletons such as SessionState and SheetDatabase, or run
 * JavaScript in a WebView. A wrong cast for the chosen action fails with ClassCastException when
 * run() executes, not at construction.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.ai.AiChatManager;
import app.ai.ChatSession;
import app.diagram.edge.EditorCallback;
import app.diagram.edge.TreeNode;
import app.editor.ui.TextRange;
import app.event.EventMessage;
import app.events.SettingsEvent;
import app.identity.IdentityProvider;
import app.sheet.ActionCallback;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.span.ChipSpan;
import app.sync.ActivityLifecycleTracker;
import app.sync.AttachmentCache;
import app.sync.AttachmentTask;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.HttpRequest;
import app.sync.IntHolder;
import app.sync.ResponseDispatcher;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.SyncTask2;
import app.sync.TaskRunner;
import app.sync.UpdateChecker;
import app.sync.AccountManager;
import app.ui2.MainActivityActionRunnable;
import app.ui2.ShareFileRunnable;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import co.renbevio.android.wm_Application;

import com.github.javiersantos.appupdater.objects.Update;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import pro.renbevio.android.R;

public final class ActionRunnable2 implements Runnable {
    /**
     * Selects the switch branch in run(); 0 to 16 have their own cases, and every other value
     * falls to the default branch, which evaluates JavaScript in a tablet table activity.
     */
    public final int action;
    /**
     * Per-action input such as a Bitmap, File, callback, ChatSession or TextRange; its type must
     * match what the chosen case casts it to.
     */
    public final Object payload;
    /**
     * The object the action works on (an activity, fragment, manager, editor or state holder),
     * cast per case.
     */
    public final Object target;
    public final Object text;

    /**
     * Argument order here is target, text, payload; the other two constructors take the same three
     * values in different orders and differ by where the String text sits.
     */
    public ActionRunnable2(Object target, Object text, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.text = text;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Set to 1 or 0 by the save-image cases (0 and 16) to record whether the JPEG was written
        // before choosing the follow-up task.
        int saved;
        int actionId = this.action;
        Object payloadValue = this.payload;
        Object textValue = this.text;
        Object targetValue = this.target;
        switch (actionId) {
            case 0:
                wm_EditorActivity editorActivity = (wm_EditorActivity) targetValue;
                String imageTitle = (String) textValue;
                Bitmap bitmap = (Bitmap) payloadValue;
                int editorCode = wm_EditorActivity.DEFAULT_CODE;
                // The image goes to the public Documents directory, which is created when absent;
                // mkdirs' result is not checked, so a failed create shows up as an exception when
                // the stream is opened, caught below as saved = 0.
                File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if (!documentsDir.exists()) {
                    documentsDir.mkdirs();
                }
                StringBuilder nameBuilder = new StringBuilder();
                // An empty or null title falls back to DisplayUtils.defaultFileName(); e.g. title
                // "Plan" gives "Plan.jpeg" before sanitizing and the "(" ")" uniqueness step.
                nameBuilder.append(!TextUtils.isEmpty(imageTitle) ? imageTitle : DisplayUtils.defaultFileName());
                nameBuilder.append(".jpeg");
                File imageFile = FileHolder.uniqueFile(new File(documentsDir, FileHolder.sanitizeFileName(nameBuilder.toString())), "(", ")");
                try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                    // Quality 100 on JPEG; flush and getFD().sync() push the bytes to storage
                    // before the file is handed to another app for sharing.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.getFD().sync();
                    fileOutputStream.close();
                    saved = 1;
                } catch (Exception e) {
                    saved = 0;
                }
                // The bitmap is recycled whether or not the write worked, so the caller must not
                // draw or reuse it after posting this action.
                bitmap.recycle();
                if (saved != 0) {
                    // On success the share step runs as action 1 with the same activity, title and
                    // the written file; on failure EditorTaskRunnable with code 2 runs instead.
                    TaskRunner.execute("main", new ActionRunnable2(editorActivity, imageTitle, imageFile, 1));
                    break;
                } else {
                    TaskRunner.execute("main", new EditorTaskRunnable(editorActivity, 2));
                    break;
                }
            case 1:
                wm_EditorActivity shareActivity = (wm_EditorActivity) targetValue;
                String shareTitle = (String) textValue;
                File sharedImage = (File) payloadValue;
                int shareCode = wm_EditorActivity.DEFAULT_CODE;
                shareActivity.getClass();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TITLE", shareTitle);
                intent.setType("image/jpeg");
                // The authority is the package name plus ".fileprovider", which must match the
                // FileProvider declared for the app or getUriForFile throws.
                Uri imageUri = FileProvider.getUriForFile(shareActivity.getBaseContext(), shareActivity.getPackageName() + ".fileprovider", sharedImage);
                intent.putExtra("android.intent.extra.STREAM", imageUri);
                Intent chooser = Intent.createChooser(intent, shareTitle);
                // Every app offered in the chooser needs read access to the shared file
                Iterator<ResolveInfo> infoIterator = shareActivity.getPackageManager().queryIntentActivities(chooser, 65536).iterator();
                while (infoIterator.hasNext()) {
                    shareActivity.grantUriPermission(infoIterator.next().activityInfo.packageName, imageUri, 1);
                }
                shareActivity.startActivity(chooser);
                break;
            case 2:
                wm_LoginActivity loginActivity = (wm_LoginActivity) targetValue;
                String loginUser = (String) textValue;
                String loginToken = (String) payloadValue;
                int loginCode = wm_LoginActivity.DEFAULT_VALUE;
                loginActivity.getClass();
                // The account singleton records the user and token first, so wm_MainActivity sees
                // a logged-in state when it handles the "login_succ" result.
                AccountManager.getInstance().onLogin(loginUser, loginToken);
                Intent resultIntent = new Intent(loginActivity, (Class<?>) wm_MainActivity.class);
                resultIntent.putExtra("login_succ", true);
                // -1 is RESULT_OK. The account is updated before the result is set, and the
                // login-shown flag is cleared before finishing, so a later log-out prompts again.
                loginActivity.setResult(-1, resultIntent);
                SessionState.getInstance().loginShown = false;
                loginActivity.finish();
                break;
            case 3:
                SheetsFragment sheetsFragment = (SheetsFragment) targetValue;
                String exportTitle = (String) textValue;
                File exportFile = (File) payloadValue;
                // Visibility 8 (GONE) hides the loading view first, since the export file is
                // already written when this action runs.
                sheetsFragment.loadingView.setVisibility(8);
                Intent exportIntent = new Intent();
                exportIntent.setAction("android.intent.action.SEND");
                exportIntent.putExtra("android.intent.extra.TITLE", exportTitle);
                // The octet-stream type lets any receiver accept the exported file regardless of
                // its format.
                exportIntent.setType("application/octet-stream");
                Uri exportUri = FileProvider.getUriForFile(sheetsFragment.requireContext(), sheetsFragment.requireActivity().getPackageName() + ".fileprovider", exportFile);
                exportIntent.putExtra("android.intent.extra.STREAM", exportUri);
                Intent exportChooser = Intent.createChooser(exportIntent, exportTitle);
                Iterator<ResolveInfo> exportIterator = sheetsFragment.requireActivity().getPackageManager().queryIntentActivities(exportChooser, 65536).iterator();
                while (exportIterator.hasNext()) {
                    sheetsFragment.requireActivity().grantUriPermission(exportIterator.next().activityInfo.packageName, exportUri, 1);
                }
                sheetsFragment.startActivity(exportChooser);
                // After the chooser starts, a long toast (length 1) shows the export_succ text
                // with the file's absolute path filled in.
                Toast.makeText(sheetsFragment.requireActivity(), String.format(sheetsFragment.getString(R.string.export_succ), exportFile.getAbsolutePath()), 1).show();
                break;
            case 4:
                wm_TableActivity tableActivity = (wm_TableActivity) targetValue;
                String tableScript = (String) textValue;
                ValueCallback<String> tableCallback = (ValueCallback) payloadValue;
                int tableCode = wm_TableActivity.DEFAULT_CODE;
                tableActivity.getClass();
                // When webView is null nothing is evaluated and the callback is not called; an
                // exception thrown by evaluateJavascript is turned into a null result so the
                // caller's callback still gets an answer.
                try {
                    WebView webView = tableActivity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript(tableScript, tableCallback);
                        break;
                    }
                } catch (Throwable e) {
                    if (tableCallback != null) {
                        tableCallback.onReceiveValue(null);
                    }
                }
                break;
            case 5:
                // text holds the conversation key and payload the newest assistant reply
                // (AiChatManager.syncConversation).
                String replyKey = (String) textValue;
                ChatSession chatSession = (ChatSession) targetValue;
                String replyText = (String) payloadValue;
                EventBus eventBus = EventBus.getDefault();
                SettingsEvent settingsEvent = new SettingsEvent();
                // The key, the reply and the session's message list are sent together in one
                // event.
                settingsEvent.aiResult = true;
                settingsEvent.guid = replyKey;
                settingsEvent.messages = chatSession.messages;
                settingsEvent.text = replyText;
                eventBus.post(settingsEvent);
                break;
            case 6:
                SyncManager aiSyncManager = (SyncManager) targetValue;
                ChatSession aiSession = (ChatSession) payloadValue;
                String aiText = (String) textValue;
                IdentityProvider provider = IdentityProvider.getMainProvider();
                // The callback wraps the manager, the text and the session with code 6, and
                // receives the outcome either directly below or through the ResponseDispatcher.
                androidx.transition.ThreeValueCallback resultCallback = new androidx.transition.ThreeValueCallback(aiSyncManager, aiText, aiSession, 6);
                provider.getClass();
                // Without a signed-in account the task is reported as failed right away
                if (!AccountManager.getInstance().isLoggedIn()) {
                    resultCallback.onAiUploadResult(false, false, false, false, false);
                } else {
                    // The session is serialized into one JSON object; booleans become "1" or "0",
                    // e.g. downloaded=true, notExists=false gives
                    // "downloaded":"1","not_exists":"0".
                    HashMap taskMap = new HashMap<>();
                    taskMap.put("key", aiSession.id);
                    taskMap.put("type", aiSession.type);
                    taskMap.put("downloaded", aiSession.downloaded ? "1" : "0");
                    taskMap.put("not_exists", aiSession.notExists ? "1" : "0");
                    taskMap.put("limited", aiSession.limited ? "1" : "0");
                    taskMap.put("messages", AiChatManager.messagesToJson(aiSession.messages));
                    String taskJson = new JSONObject(taskMap).toString();
                    HashMap params = new HashMap<>();
                    params.put("task", taskJson);
                    // The JSON goes as the single "task" parameter of an "ai" request
                    // authenticated with the current token; ResponseDispatcher code 17 routes the
                    // reply back to the provider and resultCallback.
                    new HttpRequest("ai", AccountManager.getInstance().getToken(), params, new ResponseDispatcher(provider, resultCallback, 17)).sendDefault();
                }
                break;
            case 7:
                SyncManager attachmentSyncManager = (SyncManager) targetValue;
                HashSet keys = (HashSet) textValue;
                HashSet excludedKeys = (HashSet) payloadValue;
                // Collects keys that are not excluded and whose original attachment file is
                // present in AttachmentCache.
                HashSet existingKeys = new HashSet();
                Iterator keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    if (!excludedKeys.contains(key)) {
                        File original = AttachmentCache.getInstance().getOriginal(key);
                        if (original != null && original.exists()) {
                            existingKeys.add(key);
                        }
                    }
                    // An AttachmentTask with code 2 is queued on main for every key, excluded ones
                    // included, one task per key.
                    TaskRunner.execute("main", new AttachmentTask(attachmentSyncManager, key, 2));
                }
                if (!existingKeys.isEmpty()) {
                    Iterator existingIterator = existingKeys.iterator();
                    while (existingIterator.hasNext()) {
                        String existingKey = (String) existingIterator.next();
                        // Each found key is stored with itself as both arguments, after the loop
                        // over all keys has finished.
                        SheetDatabase.getInstance().upsertAttachment(existingKey, existingKey);
                    }
                }
                // SyncTask2 with code 10 is queued after all the AttachmentTasks above, so on a
                // serial main queue it runs after them.
                TaskRunner.execute("main", new SyncTask2(attachmentSyncManager, 10));
                break;
            case 8:
                File updateFile = (File) targetValue;
                String releaseNotes = (String) textValue;
                Update update = (Update) payloadValue;
                // A dialog needs an activity context; the application's currentActivity is tried
                // first.
                wm_Application application = wm_Application.instance;
                Context context = application.currentActivity;
                // Fall back to the activity tracked by the lifecycle callbacks
                if (context == null) {
                    if (ActivityLifecycleTracker.instance == null) {
                        // The tracker is created and registered lazily on first need; just after
                        // registering it has seen no activity yet, so context can still be null
                        // and no dialog appears.
                        ActivityLifecycleTracker.instance = new ActivityLifecycleTracker();
                        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.instance);
                    }
                    context = ActivityLifecycleTracker.instance.currentActivity;
                }
                if (context != null) {
                    // The check time is stored in whole seconds, e.g. 1700000000123 ms becomes
                    // 1700000000; it is set only when a dialog is actually shown.
                    UpdateChecker.lastCheck = new Date().getTime() / 1000;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
                    builder.setTitle(R.string.update_title);
                    builder.setMessage(String.format(context.getString(R.string.new_version_available), "Inkleaf") + "\n\n" + releaseNotes);
                    // Positive starts the update with the context and file (choice 4), neutral
                    // skips this Update (choice 5), negative only dismisses (listener 9).
                    builder.setPositiveButton(R.string.update_now, new DialogChoiceListener(4, context, updateFile));
                    builder.setNegativeButton(R.string.later_update, new DialogButtonClickListener(9));
                    builder.setNeutralButton(R.string.skip_update, new DialogChoiceListener(5, update, updateFile));
                    builder.show();
                    break;
                }
                break;
            case 9:
                SessionState sessionState = (SessionState) targetValue;
                sessionState.openSheetId = (String) textValue;
                sessionState.nickname = (String) payloadValue;
                // Setting a new open sheet id and nickname always empties the pending queue.
                sessionState.pendingQueue.clear();
                break;
            case 10:
                Editable editable = (Editable) targetValue;
                // Chip spans are set again over their current bounds with flag 33
                // (SPAN_EXCLUSIVE_EXCLUSIVE), so text typed at either edge of a chip stays outside
                // it.
                int editorViewCode = wm_Editor.DEFAULT_FLAGS;
                int rangeStart = ((TextRange) payloadValue).start;
                String insertedText = (String) textValue;
                // Re-apply chip spans inside the inserted range
                ArrayList chipSpans = DisplayUtils.getSpans(editable, rangeStart, insertedText.length() + rangeStart, ChipSpan.class);
                if (!chipSpans.isEmpty()) {
                    Iterator chipIterator = chipSpans.iterator();
                    while (chipIterator.hasNext()) {
                        ChipSpan chipSpan = (ChipSpan) chipIterator.next();
                        int spanStart = editable.getSpanStart(chipSpan);
                        int spanEnd = editable.getSpanEnd(chipSpan);
                        // A span no longer attached to the Editable reports -1 for its bounds and
                        // is skipped.
                        if (spanStart >= 0 && spanEnd >= 0) {
                            editable.setSpan(chipSpan, spanStart, spanEnd, 33);
                        }
                    }
                    break;
                }
                break;
            case 11:
                wm_Editor.setSelectionRange((wm_Editor) targetValue, (IntHolder) textValue, (IntHolder) payloadValue);
                break;
            case 12:
                wm_MindMapView mindMapView = (wm_MindMapView) targetValue;
                String nodeText = (String) textValue;
                TreeNode treeNode = (TreeNode) payloadValue;
                ((EditorCallback) mindMapView.listener.get()).onNodeAdded(treeNode.start, nodeText, treeNode.title, treeNode.end);
                break;
            case 13:
                GroupManager groupManager = (GroupManager) targetValue;
                groupManager.getClass();
                // The tree is rebuilt only when syncGroups reports true; the HashSet payload is
                // passed to rebuildTree, and nothing happens when syncGroups returns false.
                if (SheetDatabase.getInstance().syncGroups((ArrayList) textValue, null)) {
                    groupManager.rebuildTree(true, (HashSet) payloadValue);
                    break;
                }
                break;
            case 14:
                SheetManager sheetManager = (SheetManager) targetValue;
                ArrayList newSheets = (ArrayList) textValue;
                HashMap sheetData = (HashMap) payloadValue;
                ArrayList sheets = sheetManager.sheets;
                // The existing list object is emptied and refilled rather than replaced, so
                // holders of sheetManager.sheets see the new contents.
                sheets.clear();
                sheets.addAll(newSheets);
                EventBus sheetEventBus = EventBus.getDefault();
                EventMessage eventMessage = new EventMessage();
                // The event carries the sheetData map so subscribers get both the change flag and
                // its data in one post.
                eventMessage.sheetsChanged = true;
                eventMessage.data = sheetData;
                sheetEventBus.post(eventMessage);
                break;
            case 15:
                SheetManager searchSheetManager = (SheetManager) targetValue;
                String query = (String) textValue;
                ActionCallback actionCallback = (ActionCallback) payloadValue;
                searchSheetManager.getClass();
                // An empty or null query is stored as null, so "" and null both mean no search
                // filter.
                if (TextUtils.isEmpty(query)) {
                    searchSheetManager.searchText = null;
                } else {
                    searchSheetManager.searchText = query;
                }
                // Listeners are notified with false as the first argument and the caller's
                // callback, after searchText is updated.
                searchSheetManager.notifyChanged(false, actionCallback);
                break;
            case 16:
                wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) targetValue;
                String tabletImageTitle = (String) textValue;
                Bitmap tabletBitmap = (Bitmap) payloadValue;
                int tabletCode = wm_Tablet_MainActivity.DEFAULT_CODE;
                File tabletDocumentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if (!tabletDocumentsDir.exists()) {
                    tabletDocumentsDir.mkdirs();
                }
                StringBuilder tabletNameBuilder = new StringBuilder();
                tabletNameBuilder.append(!TextUtils.isEmpty(tabletImageTitle) ? tabletImageTitle : DisplayUtils.defaultFileName());
                tabletNameBuilder.append(".jpeg");
                File tabletImageFile = FileHolder.uniqueFile(new File(tabletDocumentsDir, FileHolder.sanitizeFileName(tabletNameBuilder.toString())), "(", ")");
                try (FileOutputStream tabletStream = new FileOutputStream(tabletImageFile)) {
                    tabletBitmap.compress(Bitmap.CompressFormat.JPEG, 100, tabletStream);
                    tabletStream.flush();
                    tabletStream.getFD().sync();
                    tabletStream.close();
                    saved = 1;
                } catch (Exception e) {
                    saved = 0;
                }
                tabletBitmap.recycle();
                if (saved != 0) {
                    // The tablet path follows the same save steps as case 0 but shares through
                    // ShareFileRunnable, or reports failure with MainActivityActionRunnable code
                    // 4.
                    TaskRunner.execute("main", new ShareFileRunnable(tabletActivity, tabletImageTitle, tabletImageFile, 1));
                    break;
                } else {
                    TaskRunner.execute("main", new MainActivityActionRunnable(tabletActivity, 4));
                    break;
                }
            default:
                // Unlike case 4 there is no null check on webView; a null view throws inside the
                // try and the callback receives null.
                wm_Tablet_TableActivity tabletTableActivity = (wm_Tablet_TableActivity) targetValue;
                String tabletScript = (String) textValue;
                ValueCallback<String> tabletCallback = (ValueCallback) payloadValue;
                int tabletTableCode = wm_Tablet_TableActivity.DEFAULT_CODE;
                tabletTableActivity.getClass();
                try {
                    tabletTableActivity.webView.evaluateJavascript(tabletScript, tabletCallback);
                } catch (Throwable e) {
                    if (tabletCallback != null) {
                        tabletCallback.onReceiveValue(null);
                    }
                }
                break;
        }
    }

    public ActionRunnable2(Object target, Object payload, String text, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
        this.text = text;
    }

    public ActionRunnable2(String text, Object target, Object payload, int action) {
        this.action = action;
        this.text = text;
        this.target = target;
        this.payload = payload;
    }
}
