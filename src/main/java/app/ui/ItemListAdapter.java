/*
 * Renders GroupManager's flattened item list for wm_MainActivity, reading items and their fields
 * from GroupManager on every call instead of keeping its own copy. Rows whose guid is "-" use the
 * separator layout (view type 2). Every other row, including a missing one, is type 1 and is bound
 * in full. Binding styles the row from ThemeManager's default theme and shows either a drag handle
 * or the access control, depending on the activity's sortMode. It also attaches click, long-click
 * and expand listeners that capture the row's position and item.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.DisplayUtils;
import app.sync.SessionState;
import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class ItemListAdapter extends RecyclerView.Adapter {
    public final wm_MainActivity activity;

    public ItemListAdapter(wm_MainActivity activity) {
        this.activity = activity;
    }

    public final int getItemCount() {
        return GroupManager.getInstance().items.size();
    }

    public final int getItemViewType(int i) {
        Group itemAt = GroupManager.getInstance().getItemAt(i);
        // A null item maps to type 1, so onBindViewHolder takes the group branch, finds no item
        // and leaves the row as it was.
        return (itemAt == null || !itemAt.getGuid().equals("-")) ? 1 : 2;
    }

    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GroupViewHolder groupViewHolder = (GroupViewHolder) viewHolder;
        // Separator rows (type 2) are not bound at all.
        if (getItemViewType(i) == 1) {
            Group itemAt = GroupManager.getInstance().getItemAt(i);
            if (itemAt != null) {
                ArrayList<Group> children = itemAt.children;
                boolean hasChildren = children != null && !children.isEmpty();
                TextView titleView = groupViewHolder.titleView;
                ImageView moreView = groupViewHolder.moreView;
                View accessView = groupViewHolder.accessView;
                ImageView downloadView = groupViewHolder.downloadView;
                TextView countView = groupViewHolder.countView;
                ImageView sortView = groupViewHolder.sortView;
                titleView.setText(itemAt.getTitle());
                // isSyncableUnlocked rows show a 15dp lock icon in the count view instead of a
                // number. The other branch clears the compound drawable, because a recycled holder
                // may still carry the lock.
                if (GroupManager.getInstance().isSyncableUnlocked(itemAt.getGuid())) {
                    Drawable drawable = AppCompatResources.getDrawable(countView.getContext(), R.mipmap.lock);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, DisplayUtils.dpToPx(15.0f, true), DisplayUtils.dpToPx(15.0f, true));
                        TextViewCompat.setCompoundDrawableTintList(countView, ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
                        countView.setCompoundDrawables(drawable, null, null, null);
                    }
                    countView.setText("");
                } else {
                    if (itemAt.getGuid().equals("muse")) {
                        countView.setText("");
                    } else {
                        // Other rows show the item's sortKey as the count, and the "muse" row
                        // shows an empty count.
                        countView.setText(String.valueOf(itemAt.sortKey));
                    }
                    countView.setCompoundDrawables(null, null, null, null);
                }
                countView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
                String groupTag = itemAt.getGroupTag();
                wm_MainActivity mainActivity = this.activity;
                Drawable drawableByName = mainActivity.loadDrawableByName(groupTag);
                // The result of loadDrawableByName is used without a null check, so it must return
                // a drawable for every groupTag.
                drawableByName.setBounds(0, 0, DisplayUtils.dpToPx(20.0f, true), DisplayUtils.dpToPx(20.0f, true));
                titleView.setCompoundDrawables(drawableByName, null, null, null);
                TextViewCompat.setCompoundDrawableTintList(titleView, ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
                titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(titleView.getLayoutParams());
                // The indent grows by 50 pixels per unit of cachedIndex; for example, a
                // cachedIndex of 2 gives a left margin of 100.
                layoutParams.leftMargin = itemAt.cachedIndex * 50;
                titleView.setLayoutParams(layoutParams);
                // The tag holds the bound position. ItemDragCallback.onChildDraw checks that a tag
                // is present before it highlights a drop target.
                groupViewHolder.itemView.setTag(Integer.valueOf(i));
                // Rows with loaded set get the highlight colour, and the rest get the selectable
                // background, which also clears a highlight left on a recycled holder.
                if (itemAt.loaded) {
                    groupViewHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().defaultTheme.highlightColor()));
                } else {
                    groupViewHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(mainActivity));
                }
                // In sort mode the drag handle is hidden for missing, reserved-guid and hidden
                // rows, mirroring the checks in ItemDragCallback.getMovementFlags. The access view
                // becomes INVISIBLE, so it keeps its space in the layout.
                if (mainActivity.sortMode) {
                    Group sortItem = GroupManager.getInstance().getItemAt(i);
                    if (sortItem == null || sortItem.getGuid().equals("all") || sortItem.getGuid().equals("-") || sortItem.getGuid().equals("2") || sortItem.getGuid().equals("fav") || sortItem.getGuid().equals("1") || sortItem.getGuid().equals("0") || sortItem.getGuid().equals("muse")) {
                        sortView.setVisibility(View.GONE);
                    } else {
                        sortView.setVisibility(GroupManager.getInstance().isHidden(sortItem.getGuid()) ? View.GONE : View.VISIBLE);
                    }
                    accessView.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams sortParams = (RelativeLayout.LayoutParams) sortView.getLayoutParams();
                    // isSyncableUnlocked rows get a 15dp fit-centred lock instead of the 20dp
                    // centred drag handle. ItemDragCallback also refuses to move these rows.
                    if (GroupManager.getInstance().isSyncableUnlocked(itemAt.getGuid())) {
                        Drawable lockDrawable = AppCompatResources.getDrawable(sortView.getContext(), R.mipmap.lock);
                        if (lockDrawable != null) {
                            sortView.setImageDrawable(lockDrawable);
                        }
                        sortParams.width = DisplayUtils.dpToPx(15.0f, true);
                        sortParams.height = DisplayUtils.dpToPx(15.0f, true);
                        sortView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        sortView.setColorFilter(ThemeManager.getInstance().defaultTheme.idleIconColor());
                    } else {
                        sortParams.width = DisplayUtils.dpToPx(20.0f, true);
                        sortParams.height = DisplayUtils.dpToPx(20.0f, true);
                        sortView.setScaleType(ImageView.ScaleType.CENTER);
                        sortView.setColorFilter(ThemeManager.getInstance().defaultTheme.idleIconColor());
                        sortView.setImageDrawable(ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.ic_baseline_drag_handle_24, null));
                    }
                    sortView.setLayoutParams(sortParams);
                } else {
                    accessView.setVisibility(View.VISIBLE);
                    sortView.setVisibility(View.INVISIBLE);
                }
                moreView.clearAnimation();
                // The arrow has three states: expanded with children, collapsed with children, and
                // no children. clearAnimation first stops any animation left on a recycled view.
                Drawable arrowDrawable = hasChildren ? itemAt.expanded ? ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.ic_baseline_into_t, null) : ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.ic_baseline_into_to, null) : ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.ic_baseline_into_o, null);
                if (arrowDrawable != null) {
                    DrawableCompat.setTint(arrowDrawable, ThemeManager.getInstance().defaultTheme.accentColor());
                }
                moreView.setImageDrawable(arrowDrawable);
                // Listeners are created fresh on every bind, so they capture this bind's position
                // i and item rather than those of the row the holder showed before.
                accessView.setOnClickListener(new ItemClickListener(this, itemAt, i, hasChildren, groupViewHolder));
                groupViewHolder.itemView.setOnClickListener(new ActionClickListener(i, 3, this, itemAt));
                groupViewHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, i, itemAt));
                // Only the "all" row can show a download icon, and only while syncing or dirty:
                // dirty picks wm_download_icon, and syncing without dirty picks wm_download_err.
                // The early returns skip the final INVISIBLE call that every other row gets.
                if (itemAt.getGuid().equals("all")) {
                    if (!SessionState.getInstance().syncing) {
                        if (!SessionState.getInstance().dirty) {
                            downloadView.setVisibility(View.INVISIBLE);
                            return;
                        }
                    }
                    downloadView.setImageDrawable(ResourcesCompat.getDrawable(mainActivity.getResources(), SessionState.getInstance().dirty ? R.drawable.wm_download_icon : R.drawable.wm_download_err, null));
                    downloadView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
                    downloadView.setVisibility(View.VISIBLE);
                    return;
                }
                downloadView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 2 inflates the separator layout and any other type inflates the group layout.
        // Both are wrapped in GroupViewHolder, which onBindViewHolder casts to.
        return new GroupViewHolder(i == 2 ? androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false) : androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_group_item, viewGroup, false));
    }
}
