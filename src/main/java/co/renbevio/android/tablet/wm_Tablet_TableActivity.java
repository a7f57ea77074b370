package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.sheet.TableDocument;
import app.sync.MainHandler;
import app.theme.ThemeManager;
import app.ui.ActionListener;
import app.ui.ActionRunnable2;
import app.ui2.BaseTabletActivity;
import app.ui2.TableActivityAnimatorListener;
import app.ui2.TableClickListener;
import app.ui2.TableRequest;
import app.ui2.TableRunnable;
import app.ui2.TopMarginAnimatorListener;
import app.webview.DispatchWebViewClient;

import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.wm_Application;

import java.util.List;

import pro.renbevio.android.R;

/**
 * Tablet table editor, the centred-panel twin of wm_TableActivity, started by the editor pane for
 * result 7004. It gets "para_location" and "table_text" (the encoded table of a "![tbl:...]" block,
 * empty for a new table), shows the table in the same bundled table page and hands the edited
 * table back under the same two keys. The page's paste, copy and cancel links are handled by
 * DispatchWebViewClient kind 8.
 */
public class wm_Tablet_TableActivity extends BaseTabletActivity {
    public static final int DEFAULT_TAG = 0;
    public static final int DEFAULT_CODE = 0;
    public static final int requestCode = 0;
    public static final int statusCode = 0;
    public static final int openState = 0;

    public final DispatchWebViewClient webClient = new DispatchWebViewClient(8, this);
    /**
     * The floating panel; it slides in from the bottom edge and out again through its top margin.
     */
    public FrameLayout panelView;
    public WebView webView;
    /**
     * The page's frame, hidden until the page has finished loading.
     */
    public View loadingView;
    public ImageView cancelButton;
    public TextView titleView;
    public TextView saveButton;
    /**
     * Set by DispatchWebViewClient: true between the page's finish and the next start.
     */
    public boolean pageLoaded = false;
    /**
     * True once the loaded page is shown; until then the save button does nothing and the cancel
     * button loads the page again.
     */
    public boolean tableReady = false;
    public int paraLocation = -1;
    public String tableText = "";

    @Override
    public final boolean isTabletActivity() {
        return true;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_activity_table;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void initViews(Bundle savedInstanceState) {
        panelView = findViewById(R.id.container_layout);
        panelView.setVisibility(View.GONE);
        int height;
        int width;
        // Same sizing as the other tablet panels.
        if (this.isLandscape) {
            height = (int) (wm_Application.getScreenHeight() * 0.77);
            width = (int) (wm_Application.getScreenWidth() * 0.49);
        } else {
            height = (int) (wm_Application.getScreenHeight() * 0.49);
            width = (int) (wm_Application.getScreenWidth() * 0.77);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panelView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        panelView.setLayoutParams(params);

        loadingView = findViewById(R.id.content_view);
        titleView = findViewById(R.id.title_view);
        cancelButton = findViewById(R.id.btn_cancel);
        saveButton = findViewById(R.id.btn_save);
        webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(webClient);

        saveButton.setOnClickListener(new TableClickListener(this, 0));
        cancelButton.setOnClickListener(new TableClickListener(this, 1));

        // The panel slides in once the window is up.
        MainHandler.postDelayed(new TableRunnable(this, 1), 100L);
    }

    @Override
    public final void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            paraLocation = extras.getInt("para_location", -1);
            String text = extras.getString("table_text");
            tableText = text == null ? "" : text;
        }
        reloadTable();
    }

    @Override
    public final void applyWindowStyle() {
        super.applyWindowStyle();
        // The background must be a GradientDrawable; it is recolored on every style pass.
        GradientDrawable drawable = (GradientDrawable) panelView.getBackground();
        if (drawable != null) {
            drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor()));
        }
        titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        saveButton.setTextColor(ThemeManager.getInstance().defaultTheme.accentColor());
        androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, cancelButton);
        webView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor());
    }

    /**
     * Loads the table page, with the table JSON after the "#" as the phone screen does; a new
     * table opens the page without data. The page is hidden again until it has finished.
     */
    public final void reloadTable() {
        tableReady = false;
        loadingView.setVisibility(View.INVISIBLE);
        String url = wm_TableActivity.TABLE_PAGE;
        if (!TextUtils.isEmpty(tableText)) {
            String json = TableDocument.stripTabs(tableText);
            if (!TextUtils.isEmpty(json)) {
                url = url + "#" + Uri.encode(json);
            }
        }
        webView.loadUrl(url);
    }

    /**
     * Slides the panel out over the screen height in 100 ms; the activity finishes when the
     * animation ends.
     */
    public final void closeTable() {
        ValueAnimator animator = ValueAnimator.ofInt(0, wm_Application.getScreenHeight()).setDuration(100);
        animator.addUpdateListener(new TopMarginAnimatorListener(this, 1));
        animator.addListener(new TableActivityAnimatorListener(this, 1));
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(animator);
        set.start();
    }

    /**
     * The discard button of the unsaved-changes dialog: the changes are dropped and the panel
     * closes.
     */
    public final void handleDialogClick() {
        closeTable();
    }

    /**
     * Same as the page's cancel link: before the page has loaded the panel closes at once,
     * otherwise the page's table is read first and a changed table asks before closing.
     */
    public final void requestClose() {
        if (!pageLoaded) {
            closeTable();
            return;
        }
        ActionListener listener = new ActionListener(this, new TableRequest(this, 0), 1);
        runOnUiThread(new ActionRunnable2(this, "'TEXT:' + JSON.stringify(get_table_data());", listener, 17));
    }

    /**
     * Compares the page's table with the one the panel was opened with, both read back through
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
     * Sets the table as the result, in the encoded form the editor keeps in "![tbl:...]"; the
     * caller closes the panel.
     */
    public final void saveTable(String tableJson) {
        Intent intent = new Intent();
        intent.putExtra("para_location", paraLocation);
        intent.putExtra("table_text", new TableDocument(TableDocument.encodeContent(tableJson)).toJson());
        setResult(RESULT_OK, intent);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same close check as the cancel link.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            requestClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
