/*
 * Screen for choosing an image template before exporting sheets. setupListeners reads the sheet
 * ids from the arguments and decides from the sheets' JSON whether the content is Markdown. It
 * then loads the template models into the shared FileHolder list and restores the last chosen
 * template, after which the adapter draws the grid and the tip banner is updated. Sync events are
 * queued by onEvent and drained by flushEvents, either at once when not paused or later through
 * refreshContent.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.SyncEvent;
import org.greenrobot.eventbus.Subscribe;
import export.PageInfo;
import app.sheet.SheetManager;
import app.sync.FileHolder;
import app.sync.SheetDatabase;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class ExportImageFragment extends BaseFragment {

	/**
	 * Sync events received while paused; emptied on every flush.
	 */
	public final ArrayList pendingEvents = new ArrayList();

	public TextView titleView;
	public View tipsView;
	public TextView tipsText;
	public TextView previewButton;
	public ImageView settingsButton;
	public RecyclerView imageRecycler;
	public ExportImageAdapter adapter;
	/**
	 * Sheet ids passed in the arguments under export_sheet_guids. It stays null when absent, which
	 * skips the Markdown check.
	 */
	public ArrayList exportGuids;

	public boolean isMarkdown;
	/**
	 * Index into the FileHolder models of the highlighted template, read by the adapter on every
	 * bind.
	 */
	public int selectedIndex;
	/**
	 * Number of two-item pages, derived from the model count in setupListeners.
	 */
	public int pageCount;

	/**
	 * Whether the tip banner is currently shown, so updateTipsVisibility animates only on a
	 * change.
	 */
	public boolean tipsShown;

	@Override
	public final int getLayoutResId() {
		return R.layout.wm_tablet_fragment_export_image;
	}

	@Override
	public final void initViews(View root) {
		titleView = root.findViewById(R.id.title_view);
		tipsView = root.findViewById(R.id.tips_view);
		tipsText = root.findViewById(R.id.tips_text_view);
		previewButton = root.findViewById(R.id.preview_btn);
		settingsButton = root.findViewById(R.id.image_settings_btn);
		previewButton.setOnClickListener(new ExportClickListener(this, 0));
		settingsButton.setOnClickListener(new ExportClickListener(this, 1));
		imageRecycler = root.findViewById(R.id.image_view);
		imageRecycler.setHasFixedSize(true);
		// Three thumbnails per row. setHasFixedSize above tells the RecyclerView that changes to
		// its content never change its own size.
		GridLayoutManager layoutMgr = new GridLayoutManager(requireContext(), 3);
		imageRecycler.setLayoutManager(layoutMgr);
		adapter = new ExportImageAdapter(this);
		imageRecycler.setAdapter(adapter);
	}

	@Override
	public final void setupListeners() {
		Bundle args = getArguments();
		if (null != args) {
			exportGuids = args.getStringArrayList("export_sheet_guids");
		}
		if (null != exportGuids) {
			String json = SheetManager.getInstance().toJson(exportGuids);
			// Trims leading and trailing whitespace by code point using Character.isWhitespace, so
			// surrogate pairs are stepped over whole.
			int start = 0;
			int end = json.length();
			while (start < end) {
				int ch = json.codePointAt(start);
				if (!Character.isWhitespace(ch)) {
					break;
				}
				start += Character.charCount(ch);
			}
			while (end > start) {
				int ch = json.codePointBefore(end);
				if (!Character.isWhitespace(ch)) {
					break;
				}
				end -= Character.charCount(ch);
			}
			// text that starts with a heading marker is treated as Markdown
			isMarkdown = json.substring(start, end).startsWith("# ");
		}
		FileHolder.getListInstance().fillModels();
		int modelCount = ((ArrayList) FileHolder.getListInstance().value).size();
		// Integer division rounds down: 5 models give 1 + 4/2 = 3 pages and 4 models give 1 + 3/2
		// = 2. With 0 models the result is 1 + (-1)/2 = 1, because Java truncates toward zero.
		pageCount = 1 + (modelCount - 1) / 2;
		String positionStr = SheetDatabase.getInstance().getInfo("last_export_image_template");
		int position = 0;
		// A missing or non-numeric stored value makes parseInt throw, which leaves position at 0.
		try {
			position = Integer.parseInt(positionStr);
		} catch (Exception ignored) {}
		selectedIndex = position;
		// The saved choice falls back to the first template when it no longer exists (for example,
		// saved 7 with 5 models). It also falls back when the account is not subscribed and has no
		// exports left.
		if (selectedIndex >= modelCount) {
			selectedIndex = 0;
		} else if (!AccountManager.getInstance().isSubscribed() && AccountManager.getInstance().exportCount <= 0) {
			selectedIndex = 0;
		}
		adapter.notifyDataSetChanged();
		updateTipsVisibility();
		imageRecycler.scrollToPosition(selectedIndex);
	}

	@Override
	public final void refreshContent() {
		flushEvents();
	}

	@Subscribe
	public void onEvent(SyncEvent event) {
		pendingEvents.add(event);
		// While paused, the event only waits in the queue until refreshContent drains it.
		if (!paused) flushEvents();
	}

	@Override
	public final void updateViews() {
		titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
		tipsText.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
		previewButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
		settingsButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getButtonColor()));
		// Rebinding makes the adapter re-read the theme colors for the thumbnail strokes.
		if (null != adapter) adapter.notifyDataSetChanged();
	}

	public final void flushEvents() {
		ArrayList cached = pendingEvents;
		// One redraw is enough, so the loop stops at the first subscription change. The whole
		// queue is then cleared either way.
		for (Object item : cached) {
			boolean refreshNeeded = ((SyncEvent)item).subscriptionChanged;
			if (refreshNeeded) {
				adapter.notifyDataSetChanged();
				break;
			}
		}
		cached.clear();
	}

	public final void updateTipsVisibility() {
		PageInfo model = FileHolder.getListInstance().getModel(selectedIndex);
		boolean visible = false;
		String tips = null;
		// The tip appears only when the selected model is marked wrapped and the content is not
		// Markdown.
		if (null != model && model.wrapped && !isMarkdown) {
			tips = getString(R.string.export_tips_1);
			visible = true;
		}
		// The text is always set, so a null clears the previous tip even when visibility does not
		// change.
		tipsText.setText(tips);
		// Returning early when the state is unchanged keeps a running fade from being restarted.
		if (tipsShown == visible) return;
		tipsShown = visible;
		// Any unfinished fade is stopped before the new state applies. Showing fades in from alpha
		// 0, while hiding takes the view out of layout at once.
		tipsView.clearAnimation();
		if (visible) {
			tipsView.setAlpha(0);
			tipsView.setVisibility(View.VISIBLE);
			tipsView.animate().alpha(1).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
		} else {
			tipsView.setAlpha(1);
			tipsView.setVisibility(View.GONE);
			tipsView.animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
		}
	}
}
