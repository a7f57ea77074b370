/*
 * Shows a two-row account screen in a RecyclerView, with an account summary card at position 0 and
 * a delete-account button at position 1. getItemViewType maps each position to a type,
 * onCreateViewHolder inflates one layout per type, and onBindViewHolder fills the shared
 * AccountMoreViewHolder. On every bind it reads the user data from the AccountManager singleton
 * and the colors from the ThemeManager singleton. Button clicks are passed back to the owning
 * activity.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.settings.wm_AccountMoreActivity;

import app.sync.AccountManager;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class AccountMoreAdapter extends RecyclerView.Adapter<AccountMoreViewHolder> {

    public final wm_AccountMoreActivity activity;

    public AccountMoreAdapter(wm_AccountMoreActivity activity) {

        this.activity = activity;

    }




    @Override
    public int getItemViewType(int position) {
        // Position 1 is type 1, the delete button row. Every other position is type 2, the account
        // card; with the count fixed at 2, that is only position 0.
        return position == 1 ? 1:2;
    }

    @Override
    public void onBindViewHolder(@NonNull AccountMoreViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType==1){
           holder.moreItemTitle.setText(activity.getString(R.string.delete_account));
            // The adapter keeps no state of its own and passes the click to the activity, which
            // runs the deletion.
            holder.moreItemTitle.setOnClickListener((v)->{

                activity.deleteUserAccount();

            });
            holder.moreItemTitle.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
            holder.moreItemTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());


        }else{
            holder.accountName.setText(AccountManager.getInstance().getUsername());
            holder.avatar.setImageBitmap(AccountManager.getInstance().getAvatar());
           var code = wm_AccountMoreActivity.defaultCode;
           var isPro = AccountManager.getInstance().isSubscribed();
           var isAi = AccountManager.getInstance().isAiActive();
            // The label comes from the two subscription flags. Both set gives the combined label,
            // AI alone gives the AI label, Pro alone gives the Pro label, and neither gives the
            // trial string. For example, isPro=false and isAi=true gives the "subscribed" string
            // plus the AI suffix.
            var accountType = (isPro && isAi) ? activity.getString(R.string.subscribed) + ": Notely Pro AI" : isAi ?  activity.getString(R.string.subscribed) + ": Notely AI" :
                    isPro ? activity.getString(R.string.subscribed) + ": Notely Pro" : activity.getString(R.string.trial_user);
            holder.accountType.setText(accountType);
            holder.accountName.setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());

            // Visibility is set in both branches, so a recycled view never keeps the state left by
            // an earlier bind.
            if (AccountManager.getInstance().initialContributed){
                holder.initials.setVisibility(View.VISIBLE);
            }else{
          holder.initials.setVisibility(View.GONE);
            }


        }




    }

    @Override
    public int getItemCount() {
        // The count is fixed at two rows, one for each view type.
        return 2;
    }

    @NonNull
    @Override
    public AccountMoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;

        if (viewType == 1) {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wm_layout_more_item, parent, false);

        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wm_layout_more_account_item, parent, false);

        }

        return new AccountMoreViewHolder(itemView);
    }
}
