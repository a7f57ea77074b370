/*
 * Binds the rows of a group tree in the group-selector dialog. The row count and each row's group
 * come from GroupManager's current visible list, so that list must be rebuilt there before
 * notifyDataSetChanged can show any change. Each bind sets the title with a group icon and indents
 * it by cachedIndex. It shows a sync indicator only on the "all" group, an arrow when the group
 * has children, and a lock icon when GroupManager reports it. It also attaches click listeners
 * that carry the row position and reapplies all theme tints.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.sync.SessionState;
import pro.renbevio.android.R;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.theme.ThemeManager;
import app.ui.ActionClickListener;

public final class GroupSelectorAdapter extends RecyclerView.Adapter {

    public final GroupSelectorFragment fragment;

    public GroupSelectorAdapter(GroupSelectorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // Reads the size live on each call; it has to agree with getVisibleAt in onBindViewHolder,
        // or binding would ask for a position past the end.
        return GroupManager.getInstance().visibleItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        Group group = GroupManager.getInstance().getVisibleAt(position);
        String title = group.getTitle();
        // A null children list and an empty one both count as a leaf, which disables the expand
        // control and hides the arrow.
        boolean canExpand = group.children != null && group.children.size() > 0;

        TextView titleView = viewHolder.titleView;
        View expandView = viewHolder.accessView;
        ImageView downloadView = viewHolder.downloadView;
        TextView infoView = viewHolder.countView;

        titleView.setText(title);
        expandView.setEnabled(canExpand);

        Drawable groupIcon = fragment.loadDrawable(group.getGroupTag());
        // The icon is bounded to a 17 dp square because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, uses the bounds already set on the drawable.
        groupIcon.setBounds(0, 0, DisplayUtils.dpToPx(17.0F, true), DisplayUtils.dpToPx(17.0F, true));
        titleView.setCompoundDrawables(groupIcon, null, null, null);

        // Copies the current params so the other layout rules stay, then overwrites leftMargin on
        // every bind, so a recycled row never keeps the previous group's indent. For example,
        // cachedIndex 2 gives a 100 px left margin and 0 gives none.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (RelativeLayout.LayoutParams) titleView.getLayoutParams());
        layoutParams.leftMargin = 50 * group.cachedIndex;
        titleView.setLayoutParams(layoutParams);

        // The position is stored as the tag and captured in the listeners below, so a row's clicks
        // refer to the position it was last bound at.
        viewHolder.itemView.setTag(position);

        // Only the "all" group can show the download indicator; all other rows hide it explicitly,
        // because a recycled row may still have it visible.
        if (group.getGuid().equals("all")) {
            if (SessionState.getInstance().syncing || SessionState.getInstance().dirty) {
                downloadView.setVisibility(View.VISIBLE);

                Drawable drawable = null;
                // syncing takes precedence: when syncing is true the error drawable is shown even
                // if dirty is also true, and dirty alone shows the plain download icon.
                if (SessionState.getInstance().syncing) {
                    drawable = ResourcesCompat.getDrawable(fragment.getResources(),
                            R.drawable.wm_download_err, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(fragment.getResources(),
                            R.drawable.wm_download_icon, null);
                }
                downloadView.setImageDrawable(drawable);
            } else {
                downloadView.setVisibility(View.GONE);
            }
        } else {
            downloadView.setVisibility(View.GONE);
        }

        Drawable drawable = null;

        // Clears any running animation left on the arrow before its drawable is chosen, so a
        // reused row starts from a still arrow.
        viewHolder.moreView.clearAnimation();
        if (canExpand) {
            viewHolder.moreView.setVisibility(View.VISIBLE);

            if (group.expanded) {
                drawable = ResourcesCompat.getDrawable(fragment.getResources(),
                        R.drawable.wm_tablet_arrow_down, null);
            } else {
                drawable = ResourcesCompat.getDrawable(fragment.getResources(),
                        R.drawable.wm_tablet_arrow_right, null);
            }
            viewHolder.moreView.setImageDrawable(drawable);
        } else {
            viewHolder.moreView.setVisibility(View.GONE);
        }

        // When isSyncableUnlocked returns true, the count view is shown with a 15 dp lock icon; if
        // the drawable fails to load, the view is shown with no icon. Otherwise the view is hidden
        // and its drawables are removed, so a reused row never carries the icon over.
        boolean unlocked = GroupManager.getInstance()
                .isSyncableUnlocked(group.getGuid());

        if (unlocked) {
            infoView.setVisibility(View.VISIBLE);

            Drawable lockIcon = AppCompatResources.getDrawable(infoView.getContext(), R.mipmap.lock);
            if (lockIcon != null) {
                lockIcon.setBounds(0, 0, DisplayUtils.dpToPx(15.0F, true),
                        DisplayUtils.dpToPx(15.0F, true));
                infoView.setCompoundDrawables(lockIcon, null, null, null);
            }
        } else {
            infoView.setVisibility(View.GONE);
            infoView.setCompoundDrawables(null, null, null, null);
        }

        // Expand clicks go to ActionClickListener with code 7 and the holder, and row clicks go to
        // AdapterRowClickListener with code 10; both receive this adapter and the bound position.
        expandView.setOnClickListener(new ActionClickListener(position, 7, this, viewHolder));

        viewHolder.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 10));

        // Tints are applied last and on every bind, so notifyDataSetChanged after a theme change
        // recolors the visible rows.
        titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        TextViewCompat.setCompoundDrawableTintList(titleView,
                ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));

        viewHolder.moreView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance()
                .defaultTheme.getIconColor()));

        TextViewCompat.setCompoundDrawableTintList(infoView,
                ColorStateList.valueOf(ThemeManager.getInstance().getGrayColor()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // There is a single view type, so every row uses the same item layout and a
        // GroupViewHolder.
        View view = androidx.savedstate.UiHelpers.inflate(parent,
                R.layout.wm_tablet_layout_group_selector_item, parent, false);
        return new GroupViewHolder(view);
    }
}
