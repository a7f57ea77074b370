/*
 * Binds the sheet list from the shared SheetManager, reading its sheets and search text on every
 * count and bind. It also chooses which of the owning fragment's panels to show. refreshVisibility
 * rebinds every row, then shows exactly one of the sheet list, lock card or favorites card; the
 * add card appears only when the plain list is empty. Each row's look depends on the sheet's load
 * state, content, favorite and pinned flags, and on the owner's edit mode. Click, long-click and
 * drag listeners are rebuilt on every bind.
 */
package app.ui2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.SheetDatabase;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.DragTouchListener;
import app.ui.ItemLongClickListener;

import co.renbevio.android.wm_Application;

import com.google.android.material.card.MaterialCardView;

import pro.renbevio.android.R;

public final class SheetListAdapter extends RecyclerView.Adapter {
	public final SheetFragment owner;

	public SheetListAdapter(SheetFragment owner) {
		this.owner = owner;
	}

	public final void refreshVisibility() {
		// Rows are rebound first; the panel choice below uses row data only for the final empty
		// check.
		notifyDataSetChanged();
		SheetFragment f = owner;
		// Branches are tested in order: search beats the lock, which beats the favorites card, so
		// a search still shows the list whatever the current group.
		if (f.isSearching) {
			f.addCardView.setVisibility(View.GONE);
			f.lockCardView.setVisibility(View.GONE);
			f.favCardView.setVisibility(View.GONE);
			f.sheetsView.setVisibility(View.VISIBLE);
		} else if (GroupManager.getInstance().isSyncableUnlocked(f.currentSheetId)) {
			f.addCardView.setVisibility(View.GONE);
			f.sheetsView.setVisibility(View.GONE);
			f.favCardView.setVisibility(View.GONE);
			f.lockCardView.setVisibility(View.VISIBLE);
		} else if ("fav".equals(f.currentSheetId) && !AccountManager.getInstance().isSubscribed()) {
			f.addCardView.setVisibility(View.GONE);
			f.sheetsView.setVisibility(View.GONE);
			f.lockCardView.setVisibility(View.GONE);
			f.favCardView.setVisibility(View.VISIBLE);
		} else {
			f.sheetsView.setVisibility(View.VISIBLE);
			f.lockCardView.setVisibility(View.GONE);
			f.favCardView.setVisibility(View.GONE);
			// Zero sheets shows the add card alongside the empty list; one or more hides it.
			if (getItemCount() > 0) {
				f.addCardView.setVisibility(View.GONE);
			} else {
				f.addCardView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Redraws the list after a change of mode or content (edit mode left or entered, a diff
	 * applied): every row is rebound and the panel to show is chosen again.
	 */
	public final void refresh() {
		refreshVisibility();
	}

	@Override
	public final int getItemCount() {
		// The count is read live from SheetManager, so any change to that list must be followed by
		// notifyDataSetChanged, which refreshVisibility does.
		return SheetManager.getInstance().sheets.size();
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		SheetItemViewHolder itemViewHolder = (SheetItemViewHolder) holder;
		Sheet sheet = SheetManager.getInstance().getSheetAt(position);
		View itemView = itemViewHolder.itemView;
		ImageView sortView = itemViewHolder.sortView;
		MaterialCardView cardView = itemViewHolder.cardView;
		ImageView pinView = itemViewHolder.pinView;
		ImageView favView = itemViewHolder.favView;
		ImageView readyView = itemViewHolder.readyView;
		ImageView checkView = itemViewHolder.checkView;
		TextView titleView = itemViewHolder.titleView;
		// Stores the bound position as the row's tag, so a recycled row always carries its current
		// position.
		itemView.setTag(Integer.valueOf(position));
		String guid = sheet.guid;
		// There are three display states. A sheet that is not loaded and has no text shows only a
		// half-opaque download icon (alpha 128 of 255) and no title. An empty sheet shows a
		// smaller centered placeholder in the hint color. Any other sheet shows its styled
		// content.
		if (!sheet.loaded && TextUtils.isEmpty(sheet.text)) {
			readyView.setVisibility(View.VISIBLE);
			titleView.setText(null);
			readyView.setImageAlpha(128);
			// The icon follows the theme: the gray variant on dark themes.
			if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
				readyView.setImageResource(R.mipmap.sheet_download_gray);
			} else {
				readyView.setImageResource(R.mipmap.sheet_download);
			}
		} else if (sheet.empty) {
			SheetFragment f = owner;
			readyView.setVisibility(View.GONE);
			SpannableString empty = new SpannableString(f.getString(R.string.empty_sheet));
			// Shrinks the placeholder to 80% of the title size across its full length.
			empty.setSpan(new RelativeSizeSpan(0.8f), 0, empty.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			titleView.setText(empty);
			titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getHintTextColor());
			titleView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
			titleView.setGravity(Gravity.CENTER);
		} else {
			SheetFragment f = owner;
			readyView.setVisibility(View.GONE);
			titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
			titleView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
			// Gravity is reset because a recycled row may still carry the CENTER set for an empty
			// sheet.
			titleView.setGravity(Gravity.NO_GRAVITY);
			// Styled content is built once on first need and reused afterwards; the next line
			// reads styledContent straight after loadContent.
			if (sheet.styledContent == null) {
				sheet.loadContent();
			}
			SpannableStringBuilder sb = sheet.styledContent;
			String searchText = SheetManager.getInstance().searchText;
			// Spans go on a copy, so the size and search highlights never pile up on the sheet's
			// cached styledContent.
			SpannableString s_2 = new SpannableString(sb);
			WindowManager wm = (WindowManager) wm_Application.instance.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics ds = new DisplayMetrics();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(ds);
			// At density 2.2 or more the text is drawn at 90% size; for example, density 3.0
			// shrinks it and 2.0 does not.
			if (ds.density >= 2.2) {
				s_2.setSpan(new RelativeSizeSpan(0.9f), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			// Highlight every occurrence of the search text
			if (!TextUtils.isEmpty(searchText)) {
				// Matches are found in a lower-cased copy of the content, and each highlight
				// covers searchText.length() characters. Each next search starts one past the
				// previous match, so overlapping matches all count: "aa" in "aaa" highlights at 0
				// and at 1, then indexOf from 2 returns -1 and the loop ends.
				int startPos = sb.toString().toLowerCase().indexOf(searchText);
				while (startPos >= 0) {
					s_2.setSpan(new ForegroundColorSpan(f.getResources().getColor(R.color.color_primary, null)), startPos, startPos + searchText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					s_2.setSpan(new BackgroundColorSpan(Color.parseColor("#DBE5EF")), startPos, startPos + searchText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					startPos = sb.toString().toLowerCase().indexOf(searchText, startPos + 1);
				}
			}
			titleView.setText(s_2);
		}
		if (sheet.favorite) {
			favView.setVisibility(View.VISIBLE);
		} else {
			favView.setVisibility(View.GONE);
		}
		// The pin icon shows only for a pinned sheet, on a subscribed account, in a group other
		// than "all" or "search".
		if (sheet.pinned && AccountManager.getInstance().isSubscribed() && !"all".equals(owner.currentSheetId) && !"search".equals(owner.currentSheetId)) {
			pinView.setVisibility(View.VISIBLE);
		} else {
			pinView.setVisibility(View.GONE);
		}
		if (owner.isEditing) {
			// In edit mode the drag handle shows only when the owner allows reordering.
			if (owner.isReorderable()) {
				sortView.setVisibility(View.VISIBLE);
			} else {
				sortView.setVisibility(View.GONE);
			}
			boolean allow;
			// In the "all" and "search" lists, sheets whose guid is an introduction guid get no
			// check box and never appear selected; in any other group every sheet can be selected.
			if ("all".equals(owner.currentSheetId) || "search".equals(owner.currentSheetId)) {
				if (SheetDatabase.getInstance().getIntroductionGuids().contains(guid)) {
					checkView.setVisibility(View.GONE);
					allow = false;
				} else {
					checkView.setVisibility(View.VISIBLE);
					allow = true;
				}
			} else {
				checkView.setVisibility(View.VISIBLE);
				allow = true;
			}
			// A pending sheet that may be selected gets the checked icon on the subtle surface
			// color; every other sheet gets the unchecked icon on the normal sheet background.
			if (sheet.pending && allow) {
				checkView.setImageResource(R.drawable.wm_tablet_sheet_item_check);
				checkView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
				cardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.subtleSurfaceColor());
			} else {
				checkView.setImageResource(R.drawable.wm_tablet_sheet_item_uncheck);
				checkView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
				cardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.getSheetBackgroundColor());
			}
			// Title and icon tints are reset here because a recycled row may still carry the 80%
			// white tints of the current-sheet state.
			titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
			favView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
			pinView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
		} else {
			sortView.setVisibility(View.GONE);
			checkView.setVisibility(View.GONE);
			// Outside edit mode a pending sheet keeps the subtle highlight. Otherwise the group's
			// current sheet is highlighted with white icons at alpha (int)(255 * 0.8) = 204.
			if (sheet.pending) {
				cardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.subtleSurfaceColor());
				titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
				favView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
				pinView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
			} else {
				Group group = GroupManager.getInstance().findById(owner.currentSheetId);
				if (group != null && !TextUtils.isEmpty(group.getCurSheet()) && guid.equals(group.getCurSheet())) {
					cardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.subtleSurfaceColor());
					titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
					favView.setImageTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ThemeManager.getInstance().getWhiteColor(), (int) (255 * 0.8))));
					pinView.setImageTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ThemeManager.getInstance().getWhiteColor(), (int) (255 * 0.8))));
				} else {
					cardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.getSheetBackgroundColor());
					titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
					favView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
					pinView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
				}
			}
		}

		// Listeners are replaced on every bind so a recycled row never acts on the sheet or
		// position it showed earlier.
		itemView.setOnClickListener(new ItemClickListener(this, sheet, itemViewHolder));
		itemView.setOnLongClickListener(new ItemLongClickListener(position, 3, this, sheet));
		sortView.setOnTouchListener(new DragTouchListener(this, itemViewHolder, 1));
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses this one layout and holder type, since getItemViewType is not overridden.
		View itemView = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_tablet_layout_sheet_item, parent, false);
		return new SheetItemViewHolder(itemView);
	}
}
