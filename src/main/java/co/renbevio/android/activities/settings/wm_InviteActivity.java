/*
 * Shows the invitation screen: a horizontal, snapping carousel of invite cards built from the
 * account's item list, in a layout chosen by orientation. onPostSetup may request a tips code,
 * copies the item list into items, hands a task to TaskRunner under the name "main" and attaches
 * InviteCardAdapter. The toolbar and system bars use a fixed invite colour instead of the theme.
 * exportInvite hands a task carrying the given path to TaskRunner. On older Android versions it
 * first asks for storage permission, keeping the path in pendingSavePath while the request is
 * open.
 */
package co.renbevio.android.activities.settings;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.trusted.DispatchRunnable;
import androidx.constraintlayout.core.state.ModeOnlyCallback;
import androidx.constraintlayout.helper.widget.TargetActionRunnable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.identity.IdentityProvider;
import app.settings.GravitySnapHelper;
import app.settings.InviteCardAdapter;
import app.settings.InviteResultCallback;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.ui.ThemedActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_InviteActivity extends ThemedActivity {
    /**
     * A new list filled in onPostSetup, so it is null until then. Its elements are the same map
     * objects that AccountManager returned.
     */
    public ArrayList<java.util.HashMap<String, String>> items;
    public RecyclerView cardList;
    public InviteCardAdapter adapter;
    public TextView titleView;
    public String pendingSavePath = null;
    /**
     * Registered in a field initializer because the androidx result API requires registration
     * before the activity is started. InviteResultCallback receives the grant or denial.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new InviteResultCallback(this));
    public static final int DEFAULT_CODE = 0;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.invitation_title2);
    }

    @Override
    public final int getLayoutResId() {
        // Portrait uses wm_activity_invite; any other orientation, including undefined, uses the
        // landspace variant.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return R.layout.wm_activity_invite;
        }
        else {
            return R.layout.wm_activity_invite_landspace;
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        titleView = findViewById(R.id.title_text);
        cardList = findViewById(R.id.card_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cardList.setLayoutManager(layoutManager);

        GravitySnapHelper snapHelper = new GravitySnapHelper();
        snapHelper.attachToRecyclerView(cardList);
        snapHelper.snapEnabled = true;
    }

    @Override
    public final void onPostSetup() {
        if (AccountManager.getInstance().hasPending) {
            IdentityProvider.getMainProvider().requestTipsCode(new ModeOnlyCallback(22));
        }
        ArrayList list = AccountManager.getInstance().getItemList();
        items = new ArrayList();
        items.addAll(list);
        TaskRunner.execute("main", new TargetActionRunnable(17, this));

        adapter = new InviteCardAdapter(this);
        cardList.setAdapter(adapter);
    }

    @Override
    public final void applyToolbarColors() {
        if (toolbar != null) {
            // A fixed colour resource and a white title replace the theme colours on this screen
            // only.
            toolbar.setBackgroundColor(getColor(R.color.ui_invite_background_color));
            toolbar.setTitleTextColor(Color.WHITE);
        }
    }

    @Override
    public final void applySystemBarColors() {
        getWindow().setNavigationBarColor(getColor(R.color.ui_invite_background_color));
        getWindow().setStatusBarColor(getColor(R.color.ui_invite_background_color));
        // setSystemUiVisibility replaces the whole flag set. Any light status-bar or
        // navigation-bar flag set earlier is cleared, and only the stable-layout flag remains.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void exportInvite(String path) {
        // From API 30 on, the permission check is skipped; below that, the task runs only if the
        // permission is already held. For example, on API 29 without the permission, the path is
        // stored and the system dialog is shown instead.
        if (Build.VERSION.SDK_INT >= 30 || this.hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TaskRunner.execute(null, new DispatchRunnable(10, this, path));
        }
        else {
            // Remember the request until the storage permission is granted
            pendingSavePath = path;
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
