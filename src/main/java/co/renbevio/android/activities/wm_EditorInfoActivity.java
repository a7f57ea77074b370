/*
 * Shows a single sheet's details (modified and created dates, word and character counts, estimated
 * reading time) and offers copy, share, history and export actions. onPostSetup finds the sheet
 * from the "sheet_guid" extra. bindDates and bindStatistics then build two-line spans whose colors
 * come from the current theme, so refreshTheme rebuilds them. The action buttons pass indices 0 to
 * 6 to EditorMenuClickListener. exportFile turns the sheet text into a file name and then hands
 * the work to TaskRunner. The permission launcher re-enters exportFile with the stored exportMode
 * once access is granted.
 */
package co.renbevio.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import export.RenderRegistry;
import export.RenderTask;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.IntHolder;
import app.sync.ReadingSettings;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import app.ui.EditorMenuClickListener;
import app.ui.ResponseCallback;
import app.ui.ShareFileTask;
import app.ui.ThemedActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pro.renbevio.android.R;

import app.text.WordCounter;

public class wm_EditorInfoActivity extends ThemedActivity {
    public static final int DEFAULT_FLAG = 0;

    public FrameLayout infoRoot;

    public Sheet sheet;

    public TextView modifyTimeText;
    public TextView createTimeText;
    public TextView wordCountText;
    public TextView charsCountText;
    public TextView readTimeText;

    public WebView webView;

    public TextView copyTextTitle;
    public ImageView copyTextIcon;

    public TextView shareImageTitle;
    public ImageView shareImageIcon;

    public TextView historyTitle;
    public ImageView historyIcon;

    public ImageView exportPdfButton;
    public ImageView exportDocxButton;
    public ImageView exportMdButton;
    public ImageView exportRenbevioButton;

    public View separatorOne;
    public View separatorTwo;
    public View separatorThree;
    public View separatorFour;

    public ProgressBar loadingView = null;

    /**
     * The permission callback reads this field, so it has to hold the requested mode before
     * permissionLauncher is launched.
     */
    public int exportMode = 0;

    @Nullable
    @Override
    public final String getScreenTitle() {
        return getString(R.string.info);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_editor_info;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        this.infoRoot = (FrameLayout) this.findViewById(R.id.info_root);
        this.modifyTimeText = (TextView) this.findViewById(R.id.modify_time_txt);
        this.createTimeText = (TextView) this.findViewById(R.id.create_time_txt);
        this.wordCountText = (TextView) this.findViewById(R.id.word_count_txt);
        this.charsCountText = (TextView) this.findViewById(R.id.chars_count_txt);
        this.readTimeText = (TextView) this.findViewById(R.id.read_time_txt);

        this.webView = findViewById(R.id.web_view);
        // The WebView gets a fixed 800x100 size and software rendering. exportFile passes this
        // same instance to RenderTask for every mode except 5.
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.loadingView = (ProgressBar) this.findViewById(R.id.loading_view);

        View copyTextButton = this.findViewById(R.id.copy_txt_btn);
        View shareImageButton = this.findViewById(R.id.share_image_btn);
        View historyButton = this.findViewById(R.id.history_btn);

        this.copyTextTitle = (TextView) this.findViewById(R.id.copy_text_title);
        this.shareImageTitle = (TextView) this.findViewById(R.id.share_image_title);

        this.copyTextIcon = (ImageView) this.findViewById(R.id.copy_text_icon);
        this.shareImageIcon = (ImageView) this.findViewById(R.id.share_image_icon);

        this.exportPdfButton = (ImageView) this.findViewById(R.id.export_pdf_btn);
        this.exportDocxButton = (ImageView) this.findViewById(R.id.export_docx_btn);
        this.exportMdButton = (ImageView) this.findViewById(R.id.export_md_btn);
        this.exportRenbevioButton = (ImageView) this.findViewById(R.id.export_renbevio_btn);

        this.historyIcon = (ImageView) this.findViewById(R.id.history_icon);
        this.historyTitle = (TextView) this.findViewById(R.id.history_title);

        // Each button is told apart only by its index. Keep the numbers in step with whatever
        // EditorMenuClickListener expects.
        copyTextButton.setOnClickListener(
                new EditorMenuClickListener(this, 0)
        );
        shareImageButton.setOnClickListener(
                new EditorMenuClickListener(this, 1)
        );
        historyButton.setOnClickListener(
                new EditorMenuClickListener(this, 2)
        );
        this.exportPdfButton.setOnClickListener(
                new EditorMenuClickListener(this, 3)
        );
        this.exportDocxButton.setOnClickListener(
                new EditorMenuClickListener(this, 4)
        );
        this.exportMdButton.setOnClickListener(
                new EditorMenuClickListener(this, 5)
        );
        this.exportRenbevioButton.setOnClickListener(
                new EditorMenuClickListener(this, 6)
        );

        this.separatorOne = this.findViewById(R.id.sep_view_one);
        this.separatorTwo = this.findViewById(R.id.sep_view_two);
        this.separatorThree = this.findViewById(R.id.sep_view_three);
        this.separatorFour = this.findViewById(R.id.sep_view_four);
    }

