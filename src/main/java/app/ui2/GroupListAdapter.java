/*
 * Binds the group tree held by the GroupManager singleton to a RecyclerView for GroupFragment.
 * Each position maps to a Group: the guid "-" marks a divider row, and every other position is a
 * group row with title, lock icon, indentation, expand arrow and, on the "all" row, a sync icon.
 * The host's busy flag switches rows between an edit layout with menu and drag or lock icons and a
 * browse layout showing loaded or selected state. Colors are read from the current theme on each
 * bind, and click listeners are rebuilt per bind with the bound position.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ActionClickListener;
import app.ui.ItemLongClickListener;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.DisplayUtils;
import app.sync.SessionState;
import app.theme.ThemeManager;
import pro.renbevio.android.R;

public final class GroupListAdapter extends RecyclerView.Adapter {
    /**
     * Supplies the busy flag, group icons and resources used while binding.
     */
    public final GroupFragment host;

    public GroupListAdapter(GroupFragment groupFragment) {
        this.host = groupFragment;
    }

    /**
     * Cancels any running animation on the view, then starts a 100 ms rotation to the given angle
     * with a RotationAnimatorListener built from this adapter.
     */
    public final void animateRotation(View view, float rotation) {
        view.animate().cancel();
        view.animate().rotation(rotation).setDuration(100L);
        view.animate().setListener(new RotationAnimatorListener(this));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        // Count and positions both read GroupManager's list live, so the adapter has to be
        // notified whenever that list changes.
        return GroupManager.getInstance().items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemViewType(int i) {
        Group itemAt = GroupManager.getInstance().getItemAt(i);
        // A null item and any guid other than "-" give type 1, a group row; only "-" gives type 2,
        // a divider.
        return (itemAt == null || !itemAt.getGuid().equals("-")) ? 1 : 2;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        Drawable loadDrawable;
        GradientDrawable gradientDrawable;
        GroupViewHolder2 viewHolder2 = (GroupViewHolder2) viewHolder;
        // Divider rows need only the theme's divider color, so the rest of the bind is skipped.
        if (getItemViewType(i) != 1) {
            viewHolder2.colorView.set_bgcolor(ThemeManager.getInstance().defaultTheme.dividerColor());
            return;
        }
        Group itemAt = GroupManager.getInstance().getItemAt(i);
        String displayTitle = itemAt.getTitle();
        // A null or empty children list both count as no children, which hides the expand arrow
        // below.
        boolean hasChildren = (itemAt.children == null || itemAt.children.isEmpty()) ? false : true;
        TextView textView = viewHolder2.titleView;
        ImageView imageView = viewHolder2.expandIcon;
        TextView textView2 = viewHolder2.lockText;
        View view = viewHolder2.rowBackground;
        View view2 = viewHolder2.rowContent;
        View view3 = viewHolder2.editModeView;
        ImageView imageView2 = viewHolder2.menuIcon;
        View view4 = viewHolder2.loadedView;
        ImageView imageView3 = viewHolder2.downloadIcon;
        ImageView imageView4 = viewHolder2.actionIcon;

        textView.setText(displayTitle);
        // The lock label carries no text, only a 15 dp gray lock drawable when isSyncableUnlocked
        // holds; otherwise the drawable is removed so a recycled row does not keep it.
        textView2.setText("");

        if (GroupManager.getInstance().isSyncableUnlocked(itemAt.getGuid())) {
            Drawable drawable = AppCompatResources.getDrawable(textView2.getContext(), R.mipmap.lock);
            if (drawable != null) {
                drawable.setBounds(0, 0, DisplayUtils.dpToPx(15.0f, true), DisplayUtils.dpToPx(15.0f, true));
                textView2.setCompoundDrawables(drawable, null, null, null);
                TextViewCompat.setCompoundDrawableTintList(textView2, ColorStateList.valueOf(ThemeManager.getInstance().getGrayColor()));
            }
        } else {
            textView2.setCompoundDrawables(null, null, null, null);
        }

        String groupTag = itemAt.getGroupTag();
        GroupFragment groupFragment = this.host;
        loadDrawable = groupFragment.loadDrawable(groupTag);
        // setCompoundDrawables draws with the drawable's own bounds, so the group icon is sized
        // here to 17 dp square first.
        loadDrawable.setBounds(0, 0, DisplayUtils.dpToPx(17.0f, true), DisplayUtils.dpToPx(17.0f, true));
        textView.setCompoundDrawables(loadDrawable, null, null, null);

        // A fresh LayoutParams copy carries the indentation: leftMargin is cachedIndex times 50
        // pixels, not dp, so a group with cachedIndex 2 shifts 100 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) textView.getLayoutParams());
        layoutParams.leftMargin = itemAt.cachedIndex * 50;
        textView.setLayoutParams(layoutParams);

        viewHolder2.itemView.setTag(Integer.valueOf(i));
        gradientDrawable = (GradientDrawable) view.getBackground();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(ThemeManager.getInstance().defaultTheme.subtleSurfaceColor());
        }
        
        // In busy mode the browse content, loaded marker and highlight are hidden and the edit
        // view is shown.
        if (groupFragment.busy) {
            view4.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            view3.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);
            Group itemAt2 = GroupManager.getInstance().getItemAt(i);
            // Built-in guids ("all", "search", "-", "0", "1", "2", "fav", "muse") and a null item
            // never show the action icon; other groups show it unless GroupManager marks them
            // hidden (8 is GONE, 0 is VISIBLE).
            if (itemAt2 == null || itemAt2.getGuid().equals("all") || itemAt2.getGuid().equals("search") || itemAt2.getGuid().equals("-") || itemAt2.getGuid().equals("2") || itemAt2.getGuid().equals("1") || itemAt2.getGuid().equals("0") || itemAt2.getGuid().equals("fav") || itemAt2.getGuid().equals("muse")) {
                imageView4.setVisibility(View.GONE);
            } else {
                imageView4.setVisibility(GroupManager.getInstance().isHidden(itemAt2.getGuid()) ? 8 : 0);
            }

            // Groups that GroupFragment.canActOn rejects lose their menu icon and are drawn
            // disabled in the theme's disabled color.
            if (GroupFragment.canActOn(itemAt.getGuid())) {
                imageView2.setVisibility(View.VISIBLE);
                imageView2.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
                textView.setEnabled(true);
                textView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
            } else {
                imageView2.setVisibility(View.GONE);
                textView.setEnabled(false);
                textView.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
                TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.disabledTextColor()));
            }

            // The action icon becomes a 15 dp gray lock with a 13 dp margin when
            // isSyncableUnlocked holds, and otherwise a 20 dp centered drag handle with an 8 dp
            // margin in the icon color.
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView4.getLayoutParams();
            if (GroupManager.getInstance().isSyncableUnlocked(itemAt.getGuid())) {
                imageView4.setImageResource(R.mipmap.lock);
                layoutParams2.width = DisplayUtils.dpToPx(15.0f, true);
                layoutParams2.height = DisplayUtils.dpToPx(15.0f, true);
                layoutParams2.leftMargin = DisplayUtils.dpToPx(13.0f, true);
                imageView4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView4.setColorFilter(ThemeManager.getInstance().getGrayColor());
            } else {
                imageView4.setImageResource(R.drawable.ic_baseline_drag_handle_24);
                layoutParams2.width = DisplayUtils.dpToPx(20.0f, true);
                layoutParams2.height = DisplayUtils.dpToPx(20.0f, true);
                layoutParams2.leftMargin = DisplayUtils.dpToPx(8.0f, true);
                imageView4.setScaleType(ImageView.ScaleType.CENTER);
                imageView4.setColorFilter(ThemeManager.getInstance().defaultTheme.getIconColor());
            }
            imageView4.setLayoutParams(layoutParams2);
        } else {
            view2.setVisibility(View.VISIBLE);
            view3.setVisibility(View.GONE);
            // In browse mode a loaded group shows its loaded marker and no highlight; an unloaded
            // one shows the highlight only while selected.
            if (itemAt.loaded) {
                view4.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            } else {
                view4.setVisibility(View.GONE);
                if (itemAt.selected) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            textView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
            TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
        }
        
        // The expand arrow is shown only when the group has children, with one drawable for
        // expanded and another for collapsed.
        imageView.clearAnimation();
        if (hasChildren) {
            imageView.setVisibility(View.VISIBLE);
            if (itemAt.expanded) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(groupFragment.getResources(), R.drawable.ic_baseline_into_t, null));
            } else {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(groupFragment.getResources(), R.drawable.ic_baseline_into_to, null));
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
        imageView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));

        // Each listener captures the position i from this bind; ExpandToggleListener also gets
        // hasChildren and the holder.
        view2.setOnClickListener(new ExpandToggleListener(this, hasChildren, i, viewHolder2));
        viewHolder2.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, i, 11));
        viewHolder2.itemView.setOnLongClickListener(new ItemLongClickListener(i, 2, this, itemAt));
        imageView2.setOnClickListener(new ActionClickListener(i, this, 8, itemAt));

        // Only the "all" row can show the sync icon: it is visible while SessionState is syncing
        // or dirty, using wm_download_err when syncing and wm_download_icon when only dirty; every
        // other row, and the idle state, hide it.
        if (itemAt.getGuid().equals("all")) {
            if (SessionState.getInstance().syncing || SessionState.getInstance().dirty) {
                if (imageView3.getVisibility() == View.GONE) {
                    imageView3.setVisibility(View.VISIBLE);
                }
                if (SessionState.getInstance().syncing) {
                    imageView3.setImageDrawable(ResourcesCompat.getDrawable(groupFragment.getResources(), R.drawable.wm_download_err, null));
                } else {
                    imageView3.setImageDrawable(ResourcesCompat.getDrawable(groupFragment.getResources(), R.drawable.wm_download_icon, null));
                }
                imageView3.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getIconColor()));
            } else {
                imageView3.setVisibility(View.GONE);
            }
        } else {
            imageView3.setVisibility(View.GONE);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate;
        // View type 2 inflates the divider layout and any other type the group row layout; both
        // are wrapped in GroupViewHolder2.
        if (i == 2) {
            inflate = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_tablet_layout_divider_item, viewGroup, false);
        } else {
            inflate = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_tablet_layout_group_item, viewGroup, false);
        }
        return new GroupViewHolder2(inflate);
    }
}
