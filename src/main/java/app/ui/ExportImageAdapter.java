/*
 * RecyclerView adapter for the export-image template grid on wm_ExportImageActivity. Item models
 * and the item count both come from the shared list in FileHolder.getListInstance(). The activity
 * supplies the selected position, span count and page count, which drive the stroke, the margins
 * and the badge placement. Each bind sets the image, gives the selected item a thicker
 * focus-coloured stroke, attaches a click listener carrying the position, and gives the row
 * numbered pageCount extra bottom space.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.theme.ThemeManager;
import export.PageInfo;

import co.renbevio.android.activities.wm_ExportImageActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class ExportImageAdapter extends RecyclerView.Adapter {
    /**
     * Read on every bind for selectedPosition, spanCount and pageCount; the adapter keeps no state
     * of its own.
     */
    public final wm_ExportImageActivity activity;

    public ExportImageAdapter(wm_ExportImageActivity activity) {
        super();
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
        View view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_export_image_item, parent, false);
        ExportItemHolder holder = new ExportItemHolder(view);
        // The views are looked up once and cached on the holder, so binding needs no findViewById.
        holder.image = view.findViewById(R.id.export_image_item);
        holder.badge = view.findViewById(R.id.export_badge_item);
        holder.border = view.findViewById(R.id.export_border_item);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ExportItemHolder itemHolder = (ExportItemHolder) holder;
        // A null model leaves the image and badge as the recycled holder last had them; the stroke
        // and margins are still set below.
        PageInfo pageInfo = FileHolder.getListInstance().getModel(position);
        if (pageInfo != null) {
            itemHolder.image.setImageResource(pageInfo.start);
            itemHolder.badge.setVisibility(View.GONE);
        }
        // 更新边框
        if (activity.selectedPosition == position) {
            // 当前选择的页面
            itemHolder.border.setBackground(null);
            // Both branches clear the border background, so only the stroke marks the selection:
            // 2dp in the theme focus colour when selected, 1dp in the subtle border colour
            // otherwise.
            itemHolder.image.setStrokeColor(ColorStateList.valueOf(
                    ThemeManager.getInstance().defaultTheme.focusColor()));
            itemHolder.image.setStrokeWidth(DisplayUtils.dpToPx(2.0F, true));
        } else {
            // 其它
            itemHolder.border.setBackground(null);
            itemHolder.image.setStrokeColor(ColorStateList.valueOf(
                    ThemeManager.getInstance().defaultTheme.subtleBorderColor()));
            itemHolder.image.setStrokeWidth(DisplayUtils.dpToPx(1.0F, true));
        }
        // 绑定事件
        View view = itemHolder.itemView;
        TextView badgeTextView = itemHolder.badge;
        View border = itemHolder.border;
        // The listener captures position at bind time, so items must be rebound after the list
        // changes or clicks report a stale index.
        view.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 1));
        // 设置外边距
        int page = position / activity.spanCount + 1;
        int drawable = DisplayUtils.dpToPx(4, true);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) border.getLayoutParams();
        if (page == activity.pageCount) {
            lp.setMargins(drawable,
                    drawable, drawable, DisplayUtils.dpToPx(16, true));
        } else {
            lp.setMargins(drawable,
                    drawable, drawable, drawable);
        }
        border.setLayoutParams(lp);
        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) badgeTextView.getLayoutParams();
        // With three columns the badge sits 35dp from the right edge; with any other span count it
        // sits 3dp away.
        if (activity.spanCount == 3) {
            lp2.rightMargin = DisplayUtils.dpToPx(35, true);
        } else {
            lp2.rightMargin = DisplayUtils.dpToPx(3, true);
        }
        badgeTextView.setLayoutParams(lp2);
    }

    @Override
    public int getItemCount() {
        // The count is the size of the same shared list that supplies the models, so positions and
        // models stay aligned.
        return ((ArrayList) FileHolder.getListInstance().value).size();
    }
}