    @Override
    public final void onPostSetup() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing key becomes "", and findSheet may return null. In that case the sheet
            // stays null, nothing is bound, and the date and statistic views keep their layout
            // text.
            String sheetGuid = extras.getString("sheet_guid", "");
            this.sheet = SheetManager.getInstance().findSheet(sheetGuid);
        }
        if (this.sheet != null) {
            this.bindDates();
            this.bindStatistics();
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        this.infoRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());

        // The spans bake in theme colors when they are built, so a theme change has to rebuild
        // them. The null check covers launches where no sheet was found.
        if (this.sheet != null) {
            this.bindDates();
            this.bindStatistics();
        }

        this.copyTextTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        this.shareImageTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        this.copyTextIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        this.shareImageIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        this.loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));

        this.historyIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getTitleColor()));
        this.historyTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());

        this.separatorOne.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        this.separatorTwo.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        this.separatorThree.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        this.separatorFour.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());

        this.exportPdfButton.setImageResource(ThemeManager.getInstance().exportPdfIconRes);
        this.exportDocxButton.setImageResource(ThemeManager.getInstance().exportDocxIconRes);
        this.exportMdButton.setImageResource(ThemeManager.getInstance().exportMarkdownIconRes);
        this.exportRenbevioButton.setImageResource(ThemeManager.getInstance().exportRenbevioIconRes);
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    public final boolean needsStoragePermission() {
        // Below Android 11 the legacy WRITE_EXTERNAL_STORAGE grant is checked. From Android 11 on
        // this always reports that no permission is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return !this.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return false;
    }

    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> {
                 // A denied request does nothing, so no export starts and no loading view is
                 // shown.
                 if (granted) {
                     this.exportFile(this.exportMode);
                 }
            });
    /**
     * Requires a non-null sheet. Mode 5 writes a .renbevio file under the public Documents directory
     * through ShareFileTask and returns early; every other mode goes through RenderTask with the
     * WebView.
     */
    public final void exportFile(int exportMode) {
        // The spinner is shown here, before any work. Nothing in this method hides it, including
        // the mode 5 early return.
        this.loadingView.setVisibility(View.VISIBLE);

        // load content
        this.sheet.loadContent();
        final String content = this.sheet.text;

        // file name
        String defaultFileName = SheetManager.extractTitle(content);
        // The extracted title is sanitized before use. TextUtils.isEmpty also treats null as
        // empty, so a title that is blank, or sanitizes to nothing, falls back to
        // DisplayUtils.defaultFileName().
        defaultFileName =FileHolder.sanitizeFileName(defaultFileName);
        if (TextUtils.isEmpty(defaultFileName)) {
            defaultFileName = DisplayUtils.defaultFileName();
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        builder.detectFileUriExposure();

        if (exportMode == 5) {
            String fileName = defaultFileName + ".renbevio";
            File documentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // The public Documents directory may not exist yet on a fresh device. The result of
            // mkdirs is not checked.
            if (!documentDir.exists()) {
                documentDir.mkdirs();
            }
            // FileHolder.uniqueFile receives the target path together with "(" and ")" as the
            // markers for building a distinct name, and the File it returns is handed to
            // ShareFileTask.
            File cacheFile = FileHolder.uniqueFile(new File(documentDir, fileName), "(", ")");
            TaskRunner.execute(null, new ShareFileTask(this, cacheFile, defaultFileName));
            return;
        }

        RenderRegistry registry = RenderRegistry.getInstance();
        WebView webView = this.webView;
        // The callback carries the same export mode and file name as the render task, so the
        // result handling knows which format was produced.
        ResponseCallback callback = new ResponseCallback(exportMode, 0, this, defaultFileName);
        TaskRunner.execute(null, new RenderTask(registry, exportMode, webView, content, defaultFileName, callback));
    }

    public final void bindDates() {
        Date modifyDate = this.sheet.updateTime;
        // A new SimpleDateFormat is built on each call from a pattern string resource, using the
        // default locale. Both dates must be non-null or format throws.
        String modifyDateString = new SimpleDateFormat(getString(R.string.datetime_format)).format(modifyDate);
        Date createDate = this.sheet.createTime;
        String createDateString = new SimpleDateFormat(getString(R.string.datetime_format)).format(createDate);

        // Each span has the form "value\nlabel". The value part, from 0 to its length, is scaled
        // by 1.15 and drawn in the secondary color. The rest, from the newline through the label,
        // uses the label color.
        SpannableString modifySpan = new SpannableString(String.format("%s\n%s", modifyDateString, getString(R.string.modify_date)));
        modifySpan.setSpan(new RelativeSizeSpan(1.15F), 0, modifyDateString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        modifySpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, modifyDateString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        modifySpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), modifyDateString.length(), modifySpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.modifyTimeText.setText(modifySpan);

        SpannableString createSpan = new SpannableString(String.format("%s\n%s", createDateString, getString(R.string.create_date)));
        createSpan.setSpan(new RelativeSizeSpan(1.15F), 0, createDateString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        createSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, createDateString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        createSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), createDateString.length(), createSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.createTimeText.setText(createSpan);
    }

    public final void bindStatistics() {
        IntHolder chars = new IntHolder();
        IntHolder words = new IntHolder();

        // The counts come back through the IntHolder out-parameters. They cover sheet.text as it
        // is at this moment.
        WordCounter.count(this.sheet.text, 0, chars, words);

        // This is the default-locale number format, so grouping follows the device. For example,
        // 12345 shows as "12,345" in a US locale.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();

        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormat.setDecimalFormatSymbols(symbols);

        String readWords = decimalFormat.format(words.value);
        String charsCount = decimalFormat.format(chars.value);

        // readingSpeed is divided by 60 to get words per second. For example, 1000 words at a
        // speed of 200 gives 1000 / 3.333, which rounds to 300 seconds.
        int spendSeconds = Math.round(words.value * 1.0f / (ReadingSettings.getInstance().readingSpeed / 60f));

        // Seconds are split into hours, minutes and seconds. For example, 13500 s gives hour 3,
        // then (13500 − 10800) / 60 = 45 minutes, leaving 0 seconds.
        int hour = (int) Math.floor(spendSeconds / 3600f);
        int min = (int) Math.floor((spendSeconds - hour * 3600f) / 60f);
        int sec = (int) (spendSeconds - hour * 3600f - min * 60f);

        // Hours appear only when nonzero and are not padded. Minutes and seconds always take two
        // digits: 300 s shows "05:00" and 13500 s shows "3:45:00".
        String spendTime = (hour == 0 ? "" : hour + ":") + String.format(Locale.getDefault(),"%02d:", min) + String.format(Locale.getDefault(),"%02d", sec);

        SpannableString wordSpan = new SpannableString(String.format("%s\n%s", readWords, getString(R.string.statistics_words)));
        wordSpan.setSpan(new RelativeSizeSpan(1.15F), 0, readWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        wordSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, readWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        wordSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), readWords.length(), wordSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.wordCountText.setText(wordSpan);

        SpannableString charSpan = new SpannableString(String.format("%s\n%s", charsCount, getString(R.string.statistics_chars)));
        charSpan.setSpan(new RelativeSizeSpan(1.15F), 0, charsCount.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        charSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, charsCount.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        charSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), charsCount.length(), charSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.charsCountText.setText(charSpan);

        SpannableString readSpan = new SpannableString(String.format("%s\n%s", spendTime, getString(R.string.reading_time)));
        readSpan.setSpan(new RelativeSizeSpan(1.15F), 0, spendTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        readSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, spendTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        readSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), spendTime.length(), readSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.readTimeText.setText(readSpan);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK and a data intent is handled. Any other result leaves
        // this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String sheetGuid = extras.getString("guid");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("guid", sheetGuid);
                // The returned "guid" is passed on together with this sheet's guid, so the caller
                // gets both. This line needs sheet to be non-null.
                bundle.putString("sheet_guid", this.sheet.guid);
                intent.putExtras(bundle);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's home arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
