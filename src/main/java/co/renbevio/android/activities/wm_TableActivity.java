package co.renbevio.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.editor.ui.KeyboardHeightPopup;
import app.sheet.TableDocument;
import app.theme.ThemeManager;
import app.ui.ActionListener;
import app.ui.ActionRunnable2;
import app.ui.TableClickListener;
import app.ui.TableToggleListener;
import app.ui.ThemedActivity;
import app.webview.DispatchWebViewClient;

import java.util.List;

import pro.renbevio.android.R;

/**
 * Table editor screen, started by the editor for result 7004. It gets "para_location" and
 * "table_text" (the encoded table of a "![tbl:...]" block, empty for a new table), shows the table
 * in the bundled table page and hands the edited table back under the same two keys. The page
 * asks for paste, copy and cancel through renbevio://table/ links, which DispatchWebViewClient
 * kind 2 handles.
 */
public class wm_TableActivity extends ThemedActivity implements View.OnTouchListener {

    public static final int DEFAULT_TYPE = 0;
    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_FLAG = 0;
    public static final int defaultIndex = 0;
    public static final int defaultValue = 0;
    public static final int tableFlag = 0;

    /**
     * The table page shipped in assets; the table JSON goes after the "#".
     */
    public static final String TABLE_PAGE = "file:///android_asset/table/index.html";

    public final DispatchWebViewClient webClient = new DispatchWebViewClient(2, this);
    public WebView webView;
    /**
     * The view that takes typing: the page's cells live in the WebView.
     */
    public View inputView;
    public LinearLayout contentLayout;
    /**
     * Hidden until the page has finished loading.
     */
    public View contentView;
    public View keyboardSpacer;
    public ProgressBar progressView;
    public TextView saveButton;
    public KeyboardHeightPopup keyboardPopup;
    /**
     * Set by DispatchWebViewClient: true between the page's finish and the next start.
     */
    public boolean pageLoaded = false;
    /**
     * Set once the table has been touched; the save button does nothing before that.
     */
    public boolean hasUnsavedChanges = false;
    public int paraLocation = -1;
    public String tableText = "";

    @Override
    public final String getScreenTitle() {
        return getString(R.string.table_text);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_table;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void initViews(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            paraLocation = extras.getInt("para_location", -1);
            String text = extras.getString("table_text");
            tableText = text == null ? "" : text;
        }

        contentLayout = findViewById(R.id.content_layout);
        contentView = findViewById(R.id.content_view);
        keyboardSpacer = findViewById(R.id.keyboard_spacer);
        progressView = findViewById(R.id.progress);
        saveButton = findViewById(R.id.btn_save);
        webView = findViewById(R.id.webview);
        inputView = webView;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(webClient);
        webView.setOnTouchListener(this);

        saveButton.setOnClickListener(new TableClickListener(this, 0));
    }

    @Override
    public final void onPostSetup() {
        // A new table opens the page without data, and the page starts an empty table.
        String url = TABLE_PAGE;
        if (!TextUtils.isEmpty(tableText)) {
            String json = TableDocument.stripTabs(tableText);
            if (!TextUtils.isEmpty(json)) {
                url = url + "#" + Uri.encode(json);
            }
        }
        webView.loadUrl(url);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        int background = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
        contentLayout.setBackgroundColor(background);
        webView.setBackgroundColor(background);
        saveButton.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        progressView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (pageLoaded) {
            hasUnsavedChanges = true;
        }
        return false;
    }

    /**
     * Shows the spacer under the page at the keyboard's height, so the cells being typed in stay
     * above the keyboard.
     */
    public final void adjustForKeyboard(int height) {
        if (keyboardSpacer != null) {
            keyboardSpacer.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keyboardSpacer.getLayoutParams();
            if (params.height != height) {
                params.height = height;
                keyboardSpacer.setLayoutParams(params);
            }
        }
        contentLayout.requestLayout();
    }

    /**
     * Compares the page's table with the one the screen was opened with, both read back through
     * TableDocument. For a new table only text typed into a cell counts as a change.
     */
    public final boolean isChanged(String tableJson) {
        TableDocument before = new TableDocument(tableText);
        TableDocument after = new TableDocument(TableDocument.encodeContent(tableJson));
        if (before.rowCount == 0) {
            for (List<String> row : after.cells) {
                for (String cell : row) {
                    if (!TextUtils.isEmpty(cell)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return !before.toJson().equals(after.toJson());
    }

    /**
     * Hands the table back in the encoded form the editor keeps in "![tbl:...]".
     */
    public final void saveTable(String tableJson) {
        Intent intent = new Intent();
        intent.putExtra("para_location", paraLocation);
        intent.putExtra("table_text", new TableDocument(TableDocument.encodeContent(tableJson)).toJson());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same as the page's cancel link: before the page has loaded the screen closes at once,
     * otherwise the page's table is read first and a changed table asks before closing.
     */
    public final void requestClose() {
        if (!pageLoaded) {
            finish();
            return;
        }
        ActionListener listener = new ActionListener(this, new TableToggleListener(this, 0), 0);
        runOnUiThread(new ActionRunnable2(this, "'TEXT:' + JSON.stringify(get_table_data());", listener, 4));
    }

    @Override
    public final void onBackPressed() {
        requestClose();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        requestClose();
        return true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (keyboardPopup != null) {
                keyboardPopup.dismiss();
            }
            keyboardPopup = new KeyboardHeightPopup(this);
            keyboardPopup.showPopup();
            keyboardPopup.heightListener = new TableToggleListener(this, 1);
        }
    }

    @Override
    public final void onDestroy() {
        if (keyboardPopup != null) {
            keyboardPopup.dismiss();
            keyboardPopup = null;
        }
        super.onDestroy();
    }
}
