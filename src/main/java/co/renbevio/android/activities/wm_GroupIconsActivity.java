/*
 * Shows a six-column grid of group icons for picking a folder icon, with the current choice passed
 * in through the "icon" extra. onPostSetup builds the list of drawable names in a fixed order and
 * then has the adapter created in initViews redraw once; refreshTheme repaints the grid
 * background.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;
import app.ui.IconGridAdapter;
import app.ui.ThemedActivity;

import java.util.ArrayList;
import java.util.Locale;

import pro.renbevio.android.R;

public class wm_GroupIconsActivity extends ThemedActivity {
    /**
     * Drawable names in display order, rebuilt as a new list on every onPostSetup.
     */
    public ArrayList<String> iconNames;
    public String selectedIcon;
    public IconGridAdapter adapter;
    public RecyclerView iconList;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.new_group_icon);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_groups_icon;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        iconList = (RecyclerView) findViewById(R.id.group_icon_view);
        iconList.setHasFixedSize(true);
        GridLayoutManager gridLayout = new GridLayoutManager(this, 6);
        iconList.setLayoutManager(gridLayout);
        adapter = new IconGridAdapter(this);
        iconList.setAdapter(adapter);
    }

    @Override
    public final void onPostSetup() {
        // Trace: names 01 to 20, then 91 to 101, then 21 to 65, the introduce entry, 81 to 90 and
        // 102 to 179, giving 165 names; 66 to 80 are never listed. %02d pads only one-digit
        // numbers, so 5 gives "group_icon_05" while 101 stays "group_icon_101".
        iconNames = new ArrayList();
        // Icons 91-101 are listed just before icon 21; the rest of 81-179 follows the introduce entry
        for (int i = 1; i < 66; i++) {
            if (i == 21) {
                for (int j = 91; j <= 101; j++) {
                    String spareName = String.format(Locale.US, "group_icon_%02d", j);
                    iconNames.add(spareName);
                }
                String special = "group_icon_21";
                iconNames.add(special);
            } else {
                String regular = String.format(Locale.US, "group_icon_%02d", i);
                iconNames.add(regular);
            }
        }
        iconNames.add("group_iocn_introduce");
        for (int k = 81; k <= 179; k++) {
            // Skipping 91 to 101 here keeps those eleven icons from appearing twice.
            if (k < 91 || k > 101) {
                String random = String.format(Locale.US, "group_icon_%02d", k);
                iconNames.add(random);
            }
        }
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // The selected icon is read before the single notify, so that redraw runs with both
            // the list and the selection set.
            selectedIcon = intentExtras.getString("icon");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        iconList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
