/*
 * Packs a deferred action into a Runnable: the constructor stores an integer code, a target and an
 * argument, and run() later casts both to the types that code's branch expects and does that
 * branch's work. Instances are queued through TaskRunner.execute on named threads, and several
 * branches queue further runnables themselves, so one action can continue on another thread. For
 * example, code 10 draws and saves an invite card and then queues code 11 on the main thread to
 * announce and register the saved file. The pairing of code with target and argument types is not
 * checked, so a mismatch shows up only as a ClassCastException when run() executes.
 */
package androidx.browser.trusted;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend;

import app.ai.AiChatManager;
import app.editor.ui.AiMenuItem;
import app.editor.ui.EditorListener;
import app.editor.ui.KeyboardHeightPopup;
import app.editor.ui.AnchorIcon;
import app.editor.ui.BulletItem;
import app.editor.ui.TextRange;
import app.diagram.edge.ClickRegion;
import app.diagram.edge.EditorCallback;
import app.events.SettingsEvent;
import app.identity.IdentityProvider;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.GroupTask;
import app.sheet.Sheet;
import app.sheet.SheetActionTask;
import app.sheet.SheetManager;
import app.sheet.SheetsChangeListener;
import app.span.AttachmentSpan;
import app.span.ChipSpan;
import app.sync.ActivityLifecycleTracker;
import app.sync.BitmapUtils;
import app.sync.FileHolder;
import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.sync.SyncManager;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.ui.ActionRunnable2;
import app.ui.BackgroundTask;
import app.ui.SheetsFragment;
import app.webview.DispatchWebViewClient;

import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_EmailBindActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_SearchActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.wm_Application;

import export.ImageRenderer;
import export.WebViewHtmlRenderer;

import org.greenrobot.eventbus.EventBus;

import markdown.AiThinkingBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import pro.renbevio.android.R;

