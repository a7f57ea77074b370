/*
 * Bottom-sheet dialog that offers text-format options as switches. It inflates the layout and
 * colours every view from ThemeManager's default theme. It restores three switch states from
 * SheetDatabase and hides the other three options. One shared change listener is attached to all
 * six switches, with separate click listeners for cancel and format. The format button is enabled
 * only while a visible option is on, and onStart opens the sheet fully expanded.
 */
package app.editor.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.sync.SheetDatabase;
import app.theme.ThemeManager;
import app.ui.EditorResultHandler;

import pro.renbevio.android.R;

public class FormatDialogFragment extends BottomSheetDialogFragment {

    /**
     * The switches and buttons are assigned in onCreateView and are null before it runs, so
     * updateFormatButton must not be called earlier.
     */
    public SwitchCompat removeSpacesSwitch;
    public SwitchCompat removeEmptyLinesSwitch;
    public SwitchCompat insertEmptyLinesSwitch;
    public SwitchCompat spaceBetweenWordsSwitch;
    public SwitchCompat indentSwitch;
    public SwitchCompat fullwidthPunctuationSwitch;
    public Button formatButton;
    public Button cancelButton;
    public EditorResultHandler callback;

    /**
     * Only the three visible switches count; the space-between-words, indent and
     * fullwidth-punctuation switches are ignored. Example: with all three visible switches off the
     * button is disabled and shows the gray text from the state list built below.
     */
    public final void updateFormatButton() {
        boolean anyChecked = removeSpacesSwitch.isChecked()
                || removeEmptyLinesSwitch.isChecked()
                || insertEmptyLinesSwitch.isChecked();
        formatButton.setEnabled(anyChecked);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true); // allow outside tap dismiss
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the format options layout
        View view = inflater.inflate(R.layout.wm_fragment_format, container, false);

        // Each cast assumes the layout holds a view of that type under the id; a missing id gives
        // null, which fails later when tints or listeners are set.
        removeSpacesSwitch = (SwitchCompat) view.findViewById(R.id.switch_remove_spaces);
        removeEmptyLinesSwitch = (SwitchCompat) view.findViewById(R.id.switch_remove_empty_lines);
        insertEmptyLinesSwitch = (SwitchCompat) view.findViewById(R.id.switch_insert_empty_lines);
        spaceBetweenWordsSwitch = (SwitchCompat) view.findViewById(R.id.switch_space_between_words);
        indentSwitch = (SwitchCompat) view.findViewById(R.id.switch_indent);
        fullwidthPunctuationSwitch = (SwitchCompat) view.findViewById(R.id.switch_fullwidth_punctuation);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        formatButton = (Button) view.findViewById(R.id.btn_format);

        TextView description = (TextView) view.findViewById(R.id.tv_description);
        TextView labelRemoveSpaces = (TextView) view.findViewById(R.id.tv_remove_spaces);
        TextView labelRemoveEmptyLines = (TextView) view.findViewById(R.id.tv_remove_empty_lines);
        TextView labelInsertEmptyLines = (TextView) view.findViewById(R.id.tv_insert_empty_lines);
        TextView labelSpaceBetweenWords = (TextView) view.findViewById(R.id.tv_space_between_words);
        TextView labelIndent = (TextView) view.findViewById(R.id.tv_indent);
        TextView labelFullwidthPunctuation = (TextView) view.findViewById(R.id.tv_fullwidth_punctuation);

