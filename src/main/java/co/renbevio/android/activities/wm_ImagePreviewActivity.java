/*
 * Shows cached image attachments in a swipeable pager and lets the user save the visible image to
 * the public Pictures folder or share it. onPostSetup reads the list of keys and the starting key
 * from the intent extras, then sets up the pager. The share and save menu handlers record
 * pendingAction and call loadCurrentImage to turn the visible page into a cached file and a name.
 * They then call saveImage, which asks for write permission below Android R. Once permission is
 * granted, the launcher callback runs the recorded action again and resets it.
 */
package co.renbevio.android.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.navigation.ui.TwoValueCallback;

import co.renbevio.android.editor.wm_ViewPager;

import app.ui.ImagePageChangeListener;
import app.ui.ImagePagerAdapter;
import app.ui.ThemedActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.sync.AttachmentCache;
import app.sync.FileHolder;
import app.sync.DisplayUtils;

import app.io.FileCopier;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_ImagePreviewActivity extends ThemedActivity
{
    public wm_ViewPager viewPager;
    public TextView imageCountView;
    /**
     * Index in imageKeys of the first page shown. It stays 0 when no key matches the default key.
     */
    public int currentPosition = 0;
    public MenuItem shareMenuItem, saveMenuItem;
    public static final int DEFAULT_FLAG = 0;
    public File currentFile;
    public String imageName;
    /**
     * Tells saveToGallery whether to show the "saved" toast. The save path sets it and the share
     * path clears it.
     */
    public boolean showSavedToast;
    /**
     * 1 means share and 2 means save. The permission callback reads it after the user answers,
     * then resets it to 0.
     */
    public int pendingAction;
    /**
     * Keys from the "all_keys" extra. If it stays null, onPostSetup returns before the pager gets
     * an adapter.
     */
    public ArrayList imageKeys = null;

    /**
     * Registered in a field initializer because the Activity Result API needs registration before
     * the activity is started.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted ->
            {
                // If the user refuses, pendingAction is left as it is, and nothing runs until a
                // menu tap sets it again.
                if (isGranted)
                {
                    switch (pendingAction)
                    {
                        case 1:
                            shareImage();
                            break;

                        case 2:
                            showSavedToast = true;
                            // loadCurrentImage already set currentFile and imageName before the
                            // permission request was launched.
                            saveImage();
                            break;
                    }

                    pendingAction = 0;
                }
            });

    @Override
    public final int getLayoutResId()
    {
        return R.layout.wm_activity_image_preview;
    }

    @Override
    public final void initViews(Bundle savedInstanceState)
    {
        // Fades this screen in. DEFAULT_FLAG (0) means the outgoing screen gets no animation.
        overridePendingTransition(R.anim.wm_anim_fadein, DEFAULT_FLAG);

        viewPager = (wm_ViewPager) findViewById(R.id.viewpager);
        imageCountView = (TextView) findViewById(R.id.image_count);
    }

    @Override
    public final void onPostSetup()
    {
        String defaultKey = "";

        Bundle args = getIntent().getExtras();
        if (args != null)
        {
            // If the extra is missing, defaultKey becomes null. equals(null) is then false for
            // every key, so currentPosition stays 0.
            defaultKey = args.getString("default_key");
            imageKeys = args.getStringArrayList("all_keys");
        }

        if (imageKeys == null) return;

        for (int i = 0; i < imageKeys.size(); i++)
        {
            // The first matching key wins, so later duplicates of the same key are never selected.
            if (((String) imageKeys.get(i)).equals(defaultKey))
            {
                currentPosition = i;
                break;
            }
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(new ImagePageChangeListener(this));
        viewPager.set_listener(new TwoValueCallback(2, this, adapter));
    }

    @Override
    public final void refreshTheme()
    {
        super.refreshTheme();

        getWindow().setNavigationBarColor(ThemeManager.getInstance().getBlackColor());
        getWindow().setStatusBarColor(ThemeManager.getInstance().getBlackColor());
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        if (toolbar != null)
        {
            // An alpha of 217 out of 255 makes the toolbar about 85% opaque black.
            int alphaColor = ColorUtils.setAlphaComponent(ThemeManager.getInstance().getBlackColor(), 217);
            toolbar.setBackgroundColor(alphaColor);
            toolbar.setTitleTextColor(ThemeManager.getInstance().getWhiteColor());
        }

        ActionBar actionBar = getSupportActionBar();
        Drawable backButton = ResourcesCompat.getDrawable(
                getResources(), R.drawable.ic_baseline_arrow_back_24, null);
        if (backButton != null)
        {
            DrawableCompat.setTint(backButton, ThemeManager.getInstance().getWhiteColor());
        }
        if (actionBar != null) actionBar.setHomeAsUpIndicator(backButton);

        imageCountView.setTextColor(ThemeManager.getInstance().getGrayColor());

        // The menu may not be inflated yet. In that case the tint is applied later from
        // onCreateOptionsMenu.
        updateMenuIconTints();
    }

    public final void updateMenuIconTints()
    {
        // Both refreshTheme and onCreateOptionsMenu call this, in either order, so it returns
        // until both items exist.
        if (shareMenuItem == null || saveMenuItem == null) return;

        Drawable shareIcon = shareMenuItem.getIcon();
        if (shareIcon != null)
        {
            DrawableCompat.setTintList(shareIcon,
                    ColorStateList.valueOf(ThemeManager.getInstance().getWhiteColor()));
        }

        Drawable saveIcon = saveMenuItem.getIcon();
        if (saveIcon != null)
        {
            DrawableCompat.setTintList(saveIcon,
                    ColorStateList.valueOf(ThemeManager.getInstance().getWhiteColor()));
        }
    }

    public final File saveImage()
    {
        // Below API 30 (R), the write permission is checked before copying into the public
        // directory. From R on, the copy runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            boolean hasWritePermission =
                    hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (!hasWritePermission)
            {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Returning null here means the action now waits for the permission answer, and
                // callers such as shareImage stop.
                return null;
            }
            else
            {
                return saveToGallery(currentFile, imageName);
            }
        }
        else
        {
            return saveToGallery(currentFile, imageName);
        }
    }

    public final void loadCurrentImage()
    {
        int currentItem = viewPager.getCurrentItem();
        // The pager's current page index is used directly as an index into imageKeys.
        String key = (String) imageKeys.get(currentItem);
        currentFile = AttachmentCache.getInstance().getOriginal(key);

        if (key.contains("."))
        {
            // The name is the text before the first dot, so "IMG_01.jpg" gives "IMG_01" and
            // "a.b.png" gives "a".
            imageName = key.split("\\.")[0];
        }
        else
        {
            imageName = DisplayUtils.defaultFileName();
        }
    }

    public final void insertIntoMediaStore(File capturedFile)
    {
        ContentResolver resolver = this.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // Only called up to API 28 (P). It inserts a row that points at the copied file's absolute
        // path through DATA. The MIME type matches the ".jpeg" extension chosen in saveToGallery.
        contentValues.put(MediaStore.MediaColumns.TITLE, capturedFile.getName());
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, capturedFile.getName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis());
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
        contentValues.put(MediaStore.MediaColumns.ORIENTATION, 0);
        contentValues.put(MediaStore.MediaColumns.DATA, capturedFile.getAbsolutePath());
        contentValues.put(MediaStore.MediaColumns.SIZE, capturedFile.length());

        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(capturedFile));
    }

    public final File saveToGallery(File fileToSave, String imageName)
    {
        if (fileToSave != null)
        {
            File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!outputDir.exists())
            {
                outputDir.mkdirs();
            }
            // The target is imageName plus ".jpeg" in Pictures. FileHolder.uniqueFile, given the
            // "(" and ")" strings, decides the final file used for the copy.
            File outputFile = FileHolder.uniqueFile(new File(outputDir, imageName + ".jpeg"), "(", ")");
            try
            {
                FileCopier.copy(fileToSave, outputFile);

                // Up to API 28 the MediaStore row is written by hand. Newer versions leave
                // indexing to the media scanner.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                {
                    insertIntoMediaStore(outputFile);
                }
                else
                {
                    MediaScannerConnection.scanFile(this, new String[]{outputFile.toString()},
                            new String[]{"image/jpeg"}, null);
                }

                // The toast appears only after the copy succeeds, not when the permission request
                // is still pending.
                if (showSavedToast) Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                return outputFile;
            }
            catch (IOException e)
            {
                // A failed copy returns null, just like a missing source file, so sharing stops
                // without a message.
                return null;
            }
        }
        return null;
    }

    public final void shareImage()
    {
        // Sharing saves a gallery copy only to get a file to send, so the "saved" toast is turned
        // off.
        showSavedToast = false;
        loadCurrentImage();
        File file = saveImage();
        // The result is null if permission is pending, the source is missing, or the copy failed.
        // When permission is pending, the callback calls shareImage again once it is granted.
        if (file == null) return;

        // An empty VM policy allows sharing a file:// URI
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, imageName);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(shareIntent, imageName));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wm_image_preview_menu, menu);

        shareMenuItem = menu.findItem(R.id.share_image);
        saveMenuItem = menu.findItem(R.id.save_image);
        updateMenuIconTints();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.share_image)
        {
            // pendingAction is set before the call so the permission callback can run the share
            // again.
            pendingAction = 1;
            shareImage();
        }
        else if (item.getItemId() == R.id.save_image)
        {
            // Save loads the current image here itself, while share relies on shareImage to do it.
            pendingAction = 2;
            showSavedToast = true;
            loadCurrentImage();
            saveImage();
        }

        // Share and save fall through to super instead of returning true as the home case does.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Fades out when leaving, matching the fade-in set in initViews.
        overridePendingTransition(DEFAULT_FLAG, R.anim.wm_anim_fadeout);
    }

    @Override
    public final boolean isAccountScreen()
    {
        return false;
    }
}
