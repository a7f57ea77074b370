/*
 * Shows a dialog listing groups so one can be picked for an import. newInstance packs the file
 * URI, the import type and either a stacked flag or a list of sheet GUIDs into the arguments.
 * setupListeners unpacks them and asks GroupManager to rebuild the visible groups with a callback
 * holding the adapter. Any BusEvent posts a MainThreadTask for this dialog through TaskRunner, and
 * refreshContent applies theme colors and rebinds the list.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sync.TaskRunner;
import app.events.BusEvent;
import pro.renbevio.android.R;
import app.sheet.GroupManager;
import app.theme.ThemeManager;
import org.greenrobot.eventbus.Subscribe;

public class GroupSelectorFragment extends BaseDialogFragment {

    public GroupSelectorAdapter adapter;
    public TextView titleView;
    public ImageView closeButton;

    public String fileUri;
    public String importType;
    public boolean importSheet;
    public ArrayList sheetGuids;

    /**
     * When stacked is true, the GUID list is not stored and import_sheet records true; otherwise
     * guids is stored under sheets_guids and import_sheet is false.
     */
    public static GroupSelectorFragment newInstance(String fileUri,
                                                    String importType, ArrayList guids, boolean stacked) {
        GroupSelectorFragment fragment = new GroupSelectorFragment();

        Bundle args = new Bundle();
        args.putString("file_uri", fileUri);
        if (!stacked) {
            args.putStringArrayList("sheets_guids", guids);
        }
        args.putBoolean("import_sheet", stacked);
        args.putString("import_type", importType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final boolean isEventSubscriber() {
        return true;
    }

    @Override
    public final int getBackgroundResId() {
        return R.drawable.wm_tablet_dialog_background;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_group_selector;
    }

    @Subscribe
    public void onEvent(BusEvent busEvent) {
        TaskRunner.execute(null, new MainThreadTask(this, 0));
    }

    @Override
    public final void initViews(View parent) {
        RecyclerView recyclerView = parent.findViewById(R.id.group_list_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        titleView = parent.findViewById(R.id.title_view);
        closeButton = parent.findViewById(R.id.close_btn);
        // Code 17 routes the close button through ScreenButtonClickListener with this dialog.
        closeButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(17, this));

        // The adapter is created here so that loadSheets in setupListeners already has it.
        // Swapping the order would pass a null adapter to GroupListCallback.
        adapter = new GroupSelectorAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void setupListeners() {
        Bundle args = getArguments();

        if (args != null) {
            // A missing string argument becomes an empty string and a missing flag becomes false.
            // sheetGuids is read only when importSheet is false; otherwise it keeps its previous
            // value, which is null on a fresh fragment.
            fileUri = args.getString("file_uri", "");
            importType = args.getString("import_type", "");
            importSheet = args.getBoolean("import_sheet", false);

            if (!importSheet) {
                sheetGuids = args.getStringArrayList("sheets_guids");
            }
        }

        loadSheets();
    }

    @Override
    public final void refreshContent() {
        // Neither view is null-checked here, so refreshContent must only run after initViews has
        // found them.
        titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, closeButton);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void loadSheets() {
        // GroupListCallback receives code 0 and the adapter; the adapter's row count reads
        // GroupManager's visible list, which buildVisible rebuilds.
        GroupManager.getInstance().buildVisible(new GroupListCallback(0, adapter));
    }
}
