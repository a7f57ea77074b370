/*
 * Shows an export preview for a set of sheets and saves or shares the rendered image. Setup reads
 * the sheet guids and a template index from the fragment arguments, serializes the sheets to JSON,
 * derives a file name from their title and starts a RenderTask on the second WebView, which
 * reports back through a PermissionResultCallback. Saving copies exportFile into the public
 * Pictures folder under the name uniqueFile returns and registers the copy with the media store.
 * Sharing runs the same save without the toast and sends the copy through a chooser. Below Android
 * 11 a save first needs the write-storage permission, requested through permissionLauncher.
 */
package app.ui2;

import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import export.PageInfo;
import export.RenderRegistry;
import export.RenderTask;

import app.io.FileCopier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pro.renbevio.android.R;
import app.sheet.SheetManager;
import app.theme.ThemeManager;
import util.DensityUtil;
import app.sync.AccountManager;
import app.sync.FileHolder;
import app.sync.TaskRunner;
import app.webview.DispatchWebViewClient;

public class ExportPreviewFragment extends BaseFragment {

    public WebView webView;
    public WebView renderWebView;
    public ProgressBar progressBar;
    public ConstraintLayout menuView;
    /**
     * Export base name, taken from the sheets' title or a default name; used for the saved file,
     * the share title and the chooser title.
     */
    public String fileName;
    public ArrayList<String> sheetGuids;
    /**
     * Index into the FileHolder template list; also passed to the export counter after each
     * successful save.
     */
    public int templateIndex;
    public PageInfo template;
    /**
     * Image behind the preview; while it is null, saving returns null and writes nothing.
     */
    public File exportFile;

    public final DispatchWebViewClient webClient = new DispatchWebViewClient(6, this);
    /**
     * The permission result goes to a PermissionResultCallback bound to this fragment;
     * getExportFile returns null right after launching the request, so any save then depends on
     * what that callback does with the result.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new PermissionResultCallback(this));
    /**
     * Controls the saved toast; shareImage clears it before saving.
     */
    public boolean showSaveToast;

    public TextView titleView;
    public ImageView backButton;
    public ImageView saveIcon;
    public TextView saveTitle;
    public ImageView moreIcon;
    public TextView moreTitle;

    public int lastError;

    @Override
    public final int getLayoutResId(){
        return R.layout.wm_tablet_fragment_export_preview;
    }