// Runs one of several deferred actions, chosen by code, on target with argument.
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(). Codes 2, 3 and 6-28 have their own branch; any other value runs
     * the default GroupManager branch.
     */
    public final int code;

    /**
     * Object the chosen branch acts on; run() casts it to the type that code expects, so a wrong
     * pairing fails when the runnable runs, not when it is built.
     */
    public final Object target;
    /**
     * Payload for the branch, cast the same way. Most branches dereference it directly; only code
     * 8 (the Intent) and the default branch (the listener) test it for null.
     */
    public final Object argument;

    /**
     * Stores the three values unchanged; nothing is checked or run until run() is called.
     */
    public DispatchRunnable(int code, Object target, Object argument) {
        this.code = code;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Each case casts target and argument once and performs one action. Some cases end with return
     * rather than break, which has the same effect because nothing follows the switch.
     */
    @Override
    public final void run() {
        switch (this.code) {
            // Codes 2 and 3 hand the argument to the library callback held in target.
            case 2:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                break;
            case 3:
                ((SidecarWindowBackend.WindowLayoutChangeCallbackWrapper) this.target).getCallback().accept((WindowLayoutInfo) this.argument);
                break;
            case 6:
                wm_EditorActivity activity = (wm_EditorActivity) this.target;
                String type = (String) this.argument;
                // The bundle tells the privacy screen which AI action was requested and sets
                // need_show_ai_input to false.
                Bundle bundle = new Bundle();
                bundle.putString("ai_running_type", type);
                bundle.putBoolean("need_show_ai_input", false);
                // 7002 goes in the same position of launchActivityWithExtras that code 12 fills
                // with 0.
                activity.launchActivityWithExtras(activity, wm_AIPrivacyActivity.class, bundle, 7002);
                break;
            case 7:
                wm_EmailBindActivity activity2 = (wm_EmailBindActivity) this.target;
                String email = (String) this.argument;
                // Loading is cleared and the email stored on the shared AccountManager before the
                // screen closes.
                activity2.setLoading(false);
                AccountManager.getInstance().setEmail(email);
                activity2.finish();
                break;
            case 8:
                wm_LoginActivity activity3 = (wm_LoginActivity) this.target;
                Intent intent = (Intent) this.argument;
                // A null Intent means no login result was delivered, and it is reported as a plain
                // login error.
                if (intent != null) {
                    String succ = intent.getStringExtra("succ");
                    String token = intent.getStringExtra("token");
                    String userId = intent.getStringExtra("user_id");
                    String deviceOver = intent.getStringExtra("device_over");
                    // Only a succ extra equal to "1" counts as success, and "1".equals keeps a
                    // missing extra from throwing. On success the token and user id go to an
                    // ActionRunnable2 with code 2, queued on the main thread.
                    if ("1".equals(succ)) {
                        IdentityProvider.getBackupProvider().getClass();
                        TaskRunner.execute("main", new ActionRunnable2((Object)activity3, (Object)token, (Object)userId, 2));
                        return;
                    }
                    // On failure, a device_over extra of "1" gives showLoginError(true); any other
                    // value, including a missing extra, gives showLoginError(false).
                    activity3.showLoginError("1".equals(deviceOver));
                    return;
                }
                activity3.showLoginError(false);
                return;
            case 9:
                SheetsFragment fragment = (SheetsFragment) this.target;
                Group group = (Group) this.argument;
                
                // Navigation happens only when SheetManager's sheet list is empty; otherwise this
                // branch does nothing.
                if (SheetManager.getInstance().sheets.size() <= 0) {
                    // The host decides what navigation means. The sheets screen opens the group by
                    // guid, and any other host is cast to the search screen and finishes with that
                    // guid.
                    if (fragment.getActivity() instanceof wm_SheetsActivity) {
                        ((wm_SheetsActivity)fragment.requireActivity()).openGroup(group.getGuid());
                    } else {
                        ((wm_SearchActivity)fragment.requireActivity()).finishWithGuid(group.getGuid());
                    }
                }
                break;
            case 10:
                wm_InviteActivity activity5 = (wm_InviteActivity) this.target;
                String inviteCode = (String) this.argument;
                
                // The frame image sets the size of the output, so its width and height drive most
                // positions below.
                Bitmap frameBmp = SheetActionTask.decodeAsset("assets/invite_card_img.png");
                Bitmap codeBgBmp = SheetActionTask.decodeAsset("assets/invite_card_code_img.png");
                Bitmap lineBgBmp = SheetActionTask.decodeAsset("assets/invite_card_line_img.png");
                Bitmap avatarBmp = AccountManager.getInstance().getAvatar();
                // The QR code's real width and height are read back below rather than assumed.
                Bitmap qrCodeBmp = BitmapUtils.createQrCode(240, 5, "https://www.app.example/invited/");
                
                int bgWidth = frameBmp.getWidth();
                int bgHeight = frameBmp.getHeight();
                
                // The card is drawn on a fresh ARGB_8888 bitmap the size of the frame. The frame
                // is painted first so every later layer sits on top of it.
                Bitmap mainBmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mainBmp);
                
                canvas.drawBitmap(frameBmp, 0.0f, 0.0f, (Paint)null);
                
                TextPaint textPaint = new TextPaint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(Color.WHITE);
                float textSizePx = 40.0f;
                textPaint.setTextSize(textSizePx);
                
                // With CENTER alignment the x coordinate is the text's midpoint, so half the width
                // centres the tip. The baseline sits at 48% of the height, for example 960 px on a
                // 2000 px frame.
                canvas.drawText(activity5.getString(R.string.card_tips), (((float)bgWidth) / 2.0f), (((float)bgHeight) * 0.48f), textPaint);
                
                // This left edge centres the code background: a 1080 px frame with a 600 px
                // background gives (1080 - 600) / 2 = 240.
                float centerX = (((float)bgWidth) - (float)codeBgBmp.getWidth()) / 2.0f;
                float y1 = 730.0f;
                canvas.drawBitmap(codeBgBmp, centerX, y1, (Paint)null);
                
                TextPaint inviteTextPaint = new TextPaint();
                inviteTextPaint.setTextAlign(Paint.Align.CENTER);
                inviteTextPaint.setTypeface(ReadingSettings.getInstance().monoTypeface);
                inviteTextPaint.setColor(Color.BLACK);
                float inviteTextSize = 85.0f;
                inviteTextPaint.setTextSize(inviteTextSize);
                
                // The invite code's baseline is 60% of the way down the code background: a 200 px
                // tall background puts it at 730 + 120 = 850.
                canvas.drawText(inviteCode, (((float) bgWidth) / 2.0f), (((float) codeBgBmp.getHeight()) * 0.6f) + y1, (Paint) inviteTextPaint);
                
                float linePos = (((float)bgWidth) - (float)lineBgBmp.getWidth()) / 2.0f;
                // The separator is drawn 60 px below the bottom of the code background, because
                // that background starts at 730.
                float filePos = (float) (codeBgBmp.getHeight() + 790);
                canvas.drawBitmap(lineBgBmp, linePos, filePos, (Paint)null);
                
                // save and restore bracket the clip so the rounded clip applies only to the
                // avatar, not to the QR code and text drawn later.
                canvas.save();
                
                Path imageClipPath = new Path();
                int xSize = 60;
                // The avatar box is 120 by 120 px at (80, 1000). Corner radii of 60, half the
                // side, turn the clip into a circle.
                Rect avatarRect = new Rect(80, 1000, 80 + (xSize * 2), 1000 + (xSize * 2));
                imageClipPath.addRoundRect((RectF)new RectF(avatarRect), (float)xSize, (float)xSize, Path.Direction.CW);
                canvas.clipPath(imageClipPath);
                
                // The whole avatar is scaled into the box regardless of its own size or aspect
                // ratio.
                Rect srcRect = new Rect(0, 0, avatarBmp.getWidth(), avatarBmp.getHeight());
                canvas.drawBitmap(avatarBmp, srcRect, avatarRect, (Paint) null);
                
                canvas.restore();
                
                // The QR code keeps its own size and is right-aligned with an 80 px margin,
                // matching the avatar's left margin. A 1080 px frame and a 240 px code give left =
                // 1080 - 80 - 240 = 760.
                int qrLeft = bgWidth - 80 - qrCodeBmp.getWidth();
                Rect qrRect = new Rect(qrLeft, 1000, bgWidth - 80, qrCodeBmp.getHeight() + 1000);
                Rect qrSrcRect = new Rect(0, 0, qrCodeBmp.getWidth(), qrCodeBmp.getHeight());
                
                canvas.drawBitmap(qrCodeBmp, qrSrcRect, qrRect, (Paint) null);
                
                TextPaint nameTextPaint = new TextPaint();
                nameTextPaint.setTextSize(50.0f);
                nameTextPaint.setColor(Color.rgb(251, 241, 90));
                
                int spaceSize = 15;
                // The name fills the gap between avatar and QR code, with 15 px padding on each
                // side, within the avatar's vertical band.
                Rect nameRect = new Rect((avatarRect.right + spaceSize), avatarRect.top, (qrRect.left - spaceSize), avatarRect.bottom);
                String username = AccountManager.getInstance().getUsername();
                // The name is wrapped to that width, capped at two lines and ellipsized at the end
                // when longer.
                StaticLayout.Builder layoutBuilder = StaticLayout.Builder.obtain(username, 0, username.length(), nameTextPaint, (int) Math.floor(nameRect.width()));
                layoutBuilder.setEllipsize(TextUtils.TruncateAt.END).setMaxLines(2);
                
                StaticLayout nameLayout = layoutBuilder.build();
                
                canvas.save();
                // A layout shorter than the band is centred vertically, so a 60 px layout in the
                // 120 px band moves down 30 px. A taller one is pinned to the top.
                if (nameLayout.getHeight() < nameRect.height()) {
                    float left1 = nameRect.left;
                    float top1 = nameRect.top + ((nameRect.height() - (float)nameLayout.getHeight()) / 2.0f);
                    canvas.translate(left1, top1);
                } else {
                    canvas.translate(nameRect.left, nameRect.top);
                }
                nameLayout.draw(canvas);
                
                canvas.restore();
                
                String inviteDescText = activity5.getString(R.string.pro_invites_you);
                
                // The description reuses the tip paint (white, 40 px, centred), is capped at two
                // lines, and is drawn below the avatar with the same 15 px gap.
                int descWidth = nameRect.right - (avatarRect.left + spaceSize);
                StaticLayout.Builder descLayoutBuilder = StaticLayout.Builder.obtain(inviteDescText, 0, inviteDescText.length(), (TextPaint) textPaint, (int) Math.floor(descWidth));
                descLayoutBuilder.setMaxLines(2);
                StaticLayout descLayout = descLayoutBuilder.build();
                
                float translateX = (descWidth / 2.0f);
                int translateY = avatarRect.bottom + spaceSize;
                
                canvas.save();
                canvas.translate((translateX + (avatarRect.left + spaceSize)), (float)translateY);
                descLayout.draw(canvas);
                canvas.restore();
                
                // The tip paint is reused at 36 px for the footer, whose baseline sits 36 px above
                // the bottom edge.
                textPaint.setTextSize(36.0f);
                
                String cardHomeUrl = activity5.getString(R.string.card_home_url, "app.example");
                int bottomMargin = bgHeight - 36;
                canvas.drawText(cardHomeUrl, (((float)bgWidth) / 2.0f), (float) bottomMargin, (Paint)textPaint);
                
                // Each source bitmap, including the avatar from AccountManager, is recycled once
                // drawn. Only mainBmp stays alive until it is written.
                frameBmp.recycle();
                codeBgBmp.recycle();
                lineBgBmp.recycle();
                avatarBmp.recycle();
                qrCodeBmp.recycle();
                
                // The card goes to the public Pictures directory, which is created if it does not
                // exist.
                File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!pictureDir.exists()) {
                    pictureDir.mkdirs();
                }
                
                String fileName = androidx.activity.result.StringConcatUtils.l("IMG_", inviteCode, ".jpeg");
                File outFile = new File(pictureDir, fileName);
                
                // The stream writes to the File returned by FileHolder.uniqueFile, not to outFile
                // itself. That returned File is the one passed on to code 11.
                File holder = FileHolder.uniqueFile(outFile, " ", "");
                try (FileOutputStream out = new FileOutputStream(holder)) {
                    // The JPEG is written at quality 100. Flushing and syncing the descriptor put
                    // the bytes on storage before code 11 reads the file's length.
                    mainBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.getFD().sync();
                    out.close();
                    // mainBmp is recycled whether or not the write succeeds. Any exception skips
                    // the saved toast and the media registration, and shows the error instead.
                    mainBmp.recycle();
                    
                    // The saved toast and the media registration are queued as code 11 on the main
                    // thread, with the written file as argument.
                    TaskRunner.execute("main", new DispatchRunnable(11, activity5, holder));
                } catch (Exception e) {
                    mainBmp.recycle();
                    // The error toast is posted through runOnUiThread because this branch may not
                    // be running on the UI thread.
                    activity5.runOnUiThread(() -> Toast.makeText(activity5, e.toString(), 0).show());
                }
                break;
            case 11:
                Context context = (wm_InviteActivity) this.target;
                File file = (File) this.argument;
                context.getClass();
                // The toast confirms the save, then the file is made visible to media apps in a
                // way that depends on the API level.
                Toast.makeText(context, R.string.saved, 0).show();

                // Above API 28 the file goes to MediaScannerConnection.scanFile with an explicit
                // JPEG MIME type and no completion callback, and the branch returns.
                if (Build.VERSION.SDK_INT > 28) {
                    MediaScannerConnection.scanFile(context, new String[] {
                            file.toString()
                    }, new String[] {
                            "image/jpeg"
                    }, null);
                    return;
                }

                // On API 28 and below, an image row is inserted into MediaStore by hand. It uses
                // the current time for the taken, modified and added dates and puts the absolute
                // path in _data.
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put("title", file.getName());
                contentValues.put("_display_name", file.getName());
                contentValues.put("mime_type", "image/jpeg");
                contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("date_modified", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("date_added", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("orientation", Integer.valueOf(0));
                String absolutePath = file.getAbsolutePath();
                contentValues.put("_data", absolutePath);
                // _size reads the file length at this moment, which relies on code 10 having
                // synced the stream before queuing this code.
                contentValues.put("_size", Long.valueOf(file.length()));
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE").setData(Uri.fromFile(file));
                break;
            case 12:
                wm_SubscribeActivity activity6 = (wm_SubscribeActivity) this.target;
                HashMap<String, String> map = (HashMap) this.argument;
                // The payment result is read by key; a missing status, or any status other than
                // "1", leaves the screen untouched.
                String status = (String) map.get("status");
                String parity_code = (String) map.get("commodity_price");
                if (status != null && status.equals("1")) {
                    String order_code = (String) map.get("order_sn");
                    // The order number must be one of the active tasks and also equal to lastUrl.
                    // Results for any other order are ignored, and the contains check
                    // short-circuits before lastUrl is read.
                    if (activity6.activeTasks.contains(order_code) && activity6.lastUrl.equals(order_code)) {
                        // Clearing the tasks and lastUrl means a repeated success for the same
                        // order fails the contains check above and does nothing. The refresh timer
                        // is cancelled as well.
                        activity6.activeTasks.clear();
                        activity6.lastUrl = null;
                        Timer timer = activity6.refreshTimer;
                        if (timer != null) {
                            timer.cancel();
                            activity6.refreshTimer = null;
                        }
                        activity6.getClass();
                        // After a confirmed payment, the shared SyncManager gets wasOffline,
                        // reloaded and dirty all set to true.
                        SyncManager.getInstance().wasOffline = true;
                        SyncManager.getInstance().reloaded = true;
                        SyncManager.getInstance().dirty = true;
                        Toast.makeText(activity6, R.string.paysucc, 0).show();
                        // Unless state is 1, the help screen opens on the privilege page before
                        // this screen finishes.
                        if (activity6.state != 1) {
                            Bundle b = new Bundle();
                            b.putString("link", "https://www.app.example/privilege/");
                            b.putString("title", activity6.getString(R.string.settings_invitation));
                            activity6.launchActivityWithExtras(activity6, wm_HelpActivity.class, b, 0);
                        }
                        activity6.finish();
                    }
                }
                break;
            case 13:
                AiChatManager manager = (AiChatManager) this.target;
                String filePath = (String) this.argument;
                // The manager's callbackRef is used as a map from path to thinking block. The
                // event is posted only when an entry existed, so a second call for the same path
                // does nothing.
                HashMap<String, AiThinkingBlock> callbackMap = (HashMap) manager.callbackRef;
                if (callbackMap.get(filePath) != null) {
                    callbackMap.remove(filePath);
                    // The event carries removeBlock set to true and the path as guid, and is
                    // posted on the default EventBus.
                    SettingsEvent filePathEvent = new SettingsEvent();
                    filePathEvent.removeBlock = true;
                    filePathEvent.guid = filePath;
                    EventBus.getDefault().post(filePathEvent);
                }
                break;
            case 14:
                ActivityLifecycleTracker tracker = (ActivityLifecycleTracker) this.target;
                Reference reference = (WeakReference) this.argument;
                // The stopped notice is skipped while an external activity is on top. If the weak
                // reference has already been cleared, handleStopped receives null.
                if (!ActivityLifecycleTracker.isExternalActivityOnTop()) {
                    tracker.handleStopped((Activity)reference.get());
                }
                break;
            case 15:
                SessionState state = (SessionState) this.target;
                String token = (String) this.argument;
                // The token is appended to the session's pending queue; duplicates are not
                // filtered here.
                state.pendingQueue.add(token);
                break;
            case 16:
                wm_Editor editor = (wm_Editor) this.target;
                Sheet sheet = (Sheet) this.argument;
                editor.set_sheet(sheet);
                break;
            case 17:
                wm_Editor editor2 = (wm_Editor) this.target;
                TextRange range = (TextRange) this.argument;
                // The selection collapses to range.start, with both ends equal, and is then
                // scrolled into view.
                editor2.setSelectionSafe(range.start, range.start);
                editor2.scrollToSelection();
                break;
            case 18:
                wm_Editor editor3 = (wm_Editor) this.target;
                StringBuilder textBuilder = (StringBuilder) this.argument;
                editor3.insertMarkdown(textBuilder.toString(), false);
                break;
            case 19:
                wm_Editor editor4 = (wm_Editor) this.target;
                BulletItem request = (BulletItem) this.argument;
                editor4.toggleTask(request);
                break;
            case 20:
                wm_Editor editor5 = (wm_Editor) this.target;
                AnchorIcon request2 = (AnchorIcon) this.argument;
                // The listener is held weakly; if it is missing or already collected, the table
                // edit request is dropped.
                if (editor5.listenerRef != null && editor5.listenerRef.get() != null) {
                    ((EditorListener)editor5.listenerRef.get()).editTableAt(request2.position, request2.table);
                }
                break;
            case 21:
                wm_Editor editor6 = (wm_Editor) this.target;
                AiMenuItem item = (AiMenuItem) this.argument;
                // The menu item's fields are reused by type: title carries the path or label text,
                // and top carries the index passed to setLabelAt.
                String path = item.title;
                int type2 = item.type;
                int someIndex = item.top;
                // Type 0 relabels through the listener, types 1 and -1 both select the range of
                // that type, 2 removes it, and -2 dismisses the popup. Any other type does
                // nothing.
                if (type2 == 0) {
                    if (editor6.listenerRef != null && editor6.listenerRef.get() != null) {
                        ((EditorListener)editor6.listenerRef.get()).setLabelAt(someIndex, path);
                    }
                } else if (type2 == 1) {
                    editor6.selectRangeOfType(path);
                } else if (type2 == 2) {
                    editor6.removeArticle(path);
                } else if (type2 == -1) {
                    editor6.selectRangeOfType(path);
                } else if (type2 == -2 && editor6.listenerRef != null && editor6.listenerRef.get() != null) {
                    ((EditorListener)editor6.listenerRef.get()).dismissPopup();
                }
                break;
            case 22:
                wm_Editor editor7 = (wm_Editor) this.target;
                AttachmentSpan span = (AttachmentSpan) this.argument;
                AiThinkingBlock model = span.model;
                String result = model.alt;
                String query = model.query;
                // A null query becomes an empty key, so it takes the same path as an empty one.
                String lastLoadedKey = "";
                if (query != null) {
                    lastLoadedKey = query;
                }
                // The editor is marked dirty before either path runs.
                editor7.dirty = true;
                // With a key, the stored messages for it are loaded. Only a non-empty history
                // queues a BackgroundTask on the main thread with the alt text, the messages and
                // the last assistant reply. Without a key, the alt text goes to syncConversation
                // instead.
                if (!TextUtils.isEmpty(lastLoadedKey)) {
                    AiChatManager manager5 = AiChatManager.getInstance();
                    String cacheKey = lastLoadedKey;
                    manager5.getClass();
                    if (!TextUtils.isEmpty(cacheKey)) {
                        ArrayList messages = AiChatManager.loadMessages(cacheKey);
                        if (!messages.isEmpty()) {
                            String reply = AiChatManager.lastAssistantReply(messages);
                            TaskRunner.execute("main", new BackgroundTask(manager5, result, messages, reply));
                        }
                    }
                } else {
                    AiChatManager manager6 = AiChatManager.getInstance();
                    String path3 = result;
                    manager6.getClass();
                    AiChatManager.syncConversation(path3);
                }
                break;
            case 23:
                wm_Editor editor8 = (wm_Editor) this.target;
                ChipSpan span5 = (ChipSpan) this.argument;
                // The whole chip is selected from its current span bounds in the editor content. A
                // span no longer attached reports -1 for both bounds.
                int start = editor8.content.getSpanStart(span5);
                editor8.setSelectionSafe(start, editor8.content.getSpanEnd(span5));
                break;
            case 24:
                KeyboardHeightPopup popup = (KeyboardHeightPopup) this.target;
                View view = (View) this.argument;
                // The popup is anchored to the view with gravity 0 at offset (0, 0).
                popup.showAtLocation(view, 0, 0, 0);
                break;
            case 25:
                WebViewHtmlRenderer renderer = (WebViewHtmlRenderer) this.target;
                String text = (String) this.argument;
                WebView view5 = renderer.webView;
                // Cache and history are cleared and cache mode 2 (LOAD_NO_CACHE) is set, so each
                // render starts from a fresh WebView state.
                view5.clearCache(true);
                view5.clearHistory();
                // JavaScript is enabled and database and DOM storage are off. File access is
                // allowed, but file URLs cannot read other files or other origins.
                view5.getSettings().setJavaScriptEnabled(true);
                view5.getSettings().setLoadWithOverviewMode(true);
                view5.getSettings().setUseWideViewPort(true);
                view5.getSettings().setCacheMode(2);
                view5.getSettings().setDatabaseEnabled(false);
                view5.getSettings().setDomStorageEnabled(false);
                view5.getSettings().setAllowFileAccess(true);
                view5.getSettings().setAllowFileAccessFromFileURLs(false);
                view5.getSettings().setAllowUniversalAccessFromFileURLs(false);
                // Wide viewport, overview mode and a 100% initial scale lay the page out at its
                // full width.
                view5.setInitialScale(100);
                // The client is attached before loading so it sees this load; it receives code 4
                // and the renderer.
                view5.setWebViewClient(new DispatchWebViewClient(4, renderer));
                // The processed HTML is loaded with the asset folder as base URL, so relative
                // references resolve to bundled assets.
                renderer.webView.loadDataWithBaseURL("file:///android_asset/", renderer.processText(text), "text/html", "UTF-8", "");
                break;
            case 26:
                ImageRenderer renderer2 = (ImageRenderer) this.target;
                Bitmap imageBitmap = (Bitmap) this.argument;
                ImageRenderer localRenderer = renderer2;
                // The bitmap is written to a temp file as a JPEG at quality 80. A failed write
                // deletes the file, so whether it exists afterwards tells success from failure.
                File tempFile = FileHolder.createTempFile();
                try (FileOutputStream fileOut = new FileOutputStream(tempFile)) {
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOut);
                    fileOut.flush();
                    fileOut.getFD().sync();
                    fileOut.close();
                }
                catch (Exception ignored) {
                    tempFile.delete();
                }
                // The bitmap is recycled in both outcomes. The renderer then receives the file's
                // path, or null if the write failed.
                imageBitmap.recycle();
                if (tempFile.exists()) {
                    localRenderer.finish(tempFile.getAbsolutePath());
                } else {
                    localRenderer.finish(null);
                }
                break;
            case 27:
                wm_MindMapView view6 = (wm_MindMapView) this.target;
                ClickRegion region = (ClickRegion) this.argument;
                int action = region.action;
                // Action 2 submits the region's text and action 1 shares it as a link through the
                // view's listener; other actions are ignored.
                if (action == 2) {
                    ((EditorCallback)view6.listener.get()).onTextSubmitted(region.text);
                } else if (action == 1) {
                    ((EditorCallback)view6.listener.get()).onShareLink(region.text);
                }
                break;
            case 28:
                GroupManager manager7 = (GroupManager) this.target;
                ArrayList<Group> groups = (ArrayList) this.argument;
                // pendingIds is copied into a new set, so the group-thread task works on a
                // snapshot that later changes to the manager's set do not affect.
                HashSet<Group> groupSet = new HashSet<>(manager7.pendingIds);
                // ActionRunnable2 with code 13 is queued on the named group thread with the groups
                // and that snapshot.
                TaskRunner.execute("co.renbevio.android.group_thread", new ActionRunnable2(manager7, groups, groupSet, 13));
                break;
            default:
                // Any code without its own case lands here, so its target must be a GroupManager
                // and its argument a SheetsChangeListener or null.
                GroupManager manager2 = (GroupManager) this.target;
                SheetsChangeListener listener = (SheetsChangeListener) this.argument;
                // A listener, if given, is notified synchronously before the group task is queued.
                if (listener != null) {
                    listener.onChanged();
                }
                // The same kind of pendingIds snapshot as code 28 is handed to a GroupTask with
                // code 4 on the group thread.
                HashSet<Group> groupSet2 = new HashSet<>(manager2.pendingIds);
                TaskRunner.execute("co.renbevio.android.group_thread", new GroupTask(manager2, groupSet2, 4));
                break;
        }
    }
}
