/*
 * Previews one reading-style setting on a read-only editor that shows demo text, and lets the user
 * adjust that setting with a slider. The intent's "type" extra (1 to 7) picks the setting: line
 * height, auto indent, three heading sizes, body size or table size. onPostSetup loads the demo
 * sheet, reads the extras and calls setSliderRange with that setting's range and current value.
 * After that, each slider change in onValueChange updates the value label and writes the setting
 * back to the shared ReadingSettings instance. The slider works in tenths, so every value is
 * multiplied or divided by ten between the settings and the slider.
 */
package co.renbevio.android.activities.settings;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.sheet.Sheet;
import app.sync.ReadingSettings;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import co.renbevio.android.editor.wm_Editor;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.util.Locale;

import pro.renbevio.android.R;

public class wm_StylePreviewActivity extends ThemedActivity implements Slider.OnChangeListener,
        View.OnTouchListener {
    public RelativeLayout previewRoot;
    public LinearLayout adjustArea;
    public wm_Editor editText;
    public TextView textValue;
    public TextView minSizeText;
    public TextView maxSizeText;
    public Slider seekBar;
    public String title;
    /**
     * Which setting is edited, taken from the intent's "type" extra. It falls back to 1 if the
     * extra is missing, but stays 0 when the intent has no extras at all; then neither switch has
     * a matching case and the slider is never configured.
     */
    public int type;
    /**
     * Number of digits after the decimal point in every label: 1 for line height (type 1), 0 for
     * the whole-number settings.
     */
    public int decimals;

    @Override
    public final String getScreenTitle() {
        return title;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_style_preview;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        // onPostSetup and setSliderRange use the views found here, so this must run before them.
        previewRoot = findViewById(R.id.preview_root);
        adjustArea = findViewById(R.id.adjust_area);
        editText = findViewById(R.id.edit_text);
        editText.readOnly = true;
        textValue = findViewById(R.id.text_value);
        minSizeText = findViewById(R.id.min_size_text);
        maxSizeText = findViewById(R.id.max_size_text);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.addOnChangeListener(this);
        seekBar.setLabelBehavior(LabelFormatter.LABEL_GONE);
        // A null key listener blocks keyboard input, so together with readOnly the demo text
        // cannot be changed.
        editText.setKeyListener(null);
        // Touches on the editor go through onTouch, which keeps the parent from taking over the
        // editor's scroll gestures.
        editText.setOnTouchListener(this);
    }

    @Override
    public final void onPostSetup() {
        String lorem = getString(R.string.demo_text);
        // A throwaway sheet that only carries the demo text; it is marked loaded and filled before
        // the editor receives it.
        Sheet doc = new Sheet(
                "demo", "demo",
                "", 0, 0, 0,
                null, null, 0, 0,
                false, false, false);
        doc.loaded = true;
        doc.setText(lorem);
        editText.set_sheet(doc);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            type = bundle.getInt("type", 1);
            decimals = (type == 1) ? 1 : 0;
        }
        switch (type) {
            case 1:
                // Line height runs from 1.2 to 4 in steps of 0.1, so the slider runs from 12 to 40
                // in steps of 1.
                setSliderRange(1.2F, 4f, 0.1F, ReadingSettings.getInstance().lineHeight);
                break;
            case 2:
                setSliderRange(0F, 15F, 1F, ReadingSettings.getInstance().autoIndent);
                break;
            case 3:
                // All text sizes share the range 14 to 30 in whole steps, which is 140 to 300 in
                // steps of 10 on the slider.
                setSliderRange(14F, 30F, 1F, ReadingSettings.getInstance().heading1Size);
                break;
            case 4:
                setSliderRange(14F, 30F, 1F, ReadingSettings.getInstance().heading2Size);
                break;
            case 5:
                setSliderRange(14F, 30F, 1F, ReadingSettings.getInstance().heading3Size);
                break;
            case 6:
                setSliderRange(14F, 30F, 1F, ReadingSettings.getInstance().bodySize);
                break;
            case 7:
                setSliderRange(14F, 30F, 1F, ReadingSettings.getInstance().tableSize);
                break;
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        previewRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.surfaceColor());
        adjustArea.setBackgroundColor(ThemeManager.getInstance().defaultTheme.snackbarColor());
        seekBar.setThumbTintList(ColorStateList
                .valueOf(ThemeManager.getInstance().defaultTheme.progressBarColor()));
        seekBar.setTrackTintList(ColorStateList
                .valueOf(ThemeManager.getInstance().defaultTheme.linkHoverColor()));
        seekBar.setTrackActiveTintList(ColorStateList
                .valueOf(ThemeManager.getInstance().defaultTheme.linkHoverColor()));
        seekBar.setTrackInactiveTintList(ColorStateList
                .valueOf(ThemeManager.getInstance().defaultTheme.blueBorderColor()));
        seekBar.setTickTintList(ColorStateList
                .valueOf(ThemeManager.getInstance().defaultTheme.headlineColor()));
        getWindow().setNavigationBarColor(ThemeManager.getInstance().defaultTheme.snackbarColor());
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    public final void setSliderRange(float minValue, float maxValue, float stepSize, float value) {
        // All labels use a pattern built from decimals. With decimals 1 the pattern is "%.1f" and
        // 1.2 prints as 1.2; with decimals 0 a value of 14.0 prints as 14. The locale's decimal
        // separator applies.
        String minText = String.format(Locale.getDefault(), "%." + decimals + "f", minValue);
        minSizeText.setText(minText);
        String maxText = String.format(Locale.getDefault(), "%." + decimals + "f", maxValue);
        maxSizeText.setText(maxText);
        // The slider holds values scaled by ten
        seekBar.setValueFrom(minValue * 10);
        seekBar.setValueTo(maxValue * 10);
        seekBar.setStepSize(stepSize * 10F);
        // The current value is scaled the same way as the range; for example, a line height of 1.5
        // sits at 15 on the 12 to 40 track.
        seekBar.setValue(value * 10);
        String valueText = String.format(Locale.getDefault(), "%." + decimals + "f", value);
        textValue.setText(valueText);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(View v, MotionEvent event) {
        if (v == editText) {
            // While a finger is down on the editor, its parent may not intercept the touch, so
            // drags scroll the editor rather than the surrounding layout. ACTION_UP lifts that
            // hold.
            editText.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                editText.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // Returning false leaves the event to the editor's own touch handling.
        return false;
    }

    @Override
    public final void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        // The slider value is divided by ten to get back to the setting's unit; for example, 15
        // shows as 1.5 and 160 shows as 16.
        String valueText = String.format(Locale.getDefault(), "%." + decimals + "f", value / 10f);
        textValue.setText(valueText);
        switch (type) {
            case 1:
                // Line height is rounded to one decimal to remove float error from the scaling:
                // slider 15 gives 1.5, times 10 is 15, rounded 15, divided by 10 is 1.5.
                ReadingSettings.getInstance().setLineHeight(Math.round(value / 10f * 10f) / 10f);
                break;
            case 2:
                // The remaining settings are whole numbers; for example, slider 160 gives
                // Math.round(16.0) = 16.
                ReadingSettings.getInstance().setAutoIndent(Math.round(value / 10f));
                break;
            case 3:
                ReadingSettings.getInstance().setHeading1Size(Math.round(value / 10f));
                break;
            case 4:
                ReadingSettings.getInstance().setHeading2Size(Math.round(value / 10f));
                break;
            case 5:
                ReadingSettings.getInstance().setHeading3Size(Math.round(value / 10f));
                break;
            case 6:
                ReadingSettings.getInstance().setBodySize(Math.round(value / 10f));
                break;
            case 7:
                ReadingSettings.getInstance().setTableSize(Math.round(value / 10f));
                break;
        }
    }
}
