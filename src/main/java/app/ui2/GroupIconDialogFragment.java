/*
 * Dialog fragment that shows an eight-column grid of group icons and marks the one passed in as
 * the default. initViews creates the RecyclerView and its GroupIconAdapter. setupListeners builds
 * the ordered list of icon resource names, reads the selected name from the arguments and
 * refreshes the adapter, so it needs initViews to have run first. refreshContent re-tints the
 * close button for the current theme and redraws the grid.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Locale;

import pro.renbevio.android.R;

public class GroupIconDialogFragment extends BaseDialogFragment {
    public GroupIconAdapter adapter;
    public java.util.ArrayList iconNames;
    public String selectedIcon;
    public ImageView closeButton;

    @Override
    public final boolean isEventSubscriber() {
        return true;
    }

    @Override
    public final int getLayoutResId() { return R.layout.wm_tablet_fragment_group_icon; }

    @Override
    public final int getBackgroundResId() { return R.drawable.wm_tablet_dialog_background; }

    @Override
    public final void setupListeners() {
        // The order is 01 to 20, then 91 to 101 placed just before 21, then 21 to 65, one
        // introduce entry, then 81 to 179 without the 91 to 101 already added. That gives 76 + 1 +
        // 88 = 165 names with no duplicates. %02d pads only to two digits, so for example 101
        // becomes group_icon_101.
        iconNames = new ArrayList<>();
		String iconName;
		for (int i = 1; i < 66; i++) {
            if (i == 21) {
				for (int i2 = 91; i2 <= 101; i2++) {
					iconNames.add(String.format(Locale.US, "group_icon_%02d", Integer.valueOf(i2)));
				}
				iconName = "group_icon_21";
			} else {
				iconName = String.format(Locale.US, "group_icon_%02d", Integer.valueOf(i));
			}

			iconNames.add(iconName);
		}
		iconNames.add("group_iocn_introduce");
		for (int i3 = 81; i3 <= 179; i3++) {
				if (i3 < 91 || i3 > 101) {
					String extraIconName = String.format(Locale.US, "group_icon_%02d", Integer.valueOf(i3));

					iconNames.add(extraIconName);
				}
			}

        android.os.Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments selectedIcon stays null. If the key is missing, the fallback name
            // matches no entry. Either way no cell is checked.
            selectedIcon = arguments.getString("default_icon", "");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void initViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.group_icon_view);
        recyclerView.setHasFixedSize(true);
        // Eight icons per grid row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 8);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GroupIconAdapter(this);
        recyclerView.setAdapter(adapter);

        closeButton = view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(16, this));
    }

    @Override
    public final void refreshContent() {
        androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, closeButton);
        // The null check lets the theme refresh run even when no adapter has been created yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
