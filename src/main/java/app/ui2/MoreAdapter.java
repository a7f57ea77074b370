/*
 * Supplies the two fixed rows of the "more" screen: an account summary at position 0 and a
 * delete-account button at position 1. Both rows use AccountViewHolder2, and the view type picks
 * which layout is inflated. Account data is read from AccountManager at bind time, so
 * notifyDataSetChanged shows its latest values.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.AccountManager;
import pro.renbevio.android.R;
import app.theme.ThemeManager;

public final class MoreAdapter extends RecyclerView.Adapter {

    public final MoreFragment fragment;

    public MoreAdapter(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 maps to type 1, the button layout; every other position, here only 0, maps to
        // type 2, the account layout.
        return position == 1 ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AccountViewHolder2 viewHolder = (AccountViewHolder2) holder;
        if (position == 1) {
            viewHolder.titleButton.setText(fragment.getString(R.string.delete_account));
            // Code 28 routes the button through ScreenButtonClickListener with this adapter.
            viewHolder.titleButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(28, this));
            viewHolder.titleButton.setBackgroundColor(ThemeManager.getInstance()
                    .defaultTheme.getButtonColor());
            viewHolder.titleButton.setTextColor(ThemeManager.getInstance()
                    .defaultTheme.getButtonTextColor());
        } else {
            TextView nameView = viewHolder.nameView;
            View initialsView = viewHolder.initialsView;

            nameView.setText(AccountManager.getInstance().getUsername());
            viewHolder.avatarView.setImageBitmap(AccountManager.getInstance().getAvatar());

            TextView typeView = viewHolder.typeView;
            boolean subscribed = AccountManager.getInstance().isSubscribed();
            boolean aiActive = AccountManager.getInstance().isAiActive();

            String typeTitle;
            // There are four cases. Subscribed and AI active together give the subscribed label
            // with the combined tier name; AI alone and subscription alone each give their own
            // tier name; neither gives the trial_user string. The combined case is checked first
            // so it never falls into either single case.
            if (subscribed && aiActive) {
                typeTitle = fragment.getString(R.string.subscribed) + ": Notewell Plus AI";
            } else if (aiActive) {
                typeTitle = fragment.getString(R.string.subscribed) + ": Notewell AI";
            } else if (subscribed) {
                typeTitle = fragment.getString(R.string.subscribed) + ": Notewell Plus";
            } else {
                typeTitle = fragment.getString(R.string.trial_user);
            }

            typeView.setText(typeTitle);

            viewHolder.nameView.setTextColor(ThemeManager.getInstance()
                    .defaultTheme.getSecondaryTextColor());

            // The initials view is set visible or gone on every bind, so it never keeps the state
            // the layout or a previous bind left.
            if (AccountManager.getInstance().initialContributed) {
                initialsView.setVisibility(View.VISIBLE);
            } else {
                initialsView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        // Type 1 inflates the button row and any other type the account row, matching
        // getItemViewType.
        if (type == 1) {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_more_item, parent, false);
        } else {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_more_account_item, parent, false);
        }
        return new AccountViewHolder2(view);
    }
}
