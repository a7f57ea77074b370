/*
 * Runs one job chosen by kind and reads the four Object fields differently for each job. Kind 0
 * and the default branch import a shared item into a sheet, for the phone and the tablet screen. A
 * path or URI is resolved to a local file, and content URIs are copied into the cache first. The
 * file then goes either to the asynchronous .renbevio importer, whose ImportCallback finishes the
 * work, or to a Markdown or plain-text converter. Kinds 1 and 7 export a sheet and pass the
 * outcome to the main runner. The other kinds deliver an AI reply, append editor text, adjust a
 * selection, swap group state and move sheets.
 */
package app.ui;

import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;

import app.ai.AiChatManager;
import app.editor.ui.SpanEditText;
import app.events.BusEvent;
import app.events.SettingsEvent;
import app.fileio.DocumentConverter;
import app.files.FileUtils;
import app.markdown.MarkdownConverter;
import app.markdown.PlainTextConverter;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.IntHolder;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.ui2.MainActivityActionRunnable;
import app.ui2.ShareFileRunnable;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.greenrobot.eventbus.EventBus;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch of run(). Some constructors fix it and others take it from the caller.
     * The meaning of the other four fields depends on it.
     */
    public final int kind;
    public final Object owner;
    /**
     * data, data2 and data3 hold per-kind arguments that run() casts. If the kind does not match
     * the stored types, the cast throws ClassCastException.
     */
    public final Object data;
    public final Object data3;
    public final Object data2;

    /**
     * Builds the kind 2 task that delivers an AI reply. The request id goes to data, the reply
     * list to data3 and the assistant text to data2.
     */
    public BackgroundTask(AiChatManager chatManager, String requestId, ArrayList replies, String assistantText) {
        this.kind = 2;
        this.owner = chatManager;
        this.data = requestId;
        this.data3 = replies;
        this.data2 = assistantText;
    }

    /**
     * General form: each argument lands in the field of the same name. Kind 0 and the default
     * branch read a URI or path string, a MIME type and a folder guid from data, data2 and data3.
     */
    public BackgroundTask(Object owner, Object data, Object data2, Object data3, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.data2 = data2;
        this.data3 = data3;
    }

    /**
     * Used by the export kinds 1 and 7, with the fields rotated. The list goes to data2, the file
     * to data3 and the string to data. Kind 1 reads that string as a title and kind 7 as a display
     * name.
     */
    public BackgroundTask(Object activity, ArrayList<String> uris, File file, String folderGuid, final int kind) {
        this.kind = kind;
        this.owner = activity;
        this.data2 = uris;
        this.data3 = file;
        this.data = folderGuid;
    }

    /**
     * Builds the kind 6 move task. The sheets go to data2, the target group id to data and the
     * completion callback to data3.
     */
    public BackgroundTask(SheetManager sheetManager, ArrayList<Sheet> sheets, String newGroup, app.sheet.ActionCallback spanStyle) {
        this.kind = 6;
        this.owner = sheetManager;
        this.data2 = sheets;
        this.data = newGroup;
        this.data3 = spanStyle;
    }

    /**
     * Keeps only the last path segment, so "docs/notes.md" becomes "notes.md". Null passes through
     * as null.
     */
    private static String lastNameSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String s = (String) data;
                wm_MainActivity mainActivity = (wm_MainActivity) owner;
                final String mimeType = (String) data2;
                final String folderGuid = (String) data3;
                File targetFile;
                boolean deleteAfter;
                try {
                    // The source string may be a bare path or a URI. An empty scheme means a plain
                    // file path.
                    Uri uri = Uri.parse(s);
                    String scheme = uri.getScheme();
                    if (TextUtils.isEmpty(scheme)) {
                        targetFile = new File(s);
                        deleteAfter = false;
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        targetFile = new File(uri.getPath());
                        deleteAfter = false;
                    } else if ("content".equalsIgnoreCase(scheme)) {
                        // For a content URI the bytes are copied into the cache under a generated
                        // id followed by the source name. The copy's name therefore keeps the
                        // extension that the type checks below rely on.
                        String fileName = lastNameSegment(mainActivity.getFileExtension(uri));
                        targetFile = new File(FileHolder.getCacheDirectory(), DisplayUtils.generateId() + fileName);
                        try (InputStream is = mainActivity.getContentResolver().openInputStream(uri);
                             FileOutputStream os = new FileOutputStream(targetFile)) {

                            // Copies in 4096-byte chunks until read returns -1. Flush and sync
                            // push the bytes to storage before the file is read again.
                            byte[] buffer = new byte[4096];
                            int length;
                            while (-1 != (length = is.read(buffer))) {
                                os.write(buffer, 0, length);
                            }
                            os.flush();
                            os.getFD().sync();
                            os.close();
                            is.close();
                            // Only a copy made here is marked for deletion. Files given by path or
                            // file URI are never deleted by this task.
                            deleteAfter = true;
                        } catch (Exception e) {
                            // A failure to open or copy ends the job after turning off the loading
                            // state. An unsupported scheme or a parse error ends the same way.
                            mainActivity.showLoading(false);
                            return;
                        }
                    } else {
                        mainActivity.showLoading(false);
                        return;
                    }
                } catch (Exception e) {
                    mainActivity.showLoading(false);
                    return;
                }

                // Covers the path and file-URI cases, where nothing else has checked that the file
                // exists.
                if (!targetFile.exists()) {
                    mainActivity.showLoading(false);
                    return;
                }

                // Fresh state for each import, shared with ImportCallback. The callback records
                // deferred results and queued failures in it.
                final AtomicBoolean fileReady = new AtomicBoolean(false);
                final AtomicBoolean retryFlag = new AtomicBoolean(false);
                final ArrayList<File> pendingFiles = new ArrayList<>();

                // The extension test uses the resolved file's name. For a content URI that is the
                // cache copy's generated name.
                String lowerName = targetFile.getName().toLowerCase(Locale.US);
                // Files of the app's own type go to the asynchronous importer. The callback then
                // handles the loading state and the copy, so this branch returns without touching
                // either.
                if ("application/renbevio".equalsIgnoreCase(mimeType) || lowerName.endsWith(".renbevio")) {

                    FileUtils.importRenbevio(targetFile, true, new ImportCallback(mainActivity,fileReady,retryFlag,pendingFiles,targetFile,folderGuid,deleteAfter,0));
                    return;
                }

                DocumentConverter listener = null;
                // A match on either the MIME type or the extension picks the converter, and
                // Markdown is tested first. A .md file labelled text/plain is therefore still
                // parsed as Markdown.
                if ("text/markdown".equalsIgnoreCase(mimeType) || "text/x-markdown".equalsIgnoreCase(mimeType) || lowerName.endsWith(".md")) {
                    listener = new MarkdownConverter();
                } else if ("text/plain".equalsIgnoreCase(mimeType) || lowerName.endsWith(".txt")) {
                    listener = new PlainTextConverter();
                }
                if (null != listener) {
                    ArrayList<String> resultParamStrings = new ArrayList<>();
                    ArrayList<String> inputStrings = new ArrayList<>();
                    // Empty text creates no sheet, but the loading state is still cleared below.
                    String readString = FileHolder.readText(targetFile);
                    if (!TextUtils.isEmpty(readString)) {
                        // The converter fills inputStrings, and only its first entry becomes the
                        // new sheet's content in folderGuid. A non-empty guid counts as success.
                        // The guid is then passed to notifyChanged inside a SheetOpenCallback.
                        listener.parseDocument(readString, inputStrings);
                        String sheetGuid = SheetManager.getInstance().exportContent(inputStrings.get(0), folderGuid);
                        if (!TextUtils.isEmpty(sheetGuid)) {
                            SheetManager.getInstance().notifyChanged(false, new SheetOpenCallback(0, mainActivity, sheetGuid));
                            if (deleteAfter) {
                                targetFile.delete();
                            }
                        }
                    }
                    mainActivity.showLoading(false);
                } else {
                    if (deleteAfter) {
                        targetFile.delete();
                    }
                    mainActivity.showLoading(false);
                }
                break;
            }
            case 1: {
                SheetsFragment sheetsFragment = (SheetsFragment) owner;
                ArrayList<String> exportUrls = (ArrayList<String>) data2;
                File exportDir = (File) data3;
                String title = (String) data;

                // Only the first url is used; it names the sheet exported into exportDir. Success
                // posts ActionRunnable2 kind 3 with the title and directory to the main runner;
                // failure posts ExportFailedRunnable.
                boolean download = FileUtils.exportSheet(exportDir, exportUrls.get(0));

                if (download) {
                    TaskRunner.execute("main", new ActionRunnable2(sheetsFragment,title,exportDir,3));

                } else {
                    TaskRunner.execute("main", new ExportFailedRunnable(sheetsFragment,1));
                }
                break;
            }
            case 2: {
                // The pending callback entry for this request id is dropped from callbackRef
                // first. A SettingsEvent flagged as an AI result, carrying the id, the replies and
                // the assistant text, is then posted to EventBus subscribers.
                AiChatManager this__sakeempArg = (AiChatManager) owner;
                String s1 = (String) data;
                ArrayList replies = (ArrayList) data3;
                String assistantTextString = (String) data2;
                ((HashMap) this__sakeempArg.callbackRef).remove(s1);
                SettingsEvent event = new SettingsEvent();
                event.aiResult = true;
                event.guid = s1;
                event.messages = replies;
                event.text = assistantTextString;
                EventBus.getDefault().post(event);
                return;
            }
            case 3: {
                wm_Editor editor = (wm_Editor) owner;
                String child = (String) data;
                int[] accumulator = (int[]) data2;
                boolean[] fullScreen = (boolean[]) data3;
                // The single-element arrays act as holders the caller can read afterwards.
                // accumulator[0] moves past the appended text, so an offset of 10 plus the chunk
                // "abc" gives 13. fullScreen[0] is set on every append.
                editor.append(child);

                int index= accumulator[0];
                accumulator[0] = child.length() + index;
                fullScreen[0]=true;
                break;
            }
            case 4: {
                // Delegates to SpanEditText with the two IntHolder values and the Editable stored
                // by the caller.
                SpanEditText.applyAdjustedSelection((SpanEditText) owner, (IntHolder) data, (IntHolder) data2, (Editable) data3);
                break;
            }
            case 5: {
                GroupManager groupManagerthis = (GroupManager) owner;
                HashMap newCollapseMaphashMap = (HashMap) data;
                final ArrayList newGroupsArrayList = (ArrayList) data2;
                final HashMap newActivesHashMap = (HashMap) data3;
                // Clearing and refilling keeps the same map and list objects, so code holding
                // references to hiddenIds or items sees the new contents. The actives map is then
                // broadcast, and ready is cleared last.
                groupManagerthis.hiddenIds.clear();
                groupManagerthis.hiddenIds.putAll(newCollapseMaphashMap);
                groupManagerthis.items.clear();
                groupManagerthis.items.addAll(newGroupsArrayList);
                EventBus.getDefault().post(new BusEvent(newActivesHashMap));
                groupManagerthis.ready = false;
                break;
            }
            case 6: {
                final SheetManager sheetManager = (SheetManager) owner;
                ArrayList<Sheet> sheets = (ArrayList<Sheet>) data2;
                String newGroup = (String) data;
                app.sheet.ActionCallback callback = (app.sheet.ActionCallback) data3;

                // The list is copied before reversing, so the caller's list keeps its order. For a
                // hidden group each sheet is moved on its own inside one transaction, in reverse
                // order: A, B, C are written as C, B, A.
                final ArrayList<Sheet> systemSheets = new ArrayList<>(sheets);

                Collections.reverse(systemSheets);
                boolean systemGroup = GroupManager.getInstance().isHidden(newGroup);
                if (systemGroup) {
                    SheetDatabase.getInstance().beginTransaction();
                    for (Sheet sheet:systemSheets) {
                        SheetDatabase.getInstance().moveSheet(sheet.guid, newGroup, sheet.title, sheet.version);
                    }
                    SheetDatabase.getInstance().endTransaction();
                } else {
                    // Any other group gets a single moveSheetsToFolder call with the guids in
                    // their original order. Both paths end with notifyChanged and the callback.
                    ArrayList<String> guids = new ArrayList<>();
                    for(Sheet sheet : sheets) {
                        guids.add(sheet.guid);
                    }
                    SheetDatabase.getInstance().moveSheetsToFolder(newGroup, guids);
                }
                sheetManager.notifyChanged(true, callback);
                break;
            }
            case 7: {
                wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) owner;
                ArrayList<String> guids = (ArrayList<String>) data2;
                File targetFile = (File) data3;
                String displayName = (String) data;

                // The first guid is looked up through SheetManager, and that sheet is exported to
                // targetFile. Success shares the file with ShareFileRunnable kind 0; failure runs
                // MainActivityActionRunnable kind 3. Both go to the main runner.
                boolean download = FileUtils.exportSheet(targetFile, SheetManager.getInstance().findSheet(guids.get(0)).guid);

                if (download) {

                    TaskRunner.execute("main", new ShareFileRunnable(tabletActivity,displayName,targetFile,0));

                } else {
                    TaskRunner.execute("main", new MainActivityActionRunnable(tabletActivity,3));
                }
                break;
            }
            default: {
                // The tablet version of kind 0, taken for any kind not handled above. Resolution
                // and routing are the same. Each early exit calls reloadSheetsAsync(false) instead
                // of turning off a loading state.
                String s = (String) data;
                wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) owner;
                final String mimeType = (String)data2;
                final String folderGuid = (String)data3;
                File targetFile;
                boolean deleteAfter;
                try {
                    Uri uri = Uri.parse(s);
                    String scheme = uri.getScheme();
                    if (TextUtils.isEmpty(scheme)) {
                        targetFile = new File(s);
                        deleteAfter = false;
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        targetFile = new File(uri.getPath());
                        deleteAfter = false;
                    } else if ("content".equalsIgnoreCase(scheme)) {
                        String fileName = lastNameSegment(tabletActivity.getUriFileExtension(uri));
                        targetFile = new File(FileHolder.getCacheDirectory(), DisplayUtils.generateId() + fileName);
                        try (InputStream is = tabletActivity.getContentResolver().openInputStream(uri);
                             FileOutputStream os = new FileOutputStream(targetFile)) {

                            byte[] buffer = new byte[4096];
                            int length;
                            while (-1 != (length = is.read(buffer))) {
                                os.write(buffer, 0, length);
                            }
                            os.flush();
                            os.getFD().sync();
                            os.close();
                            is.close();
                            deleteAfter = true;
                        } catch (Exception e) {
                            tabletActivity.reloadSheetsAsync(false);
                            return;
                        }
                    } else {
                        tabletActivity.reloadSheetsAsync(false);
                        return;
                    }
                }catch (Exception e) {
                    tabletActivity.reloadSheetsAsync(false);
                    return;
                }

                if (!targetFile.exists()) {
                    tabletActivity.reloadSheetsAsync(false);
                    return;
                }

                final AtomicBoolean fileReady = new AtomicBoolean(false);
                final AtomicBoolean retryFlag = new AtomicBoolean(false);
                final ArrayList<File> pendingFiles = new ArrayList<>();

                // the tablet screen checks the extension on the copied file name
                String lowerName = targetFile.getName().toLowerCase(Locale.US);
                if ("application/renbevio".equalsIgnoreCase(mimeType) || lowerName.endsWith(".renbevio")) {

                    // ImportCallback kind 1 selects the tablet handling of the import result.
                    FileUtils.importRenbevio(targetFile, true, new ImportCallback(tabletActivity,fileReady,retryFlag,pendingFiles,targetFile,folderGuid,deleteAfter,1));
                    return;
                }

                DocumentConverter listener = null;
                if ("text/markdown".equalsIgnoreCase(mimeType) || "text/x-markdown".equalsIgnoreCase(mimeType) || lowerName.endsWith(".md")) {
                    listener = new MarkdownConverter();
                } else if ("text/plain".equalsIgnoreCase(mimeType) || lowerName.endsWith(".txt")) {
                    listener = new PlainTextConverter();
                }
                if (null != listener) {
                    ArrayList<String> resultParamStrings = new ArrayList<>();
                    ArrayList<String> inputStrings = new ArrayList<>();
                    String readString = FileHolder.readText(targetFile);
                    if (!TextUtils.isEmpty(readString)) {
                        listener.parseDocument(readString, inputStrings);
                        String sheetGuid = SheetManager.getInstance().exportContent(inputStrings.get(0), folderGuid);
                        if (!TextUtils.isEmpty(sheetGuid)) {
                            // On the tablet the new sheet is shown directly. Groups are collapsed,
                            // the target folder is selected with the new sheet as current, and the
                            // group list reloads before the final sheet refresh.
                            Group folder = GroupManager.getInstance().findById(folderGuid);
                            GroupManager.getInstance().collapseAll();
                            folder.setSelected(true);
                            folder.setCurSheet(sheetGuid);
                            tabletActivity.groupFragment.reload();
                            if (deleteAfter) {
                                targetFile.delete();
                            }
                        }
                    }
                    tabletActivity.reloadSheetsAsync(false);
                } else {
                    // No converter matched, so a cache copy is removed and the sheet list is
                    // refreshed.
                    if (deleteAfter) {
                        targetFile.delete();
                    }
                    tabletActivity.reloadSheetsAsync(false);
                }
                break;
            }
        }
    }
}
