/*
 * Shows a tablet side panel with a sheet's modify and create times, word and character counts and
 * estimated reading time. It also has buttons to copy text, share an image, export in four formats
 * and open history. The constructor inflates the layout into this view, gives each button an
 * EditorInfoClickListener with its own index from 0 to 6 and the view itself index 7, and pushes
 * the content panel right by a full screen width. animateWidth drives the panel's margin through a
 * short animation. refreshView reapplies theme colors and icons and, once info is set, rebuilds
 * every statistic text.
 */
package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.StringConcatUtils;
import androidx.annotation.Nullable;
import androidx.navigation.ui.TwoValueCallback;

import co.renbevio.android.wm_Application;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.sync.IntHolder;
import app.sync.ReadingSettings;
import app.sync.DisplayUtils;

import pro.renbevio.android.R;

import app.sheet.Sheet;

import app.ui2.EditorInfoMarginUpdater;
import app.ui2.EditorInfoClickListener;
import app.ui2.EditorInfoAnimatorListener;

import app.text.WordCounter;

import app.theme.ThemeManager;

public class wm_Tablet_EditorInfoView extends LinearLayout {

    public final Context context;
    public final View infoContent;
    public final TextView wordCountText;
    public final TextView charCountText;
    public final TextView readTimeText;
    public final TextView modifyTimeText;
    public final TextView createTimeText;
    /**
     * The sheet whose dates and text refreshView shows; while it is null, refreshView only updates
     * colors and icons.
     */
    public Sheet info;

    public TwoValueCallback callback;

    public final ImageView exportPdfButton;
    public final ImageView exportDocxButton;
    public final ImageView exportMdButton;
    public final ImageView exportRenbevioButton;
    public final TextView copyTextTitle;
    public final TextView shareImageTitle;
    public final ImageView copyTextIcon;
    public final ImageView shareImageIcon;
    public final View separatorOne;
    public final View separatorTwo;
    public final View separatorThree;
    public final View separatorFour;
    public final ImageView historyIcon;
    public final TextView historyTitle;

    public wm_Tablet_EditorInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Inflating with this as root attaches the layout to this view and returns this, so
        // view.findViewById and this.findViewById search the same tree.
        View view = LayoutInflater.from(context).inflate(R.layout.wm_tablet_layout_edit_info, this);

        this.infoContent = view.findViewById(R.id.info_content_view);
        this.modifyTimeText = view.findViewById(R.id.modify_time_txt);
        this.createTimeText = view.findViewById(R.id.create_time_txt);
        this.wordCountText = view.findViewById(R.id.word_count_txt);
        this.charCountText = view.findViewById(R.id.chars_count_txt);
        this.readTimeText = view.findViewById(R.id.read_time_txt);

        View copyTxtButton = view.findViewById(R.id.copy_txt_btn);
        View shareImageButton = view.findViewById(R.id.share_image_btn);
        View historyButton = this.findViewById(R.id.history_btn);
        this.exportPdfButton = view.findViewById(R.id.export_pdf_btn);
        this.exportDocxButton = view.findViewById(R.id.export_docx_btn);
        this.exportMdButton = view.findViewById(R.id.export_md_btn);
        this.exportRenbevioButton = view.findViewById(R.id.export_renbevio_btn);
        this.copyTextTitle = this.findViewById(R.id.copy_text_title);
        this.shareImageTitle = this.findViewById(R.id.share_image_title);
        this.copyTextIcon = this.findViewById(R.id.copy_text_icon);
        this.shareImageIcon = this.findViewById(R.id.share_image_icon);
        this.separatorOne = this.findViewById(R.id.sep_view_one);
        this.separatorTwo = this.findViewById(R.id.sep_view_two);
        this.separatorThree = this.findViewById(R.id.sep_view_three);
        this.separatorFour = this.findViewById(R.id.sep_view_four);

        // All buttons share one listener class and differ only in the index passed: 0 copy text, 1
        // share image, 2 to 5 the exports, 6 history.
        copyTxtButton.setOnClickListener(new EditorInfoClickListener(this, 0));
        shareImageButton.setOnClickListener(new EditorInfoClickListener(this, 1));
        this.exportPdfButton.setOnClickListener(new EditorInfoClickListener(this, 2));
        this.exportDocxButton.setOnClickListener(new EditorInfoClickListener(this, 3));
        this.exportMdButton.setOnClickListener(new EditorInfoClickListener(this, 4));
        this.exportRenbevioButton.setOnClickListener(new EditorInfoClickListener(this, 5));
        this.historyIcon = this.findViewById(R.id.history_icon);
        this.historyTitle = this.findViewById(R.id.history_title);

        historyButton.setOnClickListener(new EditorInfoClickListener(this, 6));

        // The cast requires infoContent's parent to be a LinearLayout. A left margin equal to the
        // screen width starts the panel at the right edge of the screen, outside the visible area.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.infoContent.getLayoutParams();
        layoutParams.leftMargin = wm_Application.getScreenWidth();
        this.infoContent.setLayoutParams(layoutParams);

