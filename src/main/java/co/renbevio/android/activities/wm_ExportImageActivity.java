/*
 * Shows a grid of export image choices for the sheets whose guids arrive in the intent, and keeps
 * that grid up to date when the subscription changes. initViews builds the grid. onPostSetup loads
 * the models from FileHolder, restores the last chosen position and decides whether the tip banner
 * is needed, and updateTipsVisibility fades that banner in or out. SyncEvent objects from the
 * event bus are queued in pendingEvents and applied at once while the screen is running, or on the
 * next start if it was stopped.
 */
package co.renbevio.android.activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;

import app.ui.ExportImageClickListener;
import app.ui.ExportImageAdapter;
import app.ui.ThemedActivity;

import java.util.ArrayList;
import java.util.Iterator;

import app.sync.FileHolder;
import app.sync.SheetDatabase;
import app.sync.AccountManager;

import export.PageInfo;

import pro.renbevio.android.R;

import app.sheet.SheetManager;

import app.theme.ThemeManager;

import app.events.SyncEvent;

public class wm_ExportImageActivity extends ThemedActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * True when the guid list, serialized to JSON and trimmed of surrounding whitespace, begins
     * with "# "; when it is true, the tip banner stays hidden.
     */
    public boolean startsWithHashPrefix;
    public final ArrayList<SyncEvent> pendingEvents = new ArrayList<>();

    public RelativeLayout rootLayout;
    public View tipsView;
    public TextView tipsTextView;
    public TextView previewButton;
    public ImageView settingsButton;
    public RecyclerView imageRecyclerView;
    public int spanCount;
    public ArrayList sheetGuids;
    public ExportImageAdapter adapter;

    public int selectedPosition;
    public int pageCount;
    public boolean tipsVisible;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.export_image_title);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_export_image;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle bundle) {
        this.rootLayout = findViewById(R.id.export_image_root);
        this.tipsView = findViewById(R.id.tips_view);
        this.tipsTextView = findViewById(R.id.tips_text_view);
        this.previewButton = findViewById(R.id.preview_btn);

        this.settingsButton = findViewById(R.id.image_settings_btn);

        this.previewButton.setOnClickListener(new ExportImageClickListener(this, DEFAULT_VALUE));
        this.settingsButton.setOnClickListener(new ExportImageClickListener(this, 1));

        this.imageRecyclerView = findViewById(R.id.image_view);
        this.imageRecyclerView.setHasFixedSize(true);

        // An orientation value of 1 is Configuration.ORIENTATION_PORTRAIT, so portrait gets two
        // columns and any other orientation gets three.
        boolean isPortrait = getResources().getConfiguration().orientation == 1;
        this.spanCount = isPortrait ? 2 : 3;

        GridLayoutManager layoutManager = new GridLayoutManager(this, this.spanCount);
        this.imageRecyclerView.setLayoutManager(layoutManager);

        this.adapter = new ExportImageAdapter(this);
        this.imageRecyclerView.setAdapter(this.adapter);
    }

    @Override
    public final void onPostSetup() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.sheetGuids = extras.getStringArrayList("export_sheet_guids");
        }

        // Trims whitespace from both ends one code point at a time, stepping by
        // Character.charCount so a surrogate pair is never split; for "  # a " the trimmed text is
        // "# a", which starts with the prefix.
        if (this.sheetGuids != null) {
            ArrayList arrayList = this.sheetGuids;
            String json = SheetManager.toJson(arrayList);
            int length = json.length();
            int start = 0;
            while (start < length) {
                int codePointAt = json.codePointAt(start);
                if (!Character.isWhitespace(codePointAt)) {
                    break;
                } else {
                    start += Character.charCount(codePointAt);
                }
            }
            while (length > start) {
                int codePointBefore = Character.codePointBefore(json, length);
                if (!Character.isWhitespace(codePointBefore)) {
                    break;
                } else {
                    length -= Character.charCount(codePointBefore);
                }
            }
            this.startsWithHashPrefix = json.substring(start, length).startsWith("# ");
        }

        FileHolder.getListInstance().fillModels();
        int size = ((ArrayList) FileHolder.getListInstance().value).size();
        // This is ceiling division of the model count by the column count: 5 models in 2 columns
        // give (4 / 2) + 1 = 3, and 0 models give 1 because -1 / 2 truncates to 0.
        this.pageCount = ((size - 1) / this.spanCount) + 1;

        String sharedText = SheetDatabase.getInstance().getInfo("last_export_image_template");
        int selectedPosition = 0;
        // A missing or non-numeric stored value makes parseInt throw, and the empty catch keeps
        // position 0.
        try {
            selectedPosition = Integer.parseInt(sharedText);
        } catch (Exception e) {
        }
        this.selectedPosition = selectedPosition;

        // A stored position past the end of the list falls back to the first item. So does any
        // stored position when the user is not subscribed and has no export count left.
        if (selectedPosition >= size || (!AccountManager.getInstance().isSubscribed()
                && AccountManager.getInstance().exportCount <= 0)) {
            // 免费用户
            this.selectedPosition = 0;
        }

        // The refresh, the tip check and the scroll all use the final position, so the grid opens
        // on the restored choice.
        this.adapter.notifyDataSetChanged();
        updateTipsVisibility();
        this.imageRecyclerView.scrollToPosition(this.selectedPosition);
    }

    @Override
    public final void onStartHook() {
        processPendingEvents();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        this.tipsTextView.setTextColor(ThemeManager.getInstance().defaultTheme.getHintTextColor());
        this.rootLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());

        this.previewButton.setTextColor(ThemeManager.getInstance().defaultTheme.accentColor());
        this.settingsButton.setImageTintList(
                ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));

        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the adapter at most once, when any queued event reports a subscription change,
     * then empties the queue whether or not a refresh happened.
     */
    public final void processPendingEvents() {
        Iterator it = this.pendingEvents.iterator();
        while (it.hasNext()) {
            if (((SyncEvent) it.next()).subscriptionChanged) {
                this.adapter.notifyDataSetChanged();
                break;
            }
        }
        this.pendingEvents.clear();
    }

    /**
     * The tip shows only when the model at the selected position exists, has wrapped set, and the
     * guid text does not start with "# ".
     */
    public final void updateTipsVisibility() {
        String message = null;
        PageInfo pageInfo = FileHolder.getListInstance().getModel(this.selectedPosition);
        boolean showTips = false;
        if (pageInfo != null && pageInfo.wrapped && !this.startsWithHashPrefix) {
            message = getString(R.string.export_tips_1);
            showTips = true;
        }

        this.tipsTextView.setText(message);
        // The fade runs only when visibility actually changes, so a call with the same result just
        // resets the text. Showing starts at alpha 0 and fades to 1 over the platform's short
        // animation time; hiding sets GONE at once and then starts the fade to 0.
        if (this.tipsVisible != showTips) {
            this.tipsVisible = showTips;
            this.tipsView.clearAnimation();
            if (showTips) {
                this.tipsView.setAlpha(0.0f);
                this.tipsView.setVisibility(View.VISIBLE);
                this.tipsView.animate()
                        .alpha(1.0f)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .setListener(null);
            } else {
                this.tipsView.setAlpha(1.0f);
                this.tipsView.setVisibility(View.GONE);
                this.tipsView.animate()
                        .alpha(0.0f)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .setListener(null);
            }
        }
    }

    /**
     * Queues every event and drains the queue at once unless the inherited isStopped flag is set;
     * onStartHook drains whatever was queued while the screen was stopped.
     */
    @Subscribe
    public void onEvent(SyncEvent event) {
        this.pendingEvents.add(event);
        if (!this.isStopped) {
            processPendingEvents();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
