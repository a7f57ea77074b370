/*
 * Shows the "more" screen as a list built by MoreAdapter under a themed title and back button.
 * initViews finds the views and sets up the list, and setupListeners attaches the adapter, which
 * needs recyclerView from initViews. updateViews applies theme colors and rebinds both rows.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;
import app.theme.ThemeManager;

public class MoreFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public MoreAdapter adapter;
    public TextView titleView;
    public ImageView backButton;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_more;
    }

    @Override
    public final void initViews(View parent) {
        recyclerView = parent.findViewById(R.id.more_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);

        titleView = parent.findViewById(R.id.title_view);
        backButton = parent.findViewById(R.id.back_btn);
        // Code 27 routes the back button through ScreenButtonClickListener with this fragment.
        backButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(27, this));
    }

    @Override
    public final void setupListeners() {
        adapter = new MoreAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void updateViews() {
        // The null checks let updateViews run before the views or the adapter exist without
        // failing.
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        }
        if (backButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