        // Clicks that land on this view outside its children arrive with index 7.
        this.setOnClickListener(new EditorInfoClickListener(this, 7));
    }

    /**
     * Animates an int from the screen width minus 250dp up to the screen width over 100 ms; if
     * 250dp is 500px on a 1600px screen, that is 1100 to 1600. EditorInfoMarginUpdater is called
     * on each frame, and EditorInfoAnimatorListener is handed valueToSet for the lifecycle
     * callbacks.
     */
    public final void animateWidth(int valueToSet) {
        ValueAnimator animator = ValueAnimator.ofInt(wm_Application.getScreenWidth() - DisplayUtils.dpToPx(250, true), wm_Application.getScreenWidth()).setDuration(100);
        animator.addUpdateListener(new EditorInfoMarginUpdater(this, 0));
        animator.addListener(new EditorInfoAnimatorListener(this, valueToSet));
        AnimatorSet animatorSet = new AnimatorSet();
        // The set's interpolator is applied to its single animator, easing both the start and the
        // end.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(animator);
        animatorSet.start();
    }

    /**
     * Reads ThemeManager's current defaultTheme and icon resources on every call, so it must run
     * again after a theme change. Every view it touches was looked up in the constructor and must
     * exist in the layout.
     */
    public final void refreshView() {
        this.copyTextTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        this.shareImageTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        this.copyTextIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        this.shareImageIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        this.separatorOne.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        this.separatorTwo.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        this.separatorThree.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        this.separatorFour.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        this.infoContent.setBackgroundColor(ThemeManager.getInstance().defaultTheme.infoBackgroundColor());
        this.exportPdfButton.setImageResource(ThemeManager.getInstance().exportPdfIconRes);
        this.exportDocxButton.setImageResource(ThemeManager.getInstance().exportDocxIconRes);
        this.exportMdButton.setImageResource(ThemeManager.getInstance().exportMarkdownIconRes);
        this.exportRenbevioButton.setImageResource(ThemeManager.getInstance().exportRenbevioIconRes);
        this.historyIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getTitleColor()));
        this.historyTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());

        if (this.info != null) {
            // The pattern comes from a string resource and uses the default locale; a new
            // formatter is built on each call.
            SimpleDateFormat formatter = new SimpleDateFormat(this.getResources().getString(R.string.datetime_format));
            Date updateTime = this.info.updateTime;
            String updateDatetimeStr = formatter.format(updateTime);
            // Date, newline, then label: the first two spans cover only the date, enlarging it
            // 1.15x in the secondary color, and the third covers the newline and label in the
            // label color. The four texts below use the same layout.
            Spannable contentSpan = new SpannableString(StringConcatUtils.D(updateDatetimeStr, "\n", this.getResources().getString(R.string.modify_date)));
            contentSpan.setSpan(new RelativeSizeSpan(1.15F), 0, updateDatetimeStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, updateDatetimeStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), updateDatetimeStr.length(), contentSpan.length(), 34);
            this.modifyTimeText.setText(contentSpan);

            formatter = new SimpleDateFormat(this.getResources().getString(R.string.datetime_format));
            Date createTime = this.info.createTime;
            String creatDatetimeStr = formatter.format(createTime);
            contentSpan = new SpannableString(StringConcatUtils.D(creatDatetimeStr, "\n", this.getResources().getString(R.string.create_date)));
            contentSpan.setSpan(new RelativeSizeSpan(1.15F), 0, creatDatetimeStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, creatDatetimeStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), creatDatetimeStr.length(), contentSpan.length(), 34);
            this.createTimeText.setText(contentSpan);

            // Used as out-parameters: count fills their value fields, which are read right after.
            IntHolder charCount = new IntHolder();
            IntHolder wordCount = new IntHolder();
            WordCounter.count(this.info.text, 0, charCount, wordCount);

            // Formats with the default locale's grouping, so 12345 words may show as "12,345" or
            // "12.345"; the cast assumes the instance is a DecimalFormat.
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
            DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
            decimalFormat.setDecimalFormatSymbols(symbols);
            String wordCountStr = decimalFormat.format(wordCount.value);
            String charCountStr = decimalFormat.format(charCount.value);

            // Seconds = words / (readingSpeed / 60), rounded. For example, 1000 words at
            // readingSpeed 200 gives 1000 / 3.33 = 300 seconds.
            int seconds = Math.round((float)wordCount.value * 1.0F / (ReadingSettings.getInstance().readingSpeed / 60.0F));
            // Splits the seconds into hours, minutes and seconds by flooring and subtracting. For
            // example, 4500 seconds gives 1 hour, and the 900 left give 15 minutes and 0 seconds.
            double hoursF = Math.floor(seconds / 3600.0F);
            seconds -= hoursF * 3600.0;
            double minutesF = Math.floor(seconds / 60.0);
            seconds -= minutesF * 60.0;
            int hoursI = (int)hoursF;
            int minutesI = (int)minutesF;
            int secondsI = (int)seconds;
            // Hours appear only when non-zero; minutes and seconds are zero-padded to two digits,
            // so 300 seconds shows "05:00" and 4500 shows "1:15:00".
            String readTimeStr = StringConcatUtils.D(hoursI == 0 ? "" : hoursI + ":", String.format(Locale.getDefault(), "%02d:", minutesI), String.format(Locale.getDefault(), "%02d", secondsI));

            contentSpan = new SpannableString(StringConcatUtils.D(wordCountStr, "\n", this.getResources().getString(R.string.statistics_words)));
            contentSpan.setSpan(new RelativeSizeSpan(1.15F), 0, wordCountStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, wordCountStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), wordCountStr.length(), contentSpan.length(), 34);
            this.wordCountText.setText(contentSpan);

            contentSpan = new SpannableString(StringConcatUtils.D(charCountStr, "\n", this.getResources().getString(R.string.statistics_chars)));
            contentSpan.setSpan(new RelativeSizeSpan(1.15F), 0, charCountStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, charCountStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), charCountStr.length(), contentSpan.length(), 34);
            this.charCountText.setText(contentSpan);

            contentSpan = new SpannableString(StringConcatUtils.D(readTimeStr, "\n", this.getResources().getString(R.string.reading_time)));
            contentSpan.setSpan(new RelativeSizeSpan(1.15F), 0, readTimeStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor()), 0, readTimeStr.length(), 34);
            contentSpan.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.labelTextColor()), readTimeStr.length(), contentSpan.length(), 34);
            this.readTimeText.setText(contentSpan);
        }
    }
}
