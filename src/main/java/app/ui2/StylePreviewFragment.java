/*
 * Lets the user adjust one reading setting with a slider, while a read-only editor shows demo
 * text. The type argument picks the setting, from 1 to 7: line height, auto indent, heading 1,
 * heading 2 and heading 3 sizes, body size and table size. Type 1 shows one decimal and the rest
 * show none. initViews finds the views, setupListeners loads the demo sheet and sets the slider
 * from ReadingSettings, and updateViews colours everything from the default theme. The slider
 * holds each value times ten; onValueChange divides by ten, rounds, and writes the result back to
 * ReadingSettings on every change.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.sheet.Sheet;
import app.sync.ReadingSettings;
import app.theme.ThemeManager;

import co.renbevio.android.editor.wm_Editor;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.util.Locale;

import pro.renbevio.android.R;

public class StylePreviewFragment extends BaseFragment implements Slider.OnChangeListener, View.OnTouchListener {
    public String title;
    /**
     * Setting to edit, 1 to 7, and 1 when the argument is missing. With no arguments at all it
     * stays 0, so no case matches and the slider range is never set.
     */
    public int type;
    public LinearLayout previewRoot;
    public LinearLayout adjustArea;
    public TextView titleView, valueText, minSizeText, maxSizeText;
    public ImageView backButton;

    public wm_Editor previewEditor;
    public Slider seekBar;
    /**
     * Digits after the decimal point in every number shown: 1 for line height and 0 otherwise.
     */
    public int decimals;

    @Override
    public int getLayoutResId() {
        return R.layout.wm_tablet_fragment_style_preview;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While a finger is on the preview editor, the parent is told not to take over the touch,
        // so the editor can scroll its own text; the request is lifted on ACTION_UP.
        if (view == previewEditor) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // Returning false leaves the event to the editor's own handling.
        return false;
    }

    @Override
    public void initViews(@NonNull View rootView) {
        previewRoot = rootView.findViewById(R.id.preview_root);
        adjustArea = rootView.findViewById(R.id.adjust_area);
        previewEditor = rootView.findViewById(R.id.edit_text);
        // readOnly together with the null key listener below keeps the preview from taking typed
        // input.
        previewEditor.readOnly = true;
        valueText = rootView.findViewById(R.id.text_value);
        minSizeText = rootView.findViewById(R.id.min_size_text);
        maxSizeText = rootView.findViewById(R.id.max_size_text);
        seekBar = rootView.findViewById(R.id.seek_bar);
        seekBar.addOnChangeListener(this);
        // The slider's floating label is hidden; valueText shows the value instead.
        seekBar.setLabelBehavior(LabelFormatter.LABEL_GONE);
        previewEditor.setKeyListener(null);
        previewEditor.setOnTouchListener(this);

        backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(v -> getParentFragmentManager().popBackStack());
        titleView = rootView.findViewById(R.id.title_view);
    }

    @Override
    public void setupListeners() {
        String text = getString(R.string.demo_text);
        // A throwaway sheet, marked loaded before its text is set, carries the demo text into the
        // editor.
        Sheet sheet = new Sheet("demo", "demo", "", 0, 0, 0, null, null, 0, 0, false, false, false);
        sheet.loaded = true;
        sheet.setText(text);
        previewEditor.set_sheet(sheet);

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title", "");
            // Type 1 keeps one decimal, as in a line height of 1.5; every other type uses whole
            // numbers.
            type = args.getInt("type", 1);
            if (type == 1) {
                decimals = 1;
            } else {
                decimals = 0;
            }
        }
        titleView.setText(title);

        ReadingSettings r = ReadingSettings.getInstance();
        switch (type) {
            case 1: { //Line height
                // Line height runs from 1.2 to 4 in steps of 0.1. Auto indent runs from 0 to 15
                // and each size from 14 to 30, all in steps of 1.
                configureSlider(1.2f, 4f, 0.1f, r.lineHeight);
                break;
            }
            case 2: { //Auto indent
                configureSlider(0, 15, 1, r.autoIndent);
                break;
            }
            case 3: { //Heading 1 size
                configureSlider(14, 30, 1, r.heading1Size);
                break;
            }
            case 4: { //Heading 2 size
                configureSlider(14, 30, 1, r.heading2Size);
                break;
            }
            case 5: { //Heading 3 size
                configureSlider(14, 30, 1, r.heading3Size);
                break;
            }
            case 6: { //Body size
                configureSlider(14, 30, 1, r.bodySize);
                break;
            }
            case 7: { //Table size
                configureSlider(14, 30, 1, r.tableSize);
                break;
            }
        }
    }

    @Override
    public void updateViews() {
        if (previewRoot != null) {
            // Each view is checked for null, so a call before the views exist skips that view.
            previewRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
        }
        if (backButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        }

        if (adjustArea != null) {
            adjustArea.setBackgroundColor(ThemeManager.getInstance().defaultTheme.cursorColor());
        }
        if (seekBar != null) {
            seekBar.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
            seekBar.setTrackTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.subtleSurfaceColor()));
            seekBar.setTrackActiveTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.subtleSurfaceColor()));
            seekBar.setTrackInactiveTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.switchTrackColor()));
            seekBar.setTickTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.transparentColor()));
        }
    }

    public void configureSlider(float start, float end, float step, float current) {
        // With decimals 1 the format is "%.1f", so a start of 1.2 shows as "1.2"; with 0, a start
        // of 14 shows as "14". The separator follows the default locale.
        String format = "%." + decimals + "f";
        String text = String.format(Locale.getDefault(), format, start);
        minSizeText.setText(text);
        text = String.format(Locale.getDefault(), format, end);
        maxSizeText.setText(text);
        // The slider works in tenths, so a step of 0.1 becomes 1. Line height 1.2 to 4 becomes 12
        // to 40, and a size range of 14 to 30 becomes 140 to 300 with a step of 10.
        seekBar.setValueFrom(start * 10);
        seekBar.setValueTo(end * 10);
        seekBar.setStepSize(step * 10);
        // The stored setting is scaled the same way; a line height of 1.5 sets the slider to 15.
        seekBar.setValue(current * 10);
        text = String.format(Locale.getDefault(), format, current);
        valueText.setText(text);
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        String format = "%." + decimals + "f";
        // Shows value / 10: slider 15 displays "1.5" for line height, and slider 180 displays "18"
        // for a size.
        String text = String.format(Locale.getDefault(), format, value / 10);
        valueText.setText(text);
        ReadingSettings r = ReadingSettings.getInstance();
        switch (type) {
            case 1: { //Line height
                // Rounds to one decimal to drop float error: slider 15.0000004 gives 1.50000004,
                // times 10 rounds to 15, and 15 / 10f is 1.5.
                float v = Math.round((value / 10) * 10) / 10f;
                r.setLineHeight(v);
                break;
            }
            case 2: { //Auto indent
                // Back to whole units: slider 180 divides to 18.0 and rounds to 18, which is then
                // stored as an int.
                value = Math.round(value / 10);
                r.setAutoIndent((int) value);
                break;
            }
            case 3: { //Heading 1 size
                value = Math.round(value / 10);
                r.setHeading1Size((int) value);
                break;
            }
            case 4: { //Heading 2 size
                value = Math.round(value / 10);
                r.setHeading2Size((int) value);
                break;
            }
            case 5: { //Heading 3 size
                value = Math.round(value / 10);
                r.setHeading3Size((int) value);
                break;
            }
            case 6: { //Body size
                value = Math.round(value / 10);
                r.setBodySize((int) value);
                break;
            }
            case 7: { //Table size
                value = Math.round(value / 10);
                r.setTableSize((int) value);
                break;
            }
        }
    }
}
