/*
 * Feeds a RecyclerView with the account settings list: a profile row, separators, an email header
 * with its action rows or a merge row, an optional phone section, and a sign-out button at the
 * end. getItemCount and getItemViewType both build the layout from the same three values on the
 * AccountManager singleton: loginType, email and mobile. onBindViewHolder computes the type for
 * each position again. So these values and the two methods must stay in step. Every tap is passed
 * on to a callback on fragment.fragmentClient.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

import app.sync.AccountManager;
import app.theme.ThemeManager;
import pro.renbevio.android.R;

/**
 * Holds no list data of its own; every row is computed from AccountManager state at call time. So
 * when the login type, email or phone changes, the adapter has to be notified before RecyclerView
 * will ask again for the count and types.
 */
public final class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies the strings and resources, and fragmentClient, which receives every click in the
     * list.
     */
    public final AccountFragment fragment;
    public AccountAdapter(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;

        // Types 5 and 7 share the header layout, and 6 and 8 share the text-item layout. Type 3
        // (sign-out) and any unknown type fall through to the bottom-button layout.
        if (viewType == 2) v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
        else if (viewType == 1) v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_account_item, parent, false);
        else if (viewType == 4) v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_account_bind_item, parent, false);
        else if (viewType == 5) v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
        else if (viewType == 6) v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_account_text_item, parent, false);
        else if (viewType == 7) v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
        else if (viewType == 8) v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_account_text_item, parent, false);
        else v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_settings_bottom_button_item, parent, false);

        // One holder class serves every layout, so onBindViewHolder reads only the fields that
        // belong to the layout of each type.
        AccountViewHolder holder = new AccountViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AccountViewHolder h = (AccountViewHolder) holder;
        int viewType = getItemViewType(position);
        // loginType decides the login-method label on the profile row and which action each type-6
        // row performs.
        int type = AccountManager.getInstance().loginType;

        switch (viewType) {
            case 2:
                h.dividerView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
                break;
            case 1:
                TextView unameText = h.nameText;
                View unreadView = h.initUserText;
                RoundedImageView avatarImg = h.avatar;
                TextView mobileText = h.typeLabel;

                // The profile row is always at position 0 in every layout that getItemViewType
                // builds.
                unameText.setText(AccountManager.getInstance().getUsername());
                avatarImg.setImageBitmap(AccountManager.getInstance().getAvatar());

                boolean isSubscribed = AccountManager.getInstance().isSubscribed();
                boolean isAIActive = AccountManager.getInstance().isAiActive();

                // The first match wins: both flags, then AI only, then subscription only,
                // otherwise the trial string. For example, subscribed without AI gives the
                // subscribed string followed by the plan name for the non-AI tier.
                String stype = "";
                if (isSubscribed && isAIActive) stype = fragment.getString(R.string.subscribed) + ": Quill Pro AI";
                else if (isAIActive) stype = fragment.getString(R.string.subscribed) + ": Quill AI";
                else if (isSubscribed) stype = fragment.getString(R.string.subscribed) + ": Quill Pro";
                else stype = fragment.getString(R.string.trial_user);

                h.typeText.setText(stype);

                // Listeners are set again on each bind, so a recycled holder never keeps a
                // callback from the row it showed before.
                h.nameArea.setOnClickListener(v -> {
                    if (position == 5) {
                        AccountManager.removeAppleToken();
                    }
                    fragment.fragmentClient.onStartLoginUnbind();
                });

                avatarImg.setOnClickListener(v -> fragment.fragmentClient.onPickAvatar());

                String mobile = "";
                // loginType values 1 to 4 each map to a login-method label; any other value leaves
                // the label empty.
                switch (type) {
                    case 1:
                        mobile = fragment.getString(R.string.login_type_wechat);
                        break;
                    case 3:
                        mobile = fragment.getString(R.string.login_type_email);
                        break;
                    case 2:
                        mobile = fragment.getString(R.string.login_type_apple);
                        break;
                    case 4:
                        mobile = fragment.getString(R.string.login_type_google);
                        break;
                }
                mobileText.setText(mobile);

                h.tipsText.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
                mobileText.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());

                // The marker is shown only while hasUnread is set. Otherwise it is GONE, so it
                // takes no space in the row.
                if (AccountManager.getInstance().hasUnread == true) {
                    unreadView.setVisibility(View.VISIBLE);
                } else {
                    unreadView.setVisibility(View.GONE);
                }

                break;
            case 6:
                // For login types 1, 2 and 4 with an email there are two type-6 rows: position 3
                // changes the password and position 4 unbinds the email. For type 3 there is a
                // single row at position 3, which goes through the forgot-password flow.
                if (type == 1 || type == 2 || type == 4) {
                    if (position == 3) {
                        h.defaultItemText.setText(fragment.getResources().getString(R.string.modify_email_password));
                        h.itemView.setOnClickListener(v -> fragment.fragmentClient.onStartChangePassword());
                    } else {
                        h.defaultItemText.setText(fragment.getResources().getString(R.string.email_unbind));
                        h.itemView.setOnClickListener(v -> fragment.fragmentClient.onPickEmailThenUnbind());
                    }
                } else {
                    h.defaultItemText.setText(fragment.getResources().getString(R.string.modify_email_password));
                    h.itemView.setOnClickListener(v -> fragment.fragmentClient.onPickEmailThenForgot());
                }

                h.defaultItemText.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());

                break;

            case 7:
                h.headerTitle.setText(fragment.getResources().getString(R.string.change_phone_title));
                h.headerTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getHeaderTextColor());
                break;
            case 8:
                String mobile2 = AccountManager.getInstance().mobile;
                // Keeps the first three characters, replaces the next four with asterisks and
                // keeps everything from index 7 on. For example, 12345678901 becomes 123****8901.
                // Numbers of seven characters or fewer are shown unmasked, which also keeps
                // substring(7) in range.
                if (!TextUtils.isEmpty(mobile2) && mobile2.length() > 7) {
                    mobile2 = mobile2.substring(0, 3) + "****" + mobile2.substring(7);
                }
                h.defaultItemText.setText(mobile2);
                h.defaultItemText.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                h.itemView.setOnClickListener(v -> fragment.fragmentClient.onStartBindPhone());
                break;
            case 5:
                String emailTxt = AccountManager.getInstance().email;
                // A null email becomes empty, so the header falls back to the bare label instead
                // of showing the address in parentheses.
                if (emailTxt == null) emailTxt = "";
                if (!TextUtils.isEmpty(emailTxt)) {
                    h.headerTitle.setText(fragment.getResources().getString(R.string.email) + " (" + emailTxt + ")");
                } else {
                    h.headerTitle.setText(fragment.getResources().getString(R.string.email));
                }
                h.headerTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getHeaderTextColor());
                break;
            case 3:
                // Type 3 is always the last row, whatever the login type.
                MaterialButton signout = h.actionButton;
                signout.setText(R.string.signout);
                signout.setOnClickListener(v -> fragment.fragmentClient.onLogout());
                signout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
                signout.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
                break;
            case 4:
                h.bindText.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                h.bindDetail.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
                // This row appears only for login types 1, 2 and 4 when there is no email, at
                // position 3.
                h.itemView.setOnClickListener(v -> fragment.fragmentClient.onMergeChooseAccount());
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each case is a fixed table from position to type, and any position past the mapped ones
        // returns 3. So the last index allowed by getItemCount lands on sign-out. For example,
        // login type 1 with both email and phone gives: 0 profile, 1 separator, 2 email header, 3
        // and 4 email actions, 5 separator, 6 phone header, 7 phone row, 8 sign-out.
        int type = AccountManager.getInstance().loginType;
        String email = AccountManager.getInstance().email;
        if (email == null) email = "";
        boolean isPhoneEmpty = TextUtils.isEmpty(AccountManager.getInstance().mobile);

        if (type == 1 || type == 2 || type == 4) {
            // Without an email, position 3 becomes the merge row (type 4) in place of the email
            // actions.
            if (TextUtils.isEmpty(email)) {
                if (!isPhoneEmpty) {
                    if (position == 0) {
                        return 1;
                    } else if (position == 1) {
                        return 2;
                    } else if (position == 2) {
                        return 5;
                    } else if (position == 3) {
                        return 4;
                    } else if (position == 4) {
                        return 2;
                    } else if (position == 5) {
                        return 7;
                    } else if (position == 6) {
                        return 8;
                    }
                } else {
                    if (position == 0) {
                        return 1;
                    } else if (position == 1) {
                        return 2;
                    } else if (position == 2) {
                        return 5;
                    } else if (position == 3) {
                        return 4;
                    } else if (position == 4) {
                        return 2;
                    }
                }
                return 3;
            }
            else {
                if (!isPhoneEmpty) {
                    if (position == 0) return 1;
                    else if (position == 1) return 2;
                    else if (position == 2) return 5;
                    else if (position == 3 || position == 4) return 6;
                    else if (position == 5) return 2;
                    else if (position == 6) return 7;
                    else if (position == 7) return 8;
                    return 3;
                }
                else {
                    if (position == 0) return 1;
                    else if (position == 1) return 2;
                    else if (position == 2) return 5;
                    else if (position == 3 || position == 4) return 6;
                    else if (position == 5) return 2;
                    return 3;
                }
            }
        } else if (type == 3) {
            // Login type 3 has a single email action row, at position 3, and adds the phone
            // section only when a number exists.
            if (!isPhoneEmpty) {
                if (position == 0) return 1;
                else if (position == 1) return 2;
                else if (position == 2) return 5;
                else if (position == 3) return 6;
                else if (position == 4) return 2;
                else if (position == 5) return 7;
                else if (position == 6) return 8;
                return 3;
            }
            else {
                if (position == 0) return 1;
                else if (position == 1) return 2;
                else if (position == 2) return 5;
                else if (position == 3) return 6;
                return 3;
            }
        } else {
            // Login types other than 1, 2, 3 and 4 get no email section: only the profile row, the
            // phone section when a number exists, and sign-out.
            if (!isPhoneEmpty) {
                if (position == 0) return 1;
                else if (position == 1) return 2;
                else if (position == 2) return 7;
                else if (position == 3) return 8;
                return 3;
            } else {
                if (position == 0) return 1;
                return 3;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Each count is one more than the highest position getItemViewType maps explicitly; the
        // extra index is the sign-out row. For example, type 3 without a phone maps positions 0 to
        // 3 and returns 5. Changing one table without the other shifts rows or drops them.
        int type = AccountManager.getInstance().loginType;
        String email = AccountManager.getInstance().email;
        if (email == null) email = "";
        boolean isPhoneEmpty = TextUtils.isEmpty(AccountManager.getInstance().mobile);

        if (type == 1 || type == 2 || type == 4) {
            if (TextUtils.isEmpty(email)) {
                if (!isPhoneEmpty) return 8;
                else return 6;
            }
            else {
                if (!isPhoneEmpty) return 9;
                else return 7;
            }
        }
        else if (type == 3) {
            if (!isPhoneEmpty) return 8;
            return 5;
        }
        else {
            if (isPhoneEmpty) return 2;
            return 5;
        }
    }
}
