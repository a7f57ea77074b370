/*
 * Builds the delete-account screen as a fragment. initViews finds the spinner, list, title and
 * back button; setupListeners fills items and attaches a DeleteAccountAdapter built on this
 * fragment; updateViews paints the views with the default theme's colors. setupListeners uses
 * recyclerView from initViews, so initViews has to run first. The back button's click goes to
 * ScreenButtonClickListener with code 20.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pro.renbevio.android.R;
import app.theme.ThemeManager;

public class DeleteAccountFragment extends BaseFragment {

    public ProgressBar loadingView;
    public RecyclerView recyclerView;
    /**
     * Raw list that setupListeners fills with three entries before it creates the adapter.
     */
    public ArrayList items;
    public DeleteAccountAdapter adapter;
    public TextView titleView;
    public ImageView backButton;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_delete;
    }

    @Override
    public final void initViews(View parent) {

        loadingView = parent.findViewById(R.id.loading_view);

        recyclerView = parent.findViewById(R.id.delete_view);
        // A fixed size tells the RecyclerView that its own size does not change with the adapter's
        // contents, so it can skip re-measuring on updates.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);

        titleView = parent.findViewById(R.id.title_view);
        backButton = parent.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(20, this));
    }

    @Override
    public final void setupListeners() {
        items = new ArrayList();
        items.add("0");
        items.add("0");
        items.add("0");

        adapter = new DeleteAccountAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void updateViews() {
        // Each view is null-checked, so updateViews does nothing for views initViews has not found
        // yet; notifyDataSetChanged re-runs binding for every row.
        if (loadingView != null) {
            loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager
                    .getInstance().defaultTheme.getProgressColor()));
        }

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
