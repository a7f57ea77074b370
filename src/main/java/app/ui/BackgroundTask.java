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
    public final int kind;
    public final Object owner;
    public final Object data;
    public final Object data3;
    public final Object data2;

    public BackgroundTask(AiChatManager chatManager, String requestId, ArrayList replies, String assistantText) {
        this.kind = 2;
        this.owner = chatManager;
        this.data = requestId;
        this.data3 = replies;
        this.data2 = assistantText;
    }

    public BackgroundTask(Object owner, Object data, Object data2, Object data3, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.data2 = data2;
        this.data3 = data3;
    }

    public BackgroundTask(Object activity, ArrayList<String> uris, File file, String folderGuid, final int kind) {
        this.kind = kind;
        this.owner = activity;
        this.data2 = uris;
        this.data3 = file;
        this.data = folderGuid;
    }

    public BackgroundTask(SheetManager sheetManager, ArrayList<Sheet> sheets, String newGroup, app.sheet.ActionCallback spanStyle) {
        this.kind = 6;
        this.owner = sheetManager;
        this.data2 = sheets;
        this.data = newGroup;
        this.data3 = spanStyle;
    }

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
                wm_MainActivity MainActivity = (wm_MainActivity) owner;
                final String filenameparam = (String) data2;
                final String folderGuidparam = (String) data3;
                File targetFileparam;
                boolean deleteAfterparam;
                try {
                    Uri uri = Uri.parse(s);
                    String scheme = uri.getScheme();
                    if (TextUtils.isEmpty(scheme)) {
                        targetFileparam = new File(s);
                        deleteAfterparam = false;
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        targetFileparam = new File(uri.getPath());
                        deleteAfterparam = false;
                    } else if ("content".equalsIgnoreCase(scheme)) {
                        String fileName = lastNameSegment(MainActivity.getFileExtension(uri));
                        targetFileparam = new File(FileHolder.getCacheDirectory(), DisplayUtils.generateId() + fileName);
                        try (InputStream is = MainActivity.getContentResolver().openInputStream(uri);
                             FileOutputStream os = new FileOutputStream(targetFileparam)) {

                            byte[] buffer = new byte[4096];
                            int length;
                            while (-1 != (length = is.read(buffer))) {
                                os.write(buffer, 0, length);
                            }
                            os.flush();
                            os.getFD().sync();
                            os.close();
                            is.close();
                            deleteAfterparam = true;
                        } catch (Exception e) {
                            MainActivity.showLoading(false);
                            return;
                        }
                    } else {
                        MainActivity.showLoading(false);
                        return;
                    }
                } catch (Exception e) {
                    MainActivity.showLoading(false);
                    return;
                }

                if (!targetFileparam.exists()) {
                    MainActivity.showLoading(false);
                    return;
                }

                final AtomicBoolean isDialogReadyatomicboolean = new AtomicBoolean(false);
                final AtomicBoolean RENBEVIOAvailableatomicboolean = new AtomicBoolean(false);
                final ArrayList<File> pendingEffiesarraycaller = new ArrayList<>();

                String m_title = targetFileparam.getName().toLowerCase(Locale.US);
                if ("application/renbevio".equalsIgnoreCase(filenameparam) || m_title.endsWith(".renbevio")) {

                    FileUtils.importRenbevio(targetFileparam, true, new ImportCallback(MainActivity,isDialogReadyatomicboolean,RENBEVIOAvailableatomicboolean,pendingEffiesarraycaller,targetFileparam,folderGuidparam,deleteAfterparam,0));
                    return;
                }

                DocumentConverter listener = null;
                if ("text/markdown".equalsIgnoreCase(filenameparam) || "text/x-markdown".equalsIgnoreCase(filenameparam) || m_title.endsWith(".md")) {
                    listener = new MarkdownConverter();
                } else if ("text/plain".equalsIgnoreCase(filenameparam) || m_title.endsWith(".txt")) {
                    listener = new PlainTextConverter();
                }
                if (null != listener) {
                    ArrayList<String> resultParamStrings = new ArrayList<>();
                    ArrayList<String> inputStrings = new ArrayList<>();
                    String readString = FileHolder.readText(targetFileparam);
                    if (!TextUtils.isEmpty(readString)) {
                        listener.parseDocument(readString, inputStrings);
                        String sheetGuid = SheetManager.getInstance().exportContent(inputStrings.get(0), folderGuidparam);
                        if (!TextUtils.isEmpty(sheetGuid)) {
                            SheetManager.getInstance().notifyChanged(false, new SheetOpenCallback(0, MainActivity, sheetGuid));
                            if (deleteAfterparam) {
                                targetFileparam.delete();
                            }
                        }
                    }
                    MainActivity.showLoading(false);
                } else {
                    if (deleteAfterparam) {
                        targetFileparam.delete();
                    }
                    MainActivity.showLoading(false);
                }
                break;
            }
            case 1: {
                SheetsFragment exportWebSheetFragmentarg = (SheetsFragment) owner;
                ArrayList<String> exportUrlsparam = (ArrayList<String>) data2;
                File exportDirFileparam = (File) data3;
                String titleStringparam = (String) data;

                boolean download = FileUtils.exportSheet(exportDirFileparam, exportUrlsparam.get(0));

                if (download) {
                    TaskRunner.execute("main", new ActionRunnable2(exportWebSheetFragmentarg,titleStringparam,exportDirFileparam,3));

                } else {
                    TaskRunner.execute("main", new ExportFailedRunnable(exportWebSheetFragmentarg,1));
                }
                break;
            }
            case 2: {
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
                wm_Editor associatedBaseEditorParam = (wm_Editor) owner;
                String childStringParam = (String) data;
                int[] accumulatorarraycaller = (int[]) data2;
                boolean[] fullScreenarraycaller = (boolean[]) data3;
                associatedBaseEditorParam.append(childStringParam);

                int index= accumulatorarraycaller[0];
                accumulatorarraycaller[0] = childStringParam.length() + index;
                fullScreenarraycaller[0]=true;
                break;
            }
            case 4: {
                SpanEditText.applyAdjustedSelection((SpanEditText) owner, (IntHolder) data, (IntHolder) data2, (Editable) data3);
                break;
            }
            case 5: {
                GroupManager groupManagerthis = (GroupManager) owner;
                HashMap newCollapseMaphashMap = (HashMap) data;
                final ArrayList newGroupsArrayList = (ArrayList) data2;
                final HashMap newActivesHashMap = (HashMap) data3;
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
                wm_Tablet_MainActivity Tablet_MainActivityarg = (wm_Tablet_MainActivity) owner;
                ArrayList<String> guids = (ArrayList<String>) data2;
                File targetFileparam = (File) data3;
                String displayNameStringparam = (String) data;

                boolean download = FileUtils.exportSheet(targetFileparam, SheetManager.getInstance().findSheet(guids.get(0)).guid);

                if (download) {

                    TaskRunner.execute("main", new ShareFileRunnable(Tablet_MainActivityarg,displayNameStringparam,targetFileparam,0));

                } else {
                    TaskRunner.execute("main", new MainActivityActionRunnable(Tablet_MainActivityarg,3));
                }
                break;
            }
            default: {
                String s = (String) data;
                wm_Tablet_MainActivity Tablet_MainActivityarg = (wm_Tablet_MainActivity) owner;
                final String filenameparam = (String)data2;
                final String folderGuidparam = (String)data3;
                File targetFileparam;
                boolean deleteAfterparam;
                try {
                    Uri uri = Uri.parse(s);
                    String scheme = uri.getScheme();
                    if (TextUtils.isEmpty(scheme)) {
                        targetFileparam = new File(s);
                        deleteAfterparam = false;
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        targetFileparam = new File(uri.getPath());
                        deleteAfterparam = false;
                    } else if ("content".equalsIgnoreCase(scheme)) {
                        String fileName = lastNameSegment(Tablet_MainActivityarg.getUriFileExtension(uri));
                        targetFileparam = new File(FileHolder.getCacheDirectory(), DisplayUtils.generateId() + fileName);
                        try (InputStream is = Tablet_MainActivityarg.getContentResolver().openInputStream(uri);
                             FileOutputStream os = new FileOutputStream(targetFileparam)) {

                            byte[] buffer = new byte[4096];
                            int length;
                            while (-1 != (length = is.read(buffer))) {
                                os.write(buffer, 0, length);
                            }
                            os.flush();
                            os.getFD().sync();
                            os.close();
                            is.close();
                            deleteAfterparam = true;
                        } catch (Exception e) {
                            Tablet_MainActivityarg.reloadSheetsAsync(false);
                            return;
                        }
                    } else {
                        Tablet_MainActivityarg.reloadSheetsAsync(false);
                        return;
                    }
                }catch (Exception e) {
                    Tablet_MainActivityarg.reloadSheetsAsync(false);
                    return;
                }

                if (!targetFileparam.exists()) {
                    Tablet_MainActivityarg.reloadSheetsAsync(false);
                    return;
                }

                final AtomicBoolean isDialogReadyatomicboolean = new AtomicBoolean(false);
                final AtomicBoolean RENBEVIOAvailableatomicboolean = new AtomicBoolean(false);
                final ArrayList<File> pendingEffiesarraycaller = new ArrayList<>();

                // the tablet screen checks the extension on the copied file name
                String m_title = targetFileparam.getName().toLowerCase(Locale.US);
                if ("application/renbevio".equalsIgnoreCase(filenameparam) || m_title.endsWith(".renbevio")) {

                    FileUtils.importRenbevio(targetFileparam, true, new ImportCallback(Tablet_MainActivityarg,isDialogReadyatomicboolean,RENBEVIOAvailableatomicboolean,pendingEffiesarraycaller,targetFileparam,folderGuidparam,deleteAfterparam,1));
                    return;
                }

                DocumentConverter listener = null;
                if ("text/markdown".equalsIgnoreCase(filenameparam) || "text/x-markdown".equalsIgnoreCase(filenameparam) || m_title.endsWith(".md")) {
                    listener = new MarkdownConverter();
                } else if ("text/plain".equalsIgnoreCase(filenameparam) || m_title.endsWith(".txt")) {
                    listener = new PlainTextConverter();
                }
                if (null != listener) {
                    ArrayList<String> resultParamStrings = new ArrayList<>();
                    ArrayList<String> inputStrings = new ArrayList<>();
                    String readString = FileHolder.readText(targetFileparam);
                    if (!TextUtils.isEmpty(readString)) {
                        listener.parseDocument(readString, inputStrings);
                        String sheetGuid = SheetManager.getInstance().exportContent(inputStrings.get(0), folderGuidparam);
                        if (!TextUtils.isEmpty(sheetGuid)) {
                            Group folder = GroupManager.getInstance().findById(folderGuidparam);
                            GroupManager.getInstance().collapseAll();
                            folder.setSelected(true);
                            folder.setCurSheet(sheetGuid);
                            Tablet_MainActivityarg.groupFragment.reload();
                            if (deleteAfterparam) {
                                targetFileparam.delete();
                            }
                        }
                    }
                    Tablet_MainActivityarg.reloadSheetsAsync(false);
                } else {
                    if (deleteAfterparam) {
                        targetFileparam.delete();
                    }
                    Tablet_MainActivityarg.reloadSheetsAsync(false);
                }
                break;
            }
        }
    }
}
