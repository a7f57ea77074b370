/*
 * Grid adapter for the export screen's template thumbnails. The item count and each item's model
 * come from the shared FileHolder list, while the selection and page count are read from the
 * owning ExportImageFragment on every bind. The selected thumbnail gets a 2dp stroke in the focus
 * color and the rest get a 1dp border stroke. Taps go to a row click listener built from this
 * adapter and the position.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;

import export.PageInfo;
import pro.renbevio.android.R;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.theme.ThemeManager;

public final class ExportImageAdapter extends RecyclerView.Adapter {

	/**
	 * Owner whose selectedIndex and pageCount decide how each item is drawn.
	 */
	public final ExportImageFragment fragment;

	public ExportImageAdapter(ExportImageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getItemCount() {
		return ((ArrayList) FileHolder.getListInstance().value).size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		ItemViewHolder holder2 = (ItemViewHolder)holder;
		PageInfo model = FileHolder.getListInstance().getModel(position);
		if (null != model) {
			holder2.image.setImageResource(model.start);
			holder2.title.setVisibility(View.GONE);
		}
		View selector = holder2.container;
		ShapeableImageView image = holder2.image;
		if (fragment.selectedIndex == position) {
			selector.setBackground(null);
			image.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.focusColor()));
			image.setStrokeWidth(DisplayUtils.dpToPx(2, true));
		} else {
			selector.setBackground(null);
			image.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.borderStrongColor()));
			image.setStrokeWidth(DisplayUtils.dpToPx(1, true));
		}
		holder2.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 8));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selector.getLayoutParams();
		// Items are paired two to a page: positions 0 and 1 are page 1, and positions 4 and 5 are
		// page 3. Items on the last page get a 16dp bottom margin instead of 4dp. For example,
		// with 5 models pageCount is 3, so position 4 gets the extra space.
		int pageNum = 1 + position / 2;
		if (pageNum == fragment.pageCount) {
			params.setMargins(DisplayUtils.dpToPx(4, true), DisplayUtils.dpToPx(4, true), DisplayUtils.dpToPx(4, true), DisplayUtils.dpToPx(16, true));
		} else {
			params.setMargins(DisplayUtils.dpToPx(4, true), DisplayUtils.dpToPx(4, true), DisplayUtils.dpToPx(4, true), DisplayUtils.dpToPx(4, true));
		}
		selector.setLayoutParams(params);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Views are looked up once here and kept on the holder, so binding does not search the
		// view tree again.
		View view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_export_image_item, parent, false);
		ItemViewHolder holder2 = new ItemViewHolder(view);
		holder2.image = view.findViewById(R.id.export_image_item);
		holder2.title = view.findViewById(R.id.export_badge_item);
		holder2.container = view.findViewById(R.id.export_border_item);
		return holder2;
	}
}
