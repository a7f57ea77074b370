/*
 * Dialog that lets the user choose text-formatting options and start formatting. Three of the six
 * options are hidden, and only those three visible switches decide whether the format button is
 * enabled. setupListeners loads their saved states from SheetDatabase and then updates the button.
 * refreshContent applies theme colours to the button, labels and switches, and it runs again
 * whenever a theme-change event arrives.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.event.MessageEvent;
import app.sync.FileHolder;
import app.sync.SheetDatabase;
import app.theme.ThemeManager;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.Subscribe;

public class FormatDialogFragment extends EventDialogFragment {
    public SwitchCompat removeSpacesSwitch;
    public SwitchCompat removeEmptyLinesSwitch;
    public SwitchCompat insertEmptyLinesSwitch;
    public SwitchCompat spaceBetweenWordsSwitch;
    public SwitchCompat indentSwitch;
    public SwitchCompat fullwidthPunctuationSwitch;
    public Button formatButton;
    public TextView descriptionView;
    public TextView removeSpacesLabel;
    public TextView removeEmptyLinesLabel;
    public TextView insertEmptyLinesLabel;
    public TextView spaceBetweenWordsLabel;
    public TextView indentLabel;
    public TextView fullwidthPunctuationLabel;
    public FileHolder formatSettings;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_format;
    }

    @Override
    public final int getBackgroundResId() {
        return R.drawable.wm_tablet_dialog_background;
    }

    @Override
    @Subscribe
    public void onEvent(MessageEvent event) {
        // The base class handles the event first. A theme change then repaints the views with the
        // new colours.
        super.onEvent(event);
        if (event.themeChanged) {
            refreshContent();
        }
    }

    @Override
    public final void initViews(View view) {
        removeSpacesSwitch = view.findViewById(R.id.switch_remove_spaces);
        removeEmptyLinesSwitch = view.findViewById(R.id.switch_remove_empty_lines);
        insertEmptyLinesSwitch = view.findViewById(R.id.switch_insert_empty_lines);
        spaceBetweenWordsSwitch = view.findViewById(R.id.switch_space_between_words);
        indentSwitch = view.findViewById(R.id.switch_indent);
        fullwidthPunctuationSwitch = view.findViewById(R.id.switch_fullwidth_punctuation);
        formatButton = view.findViewById(R.id.btn_format);
        descriptionView = view.findViewById(R.id.tv_description);
        removeSpacesLabel = view.findViewById(R.id.tv_remove_spaces);
        removeEmptyLinesLabel = view.findViewById(R.id.tv_remove_empty_lines);
        insertEmptyLinesLabel = view.findViewById(R.id.tv_insert_empty_lines);
        spaceBetweenWordsLabel = view.findViewById(R.id.tv_space_between_words);
        indentLabel = view.findViewById(R.id.tv_indent);
        fullwidthPunctuationLabel = view.findViewById(R.id.tv_fullwidth_punctuation);

        // The three hidden options still get the shared listener and theme tints, but
        // updateFormatButton ignores their switches.
        view.findViewById(R.id.option_space_between_words).setVisibility(View.GONE);
        view.findViewById(R.id.option_indent).setVisibility(View.GONE);
        view.findViewById(R.id.option_fullwidth_punctuation).setVisibility(View.GONE);

        // One listener instance, in mode 3, is shared by all six switches, so it handles changes
        // from every option.
        com.google.android.material.chip.OptionSwitchListener listener =
                new com.google.android.material.chip.OptionSwitchListener(3, this);

        removeSpacesSwitch.setOnCheckedChangeListener(listener);
        removeEmptyLinesSwitch.setOnCheckedChangeListener(listener);
        insertEmptyLinesSwitch.setOnCheckedChangeListener(listener);
        spaceBetweenWordsSwitch.setOnCheckedChangeListener(listener);
        indentSwitch.setOnCheckedChangeListener(listener);
        fullwidthPunctuationSwitch.setOnCheckedChangeListener(listener);

        formatButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(15, this));
    }

    @Override
    public final void setupListeners() {
        // Saved values are read only while the fragment is attached.
        if (isAdded()) {
            // Load saved settings
            removeSpacesSwitch.setChecked(
                    !"0".equals(
                            SheetDatabase.getInstance().getInfo("format_remove_spaces")));
            removeEmptyLinesSwitch.setChecked(
                    !"0".equals(
                            SheetDatabase.getInstance().getInfo("format_remove_empty_lines")));
            insertEmptyLinesSwitch.setChecked(
                    "1".equals(
                            SheetDatabase.getInstance().getInfo("format_insert_empty_lines")));
        }

        // Runs even when not attached. It is safe to call there because updateFormatButton returns
        // when formatButton is null.
        updateFormatButton();
    }

    @Override
    public final void refreshContent() {
        // Switches and labels exist only after initViews, so a detached fragment returns before
        // touching them.
        if (!isAdded()) {
            return;
        }

        formatButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
        formatButton.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
        descriptionView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        removeSpacesLabel.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        removeEmptyLinesLabel.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        insertEmptyLinesLabel.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        spaceBetweenWordsLabel.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        indentLabel.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        fullwidthPunctuationLabel.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());

        // Apply theme to switches
        ColorStateList thumbTint = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked}, // Checked state
                        new int[]{} // Unchecked state
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.accentColor(), // Checked thumb color
                        ThemeManager.getInstance().defaultTheme.neutralGrayColor()  // Unchecked thumb color
                }
        );
        // ColorStateList uses the first state set that matches. The empty set matches every state,
        // so it must stay after state_checked, or checked switches would get the unchecked
        // colours.
        ColorStateList trackTint = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked}, // Checked state
                        new int[]{} // Unchecked state
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.progressFillColor(), // Checked track color
                        ThemeManager.getInstance().defaultTheme.switchTrackColor()  // Unchecked track color
                }
        );

        // The same two lists are shared by all six switches, so each one shows the same checked
        // and unchecked colours.
        removeSpacesSwitch.setThumbTintList(thumbTint);
        removeSpacesSwitch.setTrackTintList(trackTint);
        removeEmptyLinesSwitch.setThumbTintList(thumbTint);
        removeEmptyLinesSwitch.setTrackTintList(trackTint);
        insertEmptyLinesSwitch.setThumbTintList(thumbTint);
        insertEmptyLinesSwitch.setTrackTintList(trackTint);
        spaceBetweenWordsSwitch.setThumbTintList(thumbTint);
        spaceBetweenWordsSwitch.setTrackTintList(trackTint);
        indentSwitch.setThumbTintList(thumbTint);
        indentSwitch.setTrackTintList(trackTint);
        fullwidthPunctuationSwitch.setThumbTintList(thumbTint);
        fullwidthPunctuationSwitch.setTrackTintList(trackTint);
    }

    /**
     * Checking formatButton alone is enough, because initViews assigns all three switches before
     * the button.
     */
    public final void updateFormatButton() {
        if (formatButton == null) {
            return;
        }

        // Enable if at least one option is checked
        boolean hasSelection = removeSpacesSwitch.isChecked() || removeEmptyLinesSwitch.isChecked() ||
                insertEmptyLinesSwitch.isChecked();

        // For example, if only insert empty lines is on, the button is enabled. With all three
        // visible switches off, it is disabled.
        formatButton.setEnabled(hasSelection);
    }

}
