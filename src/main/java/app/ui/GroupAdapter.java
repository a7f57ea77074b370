/*
 * Feeds the group list of wm_GroupSelectorActivity to a RecyclerView, reading every row from the
 * GroupManager singleton's visible list, so the adapter holds no list of its own.
 * onCreateViewHolder inflates one group item layout per row and wraps it in GroupViewHolder2.
 * onBindViewHolder fills in the title, the row count from SheetManager, the icons, the indent and
 * the expand arrow, and attaches click listeners that carry the row position. Because position
 * indexes visibleItems directly, that list may only change together with a notification to the
 * adapter, or binding and getItemCount go out of step.
 */
package app.ui;

import android.content.res.ColorStateList;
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
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import co.renbevio.android.activities.wm_GroupSelectorActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class GroupAdapter extends RecyclerView.Adapter {
    public final wm_GroupSelectorActivity activity;

    public GroupAdapter(wm_GroupSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_group_item, parent, false);
        return new GroupViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder2 viewHolder = (GroupViewHolder2) holder;
        GroupManager manager = GroupManager.getInstance();
        // position indexes the manager's visible rows, the same list whose size getItemCount
        // reports.
        Group info = manager.getVisibleAt(position);
        String title = info.getTitle();
        SheetManager sm = SheetManager.getInstance();
        String key = info.getGuid();
        // Rows are counted by the group's guid and turned into text for the count view.
        String count = String.valueOf(sm.countRows(key));
        ArrayList<Group> children = info.children;
        // A null children list counts as no children, the same as an empty one.
        boolean hasChildren = children != null && !children.isEmpty();

        TextView titleView = viewHolder.titleView;
        View accessView = viewHolder.accessView;
        TextView countView = viewHolder.countView;

        titleView.setText(title);

        // disable when no children
        accessView.setEnabled(hasChildren);

        // locked groups show a lock icon instead of the count
        if (GroupManager.getInstance()
                .isSyncableUnlocked(info.getGuid())) {
            Drawable lock = AppCompatResources.getDrawable(countView.getContext(), R.mipmap.lock);
            if (lock != null) {
                // setCompoundDrawables draws each drawable at its own bounds, so the size must be
                // set before the drawable is attached.
                lock.setBounds(0, 0, DisplayUtils.dpToPx(15.0F, true),
                        DisplayUtils.dpToPx(15.0F, true));
                TextViewCompat.setCompoundDrawableTintList(countView,
                        ColorStateList.valueOf(
                                ThemeManager.getInstance()
                                        .defaultTheme
                                        .getIconColor()));
                countView.setCompoundDrawables(lock, null, null, null);
            }
            countView.setText("");
        } else {
            countView.setText(count);
            // The drawables are cleared because holders are recycled: a row bound earlier in the
            // lock state would otherwise keep its lock icon.
            countView.setCompoundDrawables(null, null, null, null);
        }

        countView.setTextColor(ThemeManager.getInstance()
                .defaultTheme.getSecondaryTextColor());

        String group = info.getGroupTag();
        wm_GroupSelectorActivity activity = this.activity;
        // The returned drawable is used directly, so loadDrawableByName must return one for every
        // group tag.
        Drawable image = activity.loadDrawableByName(group);
        image.setBounds(0, 0, DisplayUtils.dpToPx(20.0F, true), DisplayUtils.dpToPx(20.0F, true));

        titleView.setCompoundDrawables(image, null, null, null);
        TextViewCompat.setCompoundDrawableTintList(titleView, ColorStateList.valueOf(
                ThemeManager.getInstance()
                        .defaultTheme
                        .getIconColor()));
        titleView.setTextColor(ThemeManager.getInstance()
                .defaultTheme
                .getTextColor());

        // indent by nesting level
        int indent = info.cachedIndex;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(titleView.getLayoutParams());
        // Each level adds 50 pixels of left margin, not dp; for example, cachedIndex 2 gives
        // leftMargin 100 and level 0 gives none.
        params.leftMargin = indent * 50;
        titleView.setLayoutParams(params);

        final View itemView = viewHolder.itemView;
        // The position is stored as the view's tag, so code that has only the item view can
        // recover its row.
        itemView.setTag(Integer.valueOf(position));

        final ImageView downloadView = viewHolder.downloadView;
        // Hidden on every bind, so a recycled row never shows a download icon.
        downloadView.setVisibility(View.GONE);

        Drawable more = null;
        ImageView moreView = viewHolder.moreView;
        // One of three arrow images: one for an expanded group with children, one for a collapsed
        // one, and one for a group without children.
        if (hasChildren) {
            if (info.expanded) {
                more = ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_baseline_into_t, null);
            } else {
                more = ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_baseline_into_to, null);
            }
        } else {
            more = ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_baseline_into_o, null);
        }
        // getDrawable may return null; the tint is then skipped and setImageDrawable(null) leaves
        // the arrow empty.
        if (more != null) {
            DrawableCompat.setTint(more, ThemeManager.getInstance()
                    .defaultTheme.idleIconColor());
        }
        moreView.setImageDrawable(more);
        // New listeners are made on each bind with that bind's position, so a recycled holder
        // never keeps the listener of its previous row.
        accessView.setOnClickListener(new ActionClickListener(position, 0, this, viewHolder));
        itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 3));
    }

    @Override
    public int getItemCount() {
        // Read from the manager on every call, so the count always matches the list that
        // getVisibleAt indexes.
        return GroupManager.getInstance()
                .visibleItems.size();
    }
}