    @Override
    public final void initViews(final View view){
        webView = view.findViewById(R.id.webview);
        renderWebView = view.findViewById(R.id.webview2);
        progressBar = view.findViewById(R.id.loading_view);
        menuView = view.findViewById(R.id.preview_menu_view);
        LinearLayout saveButton = view.findViewById(R.id.btn_save);
        LinearLayout moreButton = view.findViewById(R.id.btn_more);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webView.clearCache(true);

        webView.setWebViewClient(webClient);
        menuView.setVisibility(View.GONE);

        // Each button gets its own SheetClickListener code: 0 for save, 1 for more, 2 for back.
        saveButton.setOnClickListener(new SheetClickListener(this, 0));
        moreButton.setOnClickListener(new SheetClickListener(this, 1));

        titleView = view.findViewById(R.id.title_view);
        backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new SheetClickListener(this, 2));
        saveIcon = view.findViewById(R.id.save_btn_icon);
        saveTitle = view.findViewById(R.id.save_btn_title);
        moreIcon = view.findViewById(R.id.more_btn_icon);
        moreTitle = view.findViewById(R.id.more_btn_title);
    }

    @Override
    public final void setupListeners(){
        Bundle bundle = getArguments();
        // Without arguments nothing is loaded and no render starts.
        if (bundle == null) {
            return;
        }

        this.sheetGuids = bundle.getStringArrayList("export_sheet_guids");
        this.templateIndex = bundle.getInt("template_index", 0);
        this.template = FileHolder.getListInstance().getModel(templateIndex);

        // The preview WebView is hidden before validation, so the failure path below leaves it
        // hidden with only the toast.
        webView.setVisibility(View.GONE);
        if (sheetGuids == null || sheetGuids.size() <= 0
                || this.template == null) {
            Toast.makeText(requireContext(), R.string.export_failed, Toast.LENGTH_LONG).show();
            return;
        }

        SheetManager sheetManager = SheetManager.getInstance();
        String content = sheetManager.toJson(this.sheetGuids);
        // The title is read from the JSON just built and sanitized for use as a file name; an
        // empty result falls back to DensityUtil.defaultFileName().
        this.fileName = FileHolder.sanitizeFileName(SheetManager.extractTitle(content));
        if (TextUtils.isEmpty(this.fileName)) {
            this.fileName = DensityUtil.defaultFileName();
        }

        // Same empty-policy setup as in shareImage, done here before the render starts.
        StrictMode.VmPolicy.Builder firstBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(firstBuilder.build());
        firstBuilder.detectFileUriExposure();

        progressBar.setVisibility(View.VISIBLE);
        RenderRegistry re = RenderRegistry.getInstance();
        String fileName = this.fileName;
        WebView wv = renderWebView;
        int limit = template.limit;
        PermissionResultCallback callback = new PermissionResultCallback(this);
        // The render uses the off-screen renderWebView and the template's limit; its outcome
        // reaches this fragment through the callback.
        RenderTask rt = new RenderTask(re, limit, wv, content, fileName, callback);
        TaskRunner.execute(null, rt);
    }

    @Override
    public final void updateViews(){
        titleView.setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
        androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));
        saveIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        moreIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        saveTitle.setTextColor(ThemeManager.getInstance().defaultTheme.menuTextColor());
        moreTitle.setTextColor(ThemeManager.getInstance().defaultTheme.menuTextColor());
    }

    public final File getExportFile(){
        File file;

        // Before Android 11 writing to the public Pictures folder needs WRITE_EXTERNAL_STORAGE;
        // without it the request is launched and null returned with nothing saved. From Android 11
        // on the save runs directly.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
            if(!hasPermission(requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return null;
            }

            file = saveImageToGallery(exportFile, fileName);
        }else{
            file = saveImageToGallery(exportFile, fileName);
        }

        return file;
    }

    public final File saveImageToGallery(File file, String name) {
        if(file==null){
            return null;
        }

        File outputDirImage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(!outputDirImage.exists()){
            outputDirImage.mkdirs();
        }

        // The name gets a .jpeg suffix, so "Report" becomes "Report.jpeg"; uniqueFile may hand
        // back a different File, and every step after this uses the one it returns.
        File newFile = new File(outputDirImage, androidx.activity.result.StringConcatUtils.C(name, ".jpeg"));
        newFile = FileHolder.uniqueFile(newFile, "(", ")");

        try {
            FileCopier.copy(file, newFile);
            // Counted only after the copy returns without throwing, per template index.
            AccountManager.getInstance().countImageExport(templateIndex);

            // Up to Android 9 the image row is inserted into MediaStore directly; on later
            // versions the system scanner indexes the file as image/jpeg.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                scanMediaFile(newFile);
            }
            else {
                MediaScannerConnection.scanFile(this.requireContext(),
                        new String[]{newFile.toString()},
                        new String[]{"image/jpeg"}, null);
            }

            // The toast appears only for an explicit save. On an IOException export_failed is
            // shown instead and null is returned.
            if (showSaveToast) {
                Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show();
            }

            return newFile;
        }catch (IOException e){
            Toast.makeText(requireContext(), R.string.export_failed, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    public final void shareImage(){
        // Cleared first so the save inside getExportFile shows no saved toast.
        showSaveToast = false;
        File f = getExportFile();
        // Null means the permission request is pending, exportFile is missing or the copy failed;
        // nothing is shared then.
        if (f == null) {
            return;
        }
        // The policy is set before file URI detection is added, so sharing a file:// URI is allowed.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, fileName);
        shareIntent.setType("image/jpeg");
        // The stream is the copy in Pictures, not exportFile itself.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        startActivity(Intent.createChooser(shareIntent, fileName));
    }

    public final void scanMediaFile(File photo) {
        ContentResolver cr = requireActivity().getContentResolver();
        // Describes the file for MediaStore: its name as title and display name, JPEG type, the
        // current time as taken, modified and added dates, orientation 0, and its absolute path
        // and byte size.
        ContentValues values = new ContentValues();

        values.put("title", photo.getName());
        values.put("_display_name", photo.getName());
        values.put("mime_type", "image/jpeg");
        values.put("datetaken", System.currentTimeMillis());
        values.put("date_modified", System.currentTimeMillis());
        values.put("date_added", System.currentTimeMillis());
        values.put("orientation", 0);
        values.put("_data", photo.getAbsolutePath());
        values.put("_size", photo.length());

        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
    }
}