        // Colours come from ThemeManager's default theme and are applied in code each time the
        // view is created, not taken from the layout.
        view.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());

        cancelButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
        // The first entry matches any state without state_enabled, because the minus sign negates
        // the attribute, and gets the gray colour. The second matches enabled and gets the button
        // text colour. The first matching entry wins.
        ColorStateList stateList = new ColorStateList(
                new int[][]{
                        new int[]{ -android.R.attr.state_enabled },
                        new int[]{ android.R.attr.state_enabled }
                },
                new int[]{
                        ThemeManager.getInstance().getGrayColor(),
                        ThemeManager.getInstance().defaultTheme.getButtonTextColor()
                });

        formatButton.setTextColor(stateList);

        description.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        labelRemoveSpaces.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        labelRemoveEmptyLines.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        labelInsertEmptyLines.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        labelSpaceBetweenWords.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        labelIndent.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        labelFullwidthPunctuation.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());

        // Thumb/track tint per switch state
        ColorStateList thumbColors = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{
                        ThemeManager.getInstance().defaultTheme.accentColor(),
                        ThemeManager.getInstance().defaultTheme.neutralGrayColor()
                }
        );
        // Checked switches get progressFillColor for the track; the empty state set {} matches
        // every other state, so it has to come last, as in the thumb list.
        ColorStateList trackColors = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{
                        ThemeManager.getInstance().defaultTheme.progressFillColor(),
                        ThemeManager.getInstance().defaultTheme.switchTrackColor()
                }
        );

        // The same two tint lists are shared by all six switches, including the hidden ones.
        removeSpacesSwitch.setThumbTintList(thumbColors);
        removeSpacesSwitch.setTrackTintList(trackColors);

        removeEmptyLinesSwitch.setThumbTintList(thumbColors);
        removeEmptyLinesSwitch.setTrackTintList(trackColors);

        insertEmptyLinesSwitch.setThumbTintList(thumbColors);
        insertEmptyLinesSwitch.setTrackTintList(trackColors);

        spaceBetweenWordsSwitch.setThumbTintList(thumbColors);
        spaceBetweenWordsSwitch.setTrackTintList(trackColors);

        indentSwitch.setThumbTintList(thumbColors);
        indentSwitch.setTrackTintList(trackColors);

        fullwidthPunctuationSwitch.setThumbTintList(thumbColors);
        fullwidthPunctuationSwitch.setTrackTintList(trackColors);

        // Hide these options
        view.findViewById(R.id.option_space_between_words).setVisibility(View.GONE);
        view.findViewById(R.id.option_indent).setVisibility(View.GONE);
        view.findViewById(R.id.option_fullwidth_punctuation).setVisibility(View.GONE);

        // Restore persisted format options
        removeSpacesSwitch.setChecked(!"0".equals(
                SheetDatabase.getInstance().getInfo("format_remove_spaces")));
        // Defaults differ. Remove-spaces and remove-empty-lines are on unless the stored value is
        // exactly "0", so a missing or null value means on. Insert-empty-lines is on only when the
        // stored value is exactly "1".
        removeEmptyLinesSwitch.setChecked(!"0".equals(
                SheetDatabase.getInstance().getInfo("format_remove_empty_lines")));
        insertEmptyLinesSwitch.setChecked("1".equals(
                SheetDatabase.getInstance().getInfo("format_insert_empty_lines")));

        // Runs after the states are restored so the button matches them. These setChecked calls do
        // not reach the change listener because it is attached only afterwards.
        updateFormatButton();

        // Attach change listener
        CompoundButton.OnCheckedChangeListener changeListener = new com.google.android.material.chip.OptionSwitchListener(2, this);
        // One listener instance, built with code 2 and this fragment, serves all six switches,
        // including the three hidden ones.
        removeSpacesSwitch.setOnCheckedChangeListener(changeListener);
        removeEmptyLinesSwitch.setOnCheckedChangeListener(changeListener);
        insertEmptyLinesSwitch.setOnCheckedChangeListener(changeListener);
        spaceBetweenWordsSwitch.setOnCheckedChangeListener(changeListener);
        indentSwitch.setOnCheckedChangeListener(changeListener);
        fullwidthPunctuationSwitch.setOnCheckedChangeListener(changeListener);

        // The same listener class is built with 0 for the cancel button and 1 for the format
        // button.
        cancelButton.setOnClickListener(new FormatDialogClickListener(this, 0));
        formatButton.setOnClickListener(new FormatDialogClickListener(this, 1));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can return null, so the sheet is adjusted only when a dialog exists.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            // design_bottom_sheet is the Material container id. When it is found, the sheet is
            // expanded and its peek height set to 0, so it opens at full height rather than at a
            // peek height.
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> bottomSheetBehavior =
                        BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehavior.setPeekHeight(0);
            }
        }
    }
}
