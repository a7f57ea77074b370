/*
 * Renders the sheets named in the launch extras into an image with a chosen template, then lets
 * the user save that image to the public Pictures folder or hand it to other apps. onPostSetup
 * checks the extras, builds the sheets' JSON and a file-safe title, and starts a RenderTask on
 * TaskRunner that draws into the hidden second WebView and reports to an
 * ExportPreviewResultHandler. Saving and sharing both go through saveFile, which may first ask for
 * storage permission, and then saveToPictures, which copies imageFile, counts the export and
 * registers the copy with the media index. The fields title, templateIndex, imageFile and
 * showToast are read by these later steps, so they must be set before a save or share runs.
 */
package co.renbevio.android.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.StringConcatUtils;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import app.identity.IdentityProvider;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.TaskRunner;
import app.sync.WeChatLoginHandler;
import app.theme.ThemeManager;
import app.ui.ExportPreviewResultHandler;
import app.ui.ExportShareClickListener;
import app.ui.NoOpWebViewClient;
import app.ui.ThemedActivity;

import export.PageInfo;
import export.RenderRegistry;
import export.RenderTask;

import app.io.FileCopier;

import pro.renbevio.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class wm_ExportPreviewActivity extends ThemedActivity {
    public static final int defaultValue = 0;
    public WebView previewWebView;
    public WebView exportWebView;
    public ProgressBar loadingBar;
    /**
     * Rendered image that saveToPictures copies from; nothing in this class assigns it, and while
     * it is null saveToPictures returns null, so nothing is saved or shared.
     */
    public File imageFile;
    /**
     * Decides whether saveToPictures shows the saved toast: saveToGallery sets it to true and
     * shareImage to false, so a share only opens the chooser.
     */
    public boolean showToast;
    public PageInfo template;
    public String title;
    /**
     * Sheet guids from the export_sheet_guids extra; null or empty stops the export in
     * onPostSetup.
     */
    public ArrayList sheetGuids;
    /**
     * Index into FileHolder's list that picks the template; it is also passed to the export
     * counter, and when it is zero or more saveToGallery looks up the backup provider.
     */
    public int templateIndex;

    public ConstraintLayout menuView;
    public ImageView saveIcon;
    public TextView saveTitle;
    public ImageView wechatIcon;
    public TextView wechatTitle;
    public ImageView momentIcon;
    public TextView momentTitle;
    public ImageView moreIcon;
    public TextView moreTitle;

    public WeChatLoginHandler helper;
    /**
     * Last menu action chosen, 1 for share and 2 for save, set just before that action runs.
     */
    public int pendingAction;

    public final NoOpWebViewClient webViewClient = new NoOpWebViewClient();
    /**
     * Storage permission request used by saveFile on older platforms; the answer goes to an
     * ExportPreviewResultHandler tied to this activity, so saveFile itself saves nothing while the
     * request is pending.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        new ExportPreviewResultHandler(this)
    );

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_export_preview;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        previewWebView = (WebView) findViewById(R.id.webview);
        exportWebView = (WebView) findViewById(R.id.webview2);
        loadingBar = (ProgressBar) findViewById(R.id.loading_view);
        menuView = (ConstraintLayout) findViewById(R.id.preview_menu_view);

        LinearLayout saveButton = (LinearLayout) findViewById(R.id.btn_save);
        LinearLayout wechatButton = (LinearLayout) findViewById(R.id.btn_wechat);
        LinearLayout momentButton = (LinearLayout) findViewById(R.id.btn_moment);
        LinearLayout moreButton = (LinearLayout) findViewById(R.id.btn_more);

        // Wide viewport with overview mode scales the page to the view's width; file access lets
        // the preview load local files, and the cache is cleared so an earlier render is not
        // shown.
        WebSettings webSettings = previewWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        previewWebView.clearCache(true);
        previewWebView.setWebViewClient(webViewClient);

        // The share menu starts hidden; nothing in this class shows it again.
        menuView.setVisibility(View.GONE);

        // The second argument tells the shared listener which button was pressed: 0 save, 1
        // WeChat, 2 moments, 3 more.
        saveButton.setOnClickListener(new ExportShareClickListener(this, 0));
        wechatButton.setOnClickListener(new ExportShareClickListener(this, 1));
        momentButton.setOnClickListener(new ExportShareClickListener(this, 2));
        moreButton.setOnClickListener(new ExportShareClickListener(this, 3));

        saveIcon = (ImageView) findViewById(R.id.save_btn_icon);
        saveTitle = (TextView) findViewById(R.id.save_btn_title);
        wechatIcon = (ImageView) findViewById(R.id.wechat_btn_icon);
        wechatTitle = (TextView) findViewById(R.id.wechat_btn_title);
        momentIcon = (ImageView) findViewById(R.id.moment_btn_icon);
        momentTitle = (TextView) findViewById(R.id.moment_btn_title);
        moreIcon = (ImageView) findViewById(R.id.more_btn_icon);
        moreTitle = (TextView) findViewById(R.id.more_btn_title);
    }

    @Override
    public final void onPostSetup() {
        Bundle intentExtras = getIntent().getExtras();
        // Without extras the screen stays empty: no render starts and no error toast appears.
        if (intentExtras == null) return;

        sheetGuids = intentExtras.getStringArrayList("export_sheet_guids");
        templateIndex = intentExtras.getInt("template_index", 0);
        // A missing template_index extra falls back to index 0.
        template = FileHolder.getListInstance().getModel(templateIndex);

        // The preview is hidden before the checks, so a failed export leaves only the toast; the
        // loading bar appears only once every check passes.
        previewWebView.setVisibility(View.GONE);
        if (sheetGuids == null || sheetGuids.size() <= 0 || template == null) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            return;
        }

        SheetManager sheetManager = SheetManager.getInstance();
        // The same JSON feeds both the title extraction and the render task.
        String sheetsJson = SheetManager.toJson(sheetGuids);
        String extractedTitle = SheetManager.extractTitle(sheetsJson);
        // The sheets' title is made safe for a file name; when that leaves an empty string,
        // DisplayUtils supplies a default name instead.
        title = FileHolder.sanitizeFileName(extractedTitle);
        if (TextUtils.isEmpty(title)) {
            title = DisplayUtils.defaultFileName();
        }

        // Replace the VM policy with an empty one so file:// URIs can be handed to other apps
        StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(policyBuilder.build());
        policyBuilder.detectFileUriExposure();
        loadingBar.setVisibility(View.VISIBLE);

        RenderRegistry registry = RenderRegistry.getInstance();
        ExportPreviewResultHandler handler = new ExportPreviewResultHandler(this);
        // The render gets the template's limit, the hidden export WebView, the JSON and the title;
        // its result goes to a new ExportPreviewResultHandler, not back through this method.
        TaskRunner.execute(null, new RenderTask(registry, template.limit, exportWebView, sheetsJson, title, handler));
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        // Each call reads the current theme again, so the tints follow a theme switch whenever
        // refreshTheme runs.
        loadingBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));
        wechatIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
        saveIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
        momentIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
        moreIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
        wechatTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        saveTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        momentTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        moreTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    /**
     * Returns the saved copy in Pictures, or null when the copy failed, imageFile is null, or
     * storage permission is still being requested.
     */
    public final File saveFile() {
        File file = null;
        // Below SDK 30 writing to the public folder needs the write-storage permission; without it
        // the request is launched and null returned at once, so callers must treat null as not
        // saved.
        if (android.os.Build.VERSION.SDK_INT < 30) {
            if (!hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                return file;
            }
        }
        file = saveToPictures(imageFile, title);
        return file;
    }

    /**
     * Wraps imageFile for the WeChat SDK: the file becomes a content URI through FileProvider,
     * whose authority is the package name plus ".fileprovider", so package "a.b" gives
     * "a.b.fileprovider"; that authority must match a provider declared for the app or
     * getUriForFile throws. The WeChat package is granted access to that URI before the message
     * carrying it and the title is built.
     */
    public final WXMediaMessage buildWechatMessage() {
        Context ctx = getBaseContext();
        StringBuilder sb = new StringBuilder();
        sb.append(getPackageName());
        sb.append(".fileprovider");
        Uri fileUri = FileProvider.getUriForFile(ctx, sb.toString(), imageFile);
        getBaseContext().grantUriPermission("com.tencent.mm", fileUri, 1);

        WXImageObject wxImage = new WXImageObject();
        wxImage.imagePath = fileUri.toString();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxImage;
        msg.title = title;
        return msg;
    }

    /**
     * Creates the handler on the first call and returns that same instance afterwards.
     */
    public final WeChatLoginHandler getHelper() {
        if (helper == null) {
            helper = new WeChatLoginHandler();
        }
        return helper;
    }

    /**
     * Save path: turns the success toast on, then saves; the file is not returned, so a failure
     * shows only through saveToPictures' toast or the permission request.
     */
    public final void saveToGallery() {
        showToast = true;
        if (templateIndex >= 0) {
            IdentityProvider.getBackupProvider();
        }
        saveFile();
    }

    /**
     * Adds a row to the MediaStore images table for the copy, with its absolute path in "_data",
     * its size in bytes and the current time for all three date columns; each time is a separate
     * clock read, so they can differ by a millisecond.
     */
    public final void insertIntoMediaStore(File file) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        values.put("mime_type", "image/jpeg");
        values.put("datetaken", System.currentTimeMillis());
        values.put("date_modified", System.currentTimeMillis());
        values.put("date_added", System.currentTimeMillis());
        values.put("orientation", 0);
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
    }

    /**
     * Copies source into the public Pictures folder under a name built from title and ".jpeg", run
     * through FileHolder.uniqueFile with "(" and ")"; returns the new file, or null when source is
     * null or the copy throws.
     */
    public final File saveToPictures(File source, String title) {
        if (source == null) return null;

        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder is created when missing so the copy has a parent directory.
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }

        String baseName = StringConcatUtils.C(title, ".jpeg");
        File targetFile = new File(picturesDir, baseName);
        targetFile = FileHolder.uniqueFile(targetFile, "(", ")");

        try {
            FileCopier.copy(source, targetFile);
            // The export is counted only after the copy succeeds, so a failed copy never raises
            // the template's count.
            AccountManager.getInstance().countImageExport(templateIndex);
            // SDK 28 and below get a direct MediaStore row; newer versions ask
            // MediaScannerConnection to scan the file as image/jpeg, with no completion callback.
            if (android.os.Build.VERSION.SDK_INT <= 28) {
                insertIntoMediaStore(targetFile);
            } else {
                MediaScannerConnection.scanFile(this, new String[]{targetFile.toString()}, new String[]{"image/jpeg"}, null);
            }
            if (showToast) {
                Toast successToast = Toast.makeText(this, R.string.saved, 0);
                successToast.show();
            }
            return targetFile;
        } catch (IOException e) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Share path: saves without the success toast, then offers the saved Pictures copy, not
     * imageFile itself, through the system chooser titled with the sheet title.
     */
    public final void shareImage() {
        showToast = false;
        File exportedFile = saveFile();
        if (exportedFile == null) {
            // Null means the copy failed or permission is still pending, so no chooser opens and
            // the user has to share again.
            return;
        }
        // Replace the VM policy with an empty one so file:// URIs can be handed to other apps
        StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(policyBuilder.build());
        policyBuilder.detectFileUriExposure();

        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND");
        shareIntent.putExtra("android.intent.extra.TITLE", title);
        shareIntent.setType("image/jpeg");
        // The stream is a plain file URI of the Pictures copy, unlike the FileProvider content URI
        // built for WeChat.
        Uri streamUri = Uri.fromFile(exportedFile);
        shareIntent.putExtra("android.intent.extra.STREAM", streamUri);
        startActivity(Intent.createChooser(shareIntent, title));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wm_image_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        // pendingAction is set before the action runs, so it already holds the choice if saveFile
        // launches the permission request.
        if (item.getItemId() == R.id.share_image) {
            pendingAction = 1;
            shareImage();
        } else if (item.getItemId() == R.id.save_image) {
            pendingAction = 2;
            saveToGallery();
        }
        // Share and save still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
