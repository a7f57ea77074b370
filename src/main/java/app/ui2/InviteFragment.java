/*
 * Shows the account's invite cards in a horizontal snapping list and saves a card image on
 * request. setupListeners copies the card maps from AccountManager, starts a UI task and only then
 * attaches InviteCardAdapter, which reads cards directly. Below API 30, saveImage first asks for
 * storage permission through permissionLauncher and keeps the code in pendingCode while it waits.
 */
package app.ui2;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.identity.IdentityProvider;
import app.sheet.SheetActionTask;
import app.sheet.UiActionTask;
import app.sync.TaskRunner;
import app.sync.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;

import pro.renbevio.android.R;

public class InviteFragment extends BaseFragment {
    public TextView titleView;
    public RecyclerView cardList;
    public ArrayList<HashMap<String, String>> cards;
    public InviteCardAdapter adapter;
    /**
     * Non-null only while a storage permission request started by saveImage is waiting for its
     * result.
     */
    public String pendingCode = null;

    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new SearchResultCallback(this));

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_invite;
    }

    @Override
    public final void initViews(View view) {
        titleView = view.findViewById(R.id.title_text);
        cardList = view.findViewById(R.id.card_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cardList.setLayoutManager(layoutManager);
        app.settings.GravitySnapHelper helper = new app.settings.GravitySnapHelper();
        // The snap flag is set after the helper is attached to the list.
        helper.attachToRecyclerView(cardList);
        helper.snapEnabled = true;

        ImageView backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(23, this));
    }

    @Override
    public final void setupListeners() {
        // A tips code is requested only when the account manager reports something pending.
        if (AccountManager.getInstance().hasPending) {
            IdentityProvider.getMainProvider().requestTipsCode(new SettingsItemValue(4));
        }

        ArrayList<HashMap<String, String>> list = AccountManager.getInstance().getItemList();
        // A new list is built, so later changes to the list returned by getItemList do not affect
        // cards.
        cards = new ArrayList<>();
        cards.addAll(list);

        TaskRunner.execute("main", new UiActionTask(7, this));

        // The adapter is created only after cards is filled, because getItemCount and binding read
        // owner.cards, which is null before this.
        adapter = new InviteCardAdapter(this);
        cardList.setAdapter(adapter);
    }

    public final void saveImage(String code) {
        // Below API 30 the storage permission is requested first
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && !hasPermission(requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The code is saved before launching, because the permission result arrives later
            // through the callback.
            pendingCode = code;
            permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        // With permission in hand, or on API 30 and above, the save task runs on the unnamed
        // runner with this code.
        TaskRunner.execute(null, new SheetActionTask(4, this, code));
    }
}
