/*
 * Shows a read-only preview of a sheet: either one saved history version or the sheet's current
 * text, chosen by the can_be_restored argument. initViews marks the editor read-only and wires the
 * back and more buttons and a scroll listener. setupListeners then loads the text, builds or
 * fetches a Sheet, sets the title and hands the sheet to the editor. The loaded text is kept in
 * historyContent.
 */
package app.ui2;

import android.os.BaseBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.webview.DeferredAction;
import co.renbevio.android.editor.wm_Editor;
import app.sync.SheetDatabase;
import pro.renbevio.android.R;
import app.sheet.Sheet;
import app.theme.ThemeManager;
import app.ui.ScrollListener;

public class HistoryPreviewFragment extends BaseFragment {

    public wm_Editor editor;
    public NestedScrollView scrollView;
    public TextView titleView;
    public ImageView moreButton;
    public String sheetGuid = null;
    public String historyContent = null;

    public final DeferredAction handler = new DeferredAction(7, this);

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_historypreview;
    }

    @Override
    public final void initViews(View parent) {
        editor = parent.findViewById(R.id.edit_text);
        editor.readOnly = true;
        editor.setKeyListener(null);

        scrollView = parent.findViewById(R.id.scroll_view);
        titleView = parent.findViewById(R.id.title_view);
        scrollView.setOnScrollChangeListener(new ScrollListener(3, this));

        ImageView backButton = parent.findViewById(R.id.back_btn);
        // HistoryClickListener code 0 serves the back button and code 1 the more button.
        backButton.setOnClickListener(new HistoryClickListener(this, 0));

        moreButton = parent.findViewById(R.id.more_btn);
        moreButton.setOnClickListener(new HistoryClickListener(this, 1));
    }

    @Override
    public final void setupListeners() {
        // Resetting historyContent first stops text from an earlier call from surviving when
        // nothing is loaded this time.
        historyContent = null;
        Sheet sheet = null;
        BaseBundle args = getArguments();

        if (args != null) {
            String guid = args.getString("guid");
            sheetGuid = args.getString("sheet_guid");

            if (args.getBoolean("can_be_restored")) {
                // An empty or missing guid leaves sheet null, so the editor receives null and the
                // title and more button are left as they were.
                if (!TextUtils.isEmpty(guid)) {
                    historyContent = SheetDatabase.getInstance().getSheetHistoryContent(guid, sheetGuid);
                    // A standalone Sheet marked as loaded carries the history text, and a null
                    // result from the database becomes empty text.
                    sheet = new Sheet("history", "history", "", 0, 0, 0,
                            null, null, 0, 0, false, false, false);
                    sheet.loaded = true;

                    sheet.setText(historyContent == null ? "" : historyContent);
                    titleView.setText(args.getString("date_title"));
                    moreButton.setVisibility(View.VISIBLE);
                }
            } else {
                // The current-version branch expects getSheet to return a sheet, since it reads
                // the sheet's text without a check, and it hides the more button.
                sheet = SheetDatabase.getInstance().getSheet(sheetGuid);
                historyContent = sheet.text;
                titleView.setText(getString(R.string.current_version));
                moreButton.setVisibility(View.GONE);
            }

            // Runs only when arguments exist; with no arguments the editor keeps whatever sheet it
            // had.
            editor.set_sheet(sheet);
        }
    }

    @Override
    public final void updateViews() {
        // scrollView is used without a null check, so initViews must have run first.
        scrollView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor());
    }
}
