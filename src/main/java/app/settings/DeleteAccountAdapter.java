/*
 * Builds a fixed five-row delete-account confirmation list: a header at position 0, three radio
 * rows at positions 1 to 3, and a footer with the delete button at position 4. Row state lives in
 * the activity's items list, where entry position-1 holds "1" when that row is checked. A tap
 * calls activity.onCheckChange with the flipped value. The footer button is enabled only while no
 * entry is "0". All colors come from the ThemeManager default theme.
 */
package app.settings;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class DeleteAccountAdapter extends RecyclerView.Adapter<RadioDeleteViewHolder> {


    public final wm_AccountDeleteActivity activity;

    public DeleteAccountAdapter(wm_AccountDeleteActivity activity) {
            this.activity = activity;
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 gives type 0 (header), position 4 gives type 2 (footer), and positions 1 to 3
        // give type 1 (radio row).
        if (position == 0) {
            return 0;
        } else if (position == 4) {
            return 2;
        } else {
            return 1;
        }
    }




    @Override
    public void onBindViewHolder(@NonNull RadioDeleteViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType==1){
            if (position==1){
                holder.radioButton.setText(activity.getResources().getString(R.string.delete_account_msg2));
            }else if  (position==2){
                holder.radioButton.setText(activity.getResources().getString(R.string.delete_account_msg3));
            }else if  (position==3){
                holder.radioButton.setText(activity.getResources().getString(R.string.delete_account_msg4));
            }
            // Positions 1 to 3 map to items indices 0 to 2. Any value other than "1" reads as
            // unchecked.
            var checked = activity.items.get(position - 1).equals("1");
            holder.radioButton.setChecked(checked);
            holder.radioButton.setButtonTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
            // `checked` is captured at bind time, so the listener always sends its negation. The
            // row shows the new state only when it is bound again.
            holder.radioButton.setOnClickListener(v ->  activity.onCheckChange(position,!checked));
        }
        if (viewType==2){

         var def = wm_AccountDeleteActivity.defaultCode;
         // The button is enabled only when no entry equals "0". For example, items ["1","1","0"]
         // keep it disabled.
         var enabled = !activity.items.contains("0");
         holder.button.setEnabled(enabled);
            holder.button.setOnClickListener((v) -> {

                activity.deleteUserAccount();
            });
            // ColorStateList uses the first matching state set. A disabled button (-state_enabled)
            // gets the disabled color and an enabled one gets the normal button color.
            ColorStateList btnBgColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
              new int[]{ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),ThemeManager.getInstance().defaultTheme.getButtonColor()});

            ColorStateList textColorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}// Enabled state
                    },
                    new int[]{ThemeManager.getInstance().defaultTheme.disabledTextColor(),ThemeManager.getInstance().defaultTheme.getButtonTextColor()});

            holder.button.setBackgroundTintList(btnBgColorStateList);
            holder.button.setTextColor(textColorStateList);


        }


    }

    @Override
    public int getItemCount() {
        return 5;
    }

    @NonNull
    @Override
    public RadioDeleteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
      // Type 1 inflates the radio item, type 0 the header, and any other type the footer.
      if (viewType  == 1) {
          itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_delete_account_item, parent, false);
       }else if (viewType  == 0) {
          itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_delete_account_header, parent, false);
      }else{
          itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_delete_account_footer, parent, false);
      }
      return new RadioDeleteViewHolder(itemView);
    }
}
