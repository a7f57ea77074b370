/*
 * Binds list rows to GroupManager's shared list of visible groups, so the row count and each row's
 * group are read from that singleton at bind time and not held by the adapter. Each row shows the
 * group title with an icon resolved from its tag, an indent taken from cachedIndex, and either a
 * row count from SheetManager or a lock icon. It also shows an arrow that reflects whether the
 * group has children and is expanded. The owning GroupSelectorDialog supplies the context and
 * resources, and the click listeners receive this adapter and the bound position.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import pro.renbevio.android.R;

public final class GroupAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final GroupSelectorDialog fragment;

    public GroupAdapter2(GroupSelectorDialog groupSelectorDialog) {
        this.fragment = groupSelectorDialog;
    }

    @Override
    public final int getItemCount() {
        return GroupManager.getInstance().visibleItems.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GroupViewHolder3 holder = (GroupViewHolder3) viewHolder;
        Fragment fragment = this.fragment;
        Group group = GroupManager.getInstance().getVisibleAt(i);
        String title = group.getTitle();
        String size = String.valueOf(SheetManager.getInstance().countRows(group.getGuid()));
        ArrayList children = group.children;
        // A group is expandable only when children is non-null and non-empty; the same flag
        // enables accessView and picks the arrow drawable below.
        boolean expandable = (children == null || children.isEmpty()) ? false : true;
        View accessView = holder.accessView;
        ImageView moreView = holder.moreView;
        TextView countView = holder.countView;
        TextView textView = holder.titleView;
        textView.setText(title);
        accessView.setEnabled(expandable);
        // When isSyncableUnlocked is true for the guid, the count is replaced by a 15 dp icon and
        // empty text. The else branch clears compound drawables so a recycled row does not keep
        // that icon.
        if (GroupManager.getInstance().isSyncableUnlocked(group.getGuid())) {
            Drawable lockDrawable = AppCompatResources.getDrawable(countView.getContext(), R.mipmap.lock);
            if (lockDrawable != null) {
                lockDrawable.setBounds(0, 0, DisplayUtils.dpToPx(15.0f, true), DisplayUtils.dpToPx(15.0f, true));
                countView.setCompoundDrawables(lockDrawable, null, null, null);
            }
            countView.setText("");
        } else {
            countView.setText(size);
            countView.setCompoundDrawables(null, null, null, null);
        }
        String icon = group.getGroupTag();
        Drawable iconDrawable;
        try {
            // The group tag is looked up as a drawable resource name. getIdentifier returns 0 when
            // no such name exists and getDrawable(0) then throws, so the catch falls back to
            // group_icon_01.
            iconDrawable = ContextCompat.getDrawable(fragment.requireContext(), fragment.requireContext().getResources().getIdentifier(icon, "drawable", fragment.requireContext().getPackageName()));
        } catch (Exception e) {
            iconDrawable = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.group_icon_01);
        }
        iconDrawable.setBounds(0, 0, DisplayUtils.dpToPx(20.0f, true), DisplayUtils.dpToPx(20.0f, true));
        textView.setCompoundDrawables(iconDrawable, null, null, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textView.getLayoutParams());
        // The indent is cachedIndex times 50 raw pixels, not dp: a cachedIndex of 2 gives a 100 px
        // left margin.
        params.leftMargin = group.cachedIndex * 50;
        textView.setLayoutParams(params);
        holder.itemView.setTag(Integer.valueOf(i));
        holder.downloadView.setVisibility(8);
        if (!expandable) {
            moreView.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.ic_baseline_into_o, null));
        } else if (group.expanded) {
            moreView.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.ic_baseline_into_t, null));
        } else {
            moreView.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.ic_baseline_into_to, null));
        }
        // Both listeners capture the position i as bound, not the holder's current adapter
        // position.
        accessView.setOnClickListener(new ActionClickListener(i, 1, this, holder));
        holder.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, i, 4));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_group_item, viewGroup, false);
        return new GroupViewHolder3(view);
    }
}
