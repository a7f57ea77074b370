/*
 * Adapter that lists the sheets of the SheetManager singleton inside a SheetsFragment, binding
 * each card's text, markers and listeners. getItemCount and onBindViewHolder both read that shared
 * manager, so its sheets list must not change between a notification and the binds that follow.
 * reload first notifies the list, then checks whether the fragment's group, or else one of its
 * ancestor folders, is unlocked. An unlocked ancestor finishes the activity, an unlocked group
 * shows the lock view and hides the floating button, and otherwise the lock view is hidden and the
 * lock icon may be updated.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import co.renbevio.android.activities.wm_SheetsActivity;

import com.google.android.material.card.MaterialCardView;

import java.util.HashSet;

import pro.renbevio.android.R;

public final class SheetListAdapter extends RecyclerView.Adapter<SheetItemViewHolder> {
    /**
     * Supplies resources, groupId, sortMode, searchSheet and the hosting activity for both reload
     * and binding.
     */
    public final SheetsFragment fragment;

    public SheetListAdapter(SheetsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Same as reload: the items, the lock view and the button are brought up to date.
     */
    public void refreshState() {
        reload();
    }

    public void reload() {
        // The notification comes before every early return, so the list is redrawn even when the
        // fragment is detached or in search mode.
        notifyDataSetChanged();

        SheetsFragment tmpFragment = fragment;
        boolean tmpHasSyncablePermission = false;
        boolean tmpParentHasSyncablePermission = false;

        if (!tmpFragment.isAdded() || tmpFragment.searchSheet) {
            return;
        }

        // An empty groupId, or an id that finds no group, leaves both flags false, and the flow
        // then falls through to hiding the lock view.
        if (!TextUtils.isEmpty(tmpFragment.groupId)) {
            Group tmpTmp = GroupManager.getInstance().findById(tmpFragment.groupId);
            if (tmpTmp != null) {
                // The ancestor walk runs only when the group itself is not unlocked, so at most
                // one of the two flags ends up true.
                tmpHasSyncablePermission = GroupManager.getInstance().isSyncableUnlocked(tmpTmp.getGuid());
                if (!tmpHasSyncablePermission) {
                    String tmpParentFolder = tmpTmp.getParentFolder();
                    Group tmpParentGroup = GroupManager.getInstance().findById(tmpParentFolder);
                    HashSet visitedAncestors = new HashSet();
                    // The group itself is tested first. The loop then walks up parent folders
                    // until a lookup returns null, an ancestor repeats or an unlocked ancestor is
                    // found, and only an unlocked ancestor sets the parent flag.
                    while (tmpParentGroup != null && visitedAncestors.add(tmpParentGroup)) {
                        if (GroupManager.getInstance().isSyncableUnlocked(tmpParentGroup.getGuid())) {
                            tmpParentHasSyncablePermission = true;
                            break;
                        }
                        String tmpParentFolder2 = tmpParentGroup.getParentFolder();
                        tmpParentGroup = GroupManager.getInstance().findById(tmpParentFolder2);
                    }
                }
            }
        }

        // An unlocked ancestor ends the screen instead of changing any views.
        if (tmpParentHasSyncablePermission) {
            wm_SheetsActivity tmpActivity = (wm_SheetsActivity) tmpFragment.requireActivity();
            tmpActivity.finish();
            return;
        }

        wm_SheetsActivity tmpActivity = (wm_SheetsActivity) tmpFragment.requireActivity();
        // When the group itself is unlocked, the lock view is shown and a visible floating button
        // is hidden.
        if (tmpHasSyncablePermission) {
            tmpActivity.lockView.setVisibility(android.view.View.VISIBLE);
            if (tmpActivity.fabButton.isShown()) {
                ThemedActivity.hideFloatingButton(tmpActivity.fabButton);
            }
            return;
        }

        tmpActivity.lockView.setVisibility(android.view.View.GONE);
        // updateLockIcon runs only when the floating button is not currently shown.
        if (tmpActivity.fabButton.isShown()) {
            return;
        }

        tmpActivity.updateLockIcon();
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared manager, so its sheets list must stay in step
        // with getSheetAt used in binding.
        return SheetManager.getInstance().sheets.size();
    }

    @Override
    public void onBindViewHolder(SheetItemViewHolder holder, int position) {
        SheetManager tmpSheetManager = SheetManager.getInstance();
        Sheet tmpSheet = tmpSheetManager.getSheetAt(position);
        android.view.View tmpItemView = holder.itemView;
        android.widget.ImageView tmpPinView = holder.pinView;
        android.widget.ImageView tmpFavView = holder.favView;
        android.widget.ImageView tmpSortView = holder.sortView;
        android.widget.ImageView tmpReadyView = holder.readyView;
        android.widget.TextView tmpTitleView = holder.titleView;

        tmpItemView.setTag(Integer.valueOf(position));
        MaterialCardView tmpCardView = holder.cardView;
        RecyclerView.LayoutParams tmpLp = (RecyclerView.LayoutParams) tmpCardView.getLayoutParams();
        // The first card gets a 16 dp top margin and the rest get 8 dp, each multiplied by density
        // and rounded up. For example, density 1.33 gives ceil(10.64) = 11 px for 8 dp and
        // ceil(21.28) = 22 px for 16 dp.
        int tmpPx = (position == 0)
                ? (int) Math.ceil(16.0f * fragment.getResources().getDisplayMetrics().density)
                : (int) Math.ceil(8.0f * fragment.getResources().getDisplayMetrics().density);
        tmpLp.topMargin = tmpPx;

        // Content is shown when the sheet is loaded or already has text. Otherwise the title is
        // cleared and the download icon is shown.
        if (tmpSheet.loaded || !TextUtils.isEmpty(tmpSheet.text)) {
            if (tmpSheet.empty) {
                tmpReadyView.setVisibility(android.view.View.GONE);
                tmpTitleView.setText(R.string.empty_sheet);
                tmpTitleView.setTextColor(ThemeManager.getInstance().defaultTheme.getHintTextColor());
                tmpTitleView.setTextAlignment(1);
                tmpTitleView.setGravity(Gravity.CENTER);
            } else {
                tmpReadyView.setVisibility(android.view.View.GONE);
                tmpTitleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                tmpTitleView.setTextAlignment(1);
                tmpTitleView.setGravity(Gravity.NO_GRAVITY);
                // Styled content is built on the first bind that needs it and reused on later
                // binds.
                if (tmpSheet.styledContent == null) {
                    tmpSheet.loadContent();
                }
                SpannableStringBuilder tmpStyledContent = tmpSheet.styledContent;
                String tmpSearchText = SheetManager.getInstance().searchText;
                if (!TextUtils.isEmpty(tmpSearchText)) {
                    SpannableString tmpSpanStr = new SpannableString(tmpStyledContent);
                    // Only the content is lowercased, so searchText must already be lowercase to
                    // match. Each search resumes at index + 1, so overlapping hits are all marked;
                    // for example, "aa" in "aaa" matches at 0 and 1.
                    String tmpLowerStr = tmpStyledContent.toString().toLowerCase();
                    int tmpIndex = tmpLowerStr.indexOf(tmpSearchText);
                    while (tmpIndex >= 0) {
                        // Each hit gets new span objects, because setting an existing span
                        // instance again would move it rather than add a second range.
                        tmpSpanStr.setSpan(new ForegroundColorSpan(fragment.getResources().getColor(R.color.color_primary, null)), tmpIndex, tmpIndex + tmpSearchText.length(), 34);
                        tmpSpanStr.setSpan(new BackgroundColorSpan(Color.parseColor("#DBE5EF")), tmpIndex, tmpIndex + tmpSearchText.length(), 34);
                        tmpIndex = tmpLowerStr.indexOf(tmpSearchText, tmpIndex + 1);
                    }
                    tmpTitleView.setText(tmpSpanStr);
                } else {
                    tmpTitleView.setText(tmpStyledContent);
                }
            }
        } else {
            tmpReadyView.setVisibility(android.view.View.VISIBLE);
            tmpTitleView.setText(null);
            tmpReadyView.setImageAlpha(128);
            // The download icon variant follows the theme's dark flag.
            if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
                tmpReadyView.setImageResource(R.mipmap.sheet_download_gray);
            } else {
                tmpReadyView.setImageResource(R.mipmap.sheet_download);
            }
        }

        if (fragment.sortMode) {
            tmpSortView.setVisibility(android.view.View.VISIBLE);
        } else {
            tmpSortView.setVisibility(android.view.View.GONE);
        }

        tmpSortView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        // Pending sheets get the chip background color, and all others get the sheet background
        // color.
        if (tmpSheet.pending) {
            tmpCardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
        } else {
            tmpCardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.getSheetBackgroundColor());
        }

        if (tmpSheet.favorite) {
            tmpFavView.setVisibility(android.view.View.VISIBLE);
        } else {
            tmpFavView.setVisibility(android.view.View.GONE);
        }

        tmpFavView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        // The pin marker needs pinned, an active subscription and a groupId other than "all" or
        // "search". A null groupId passes both of the last two tests.
        boolean tmpShouldShowPin = tmpSheet.pinned && AccountManager.getInstance().isSubscribed() && !"all".equals(fragment.groupId) && !"search".equals(fragment.groupId);
        if (tmpShouldShowPin) {
            tmpPinView.setVisibility(android.view.View.VISIBLE);
        } else {
            tmpPinView.setVisibility(android.view.View.GONE);
        }

        tmpPinView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        // These listeners capture position and sheet at bind time, so they keep the values from
        // the most recent bind of this holder.
        holder.itemView.setOnClickListener(new ActionClickListener(position, this, 4, tmpSheet));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(position, 1, this, tmpSheet));
        holder.itemView.setOnTouchListener(new DragTouchListener(this, holder, 0));
    }

    @Override
    public SheetItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SheetItemViewHolder(androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sheet_item, parent, false));
    }
}
