/*
 * Bottom sheet that lists groups through GroupAdapter2 and rebuilds GroupManager's visible list
 * when it opens and after bus events. It subscribes to EventBus in onCreateView and unsubscribes
 * in onDestroy. Events that arrive while the sheet is stopped are held in items and collapsed into
 * one reload in onStart. onStart also sizes the sheet to about 95% of the screen height and
 * expands it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.BusEvent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;

import app.sheet.GroupManager;
import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GroupSelectorDialog extends BottomSheetDialogFragment {
    /**
     * Created together with the dialog; GroupAdapter2 reads its context and resources from this
     * fragment when binding rows.
     */
    public final GroupAdapter2 adapter = new GroupAdapter2(this);
    /**
     * Pending BusEvent objects; this class only checks whether the list is non-empty and never
     * reads the events themselves.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Set in onStop and cleared in onStart; while it is true, onEvent only queues.
     */
    public boolean stopped = false;
    public String fileUri;
    public String importType;

    public final void loadGroups() {
        // The adapter holds no list of its own and reads visibleItems at bind time, so it is
        // handed to buildVisible wrapped in a ServerResponseCallback with mode 12.
        GroupManager.getInstance().buildVisible(new androidx.fragment.app.ServerResponseCallback(12, this.adapter));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.wm_fragment_group_selector, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.group_list_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.close_btn);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(this.adapter);
        imageView.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(2, this));
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Both fields stay null when the fragment has no arguments bundle or when a key is
            // missing.
            this.fileUri = arguments.getString("file_uri");
            this.importType = arguments.getString("import_type");
        }
        this.loadGroups();
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public final void onDestroy() {
        // onDestroy only unregisters an instance that onCreateView actually registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(final BusEvent busEvent) {
        this.items.add(busEvent);
        if (!this.stopped) {
            // Any number of pending events triggers a single reload
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                it.next();
                loadGroups();
            }
            this.items.clear();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.stopped = false;
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            FrameLayout frameLayout = (FrameLayout) dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
            if (frameLayout != null) {
                ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) frameLayout.getLayoutParams();
                int heightPixels = getResources().getDisplayMetrics().heightPixels;
                // The height keeps 19/20 of the screen using integer division: 2000 px gives 2000
                // - 100 = 1900, and 1999 px gives 1999 - 99 = 1900.
                params.height = heightPixels - heightPixels / 20;
                frameLayout.setLayoutParams(params);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(frameLayout);
                int peekHeightPixels = getResources().getDisplayMetrics().heightPixels;
                behavior.setPeekHeight(peekHeightPixels - peekHeightPixels / 20);
                // State 3 is BottomSheetBehavior.STATE_EXPANDED, and the peek height matches the
                // sheet height computed above.
                behavior.setState(3);
            }
        }
        // Replays any events queued while stopped as a single loadGroups call, then empties the
        // queue.
        Iterator it = this.items.iterator();
        if (it.hasNext()) {
            it.next();
            loadGroups();
        }
        this.items.clear();
    }

    @Override
    public final void onStop() {
        this.stopped = true;
        super.onStop();
    }
}
