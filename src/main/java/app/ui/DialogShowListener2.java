/*
 * Colors the buttons of one of eight dialogs when it is shown, picked by the kind code: kinds 0
 * and 2 to 6 act on a dialog field of wm_MainActivity, and kind 7 and above act on the
 * SheetsFragment subscription dialog. Each case reads the default theme's dialog button color from
 * the ThemeManager singleton, so the dialog must already be assigned to its field when onShow
 * fires. Kind 1 also enables the group dialog's confirm button only when the group name has text
 * other than whitespace.
 */
package app.ui;

import android.content.DialogInterface;

import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_MainActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    /**
     * Chooses the dialog; kind 5 targets the same favoriteDialog as kind 2.
     */
    public final int kind;
    public final Object target;

    public DialogShowListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Buttons -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; getButton
        // returns them here because onShow runs after the dialog has built its views.
        switch (this.kind) {
            case 0:
                wm_MainActivity expiredActivity = (wm_MainActivity) this.target;
                int expiredColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                expiredActivity.expiredDialog.getButton(-2).setTextColor(expiredColor);
                expiredActivity.expiredDialog.getButton(-1).setTextColor(expiredColor);
                break;
            case 1:
                wm_MainActivity groupActivity = (wm_MainActivity) this.target;
                String groupName = groupActivity.groupNameInput.getText().toString();
                int length = groupName.length();
                int start = 0;
                // Trim leading and trailing whitespace code points
                while (start < length) {
                    int codePoint = groupName.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    } else {
                        start += Character.charCount(codePoint);
                    }
                }
                while (length > start) {
                    int codePointBefore = groupName.codePointBefore(length);
                    if (!Character.isWhitespace(codePointBefore)) {
                        break;
                    } else {
                        length -= Character.charCount(codePointBefore);
                    }
                }
                // An input of only whitespace, or empty, leaves start equal to length, so the
                // substring is empty and the positive button is disabled.
                boolean isBlank = groupName.substring(start, length).isEmpty();
                int groupColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                groupActivity.groupDialog.getButton(-1).setEnabled(!isBlank);
                groupActivity.groupDialog.getButton(-2).setTextColor(groupColor);
                groupActivity.groupDialog.getButton(-1).setTextColor(groupColor);
                break;
            case 2:
                wm_MainActivity favoriteActivity = (wm_MainActivity) this.target;
                int favoriteColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                favoriteActivity.favoriteDialog.getButton(-2).setTextColor(favoriteColor);
                favoriteActivity.favoriteDialog.getButton(-1).setTextColor(favoriteColor);
                break;
            case 3:
                wm_MainActivity secondaryActivity = (wm_MainActivity) this.target;
                int secondaryColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                secondaryActivity.secondaryDialog.getButton(-2).setTextColor(secondaryColor);
                secondaryActivity.secondaryDialog.getButton(-1).setTextColor(secondaryColor);
                break;
            case 4:
                wm_MainActivity quaternaryActivity = (wm_MainActivity) this.target;
                int quaternaryColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                quaternaryActivity.quaternaryDialog.getButton(-2).setTextColor(quaternaryColor);
                quaternaryActivity.quaternaryDialog.getButton(-1).setTextColor(quaternaryColor);
                break;
            case 5:
                wm_MainActivity repeatFavoriteActivity = (wm_MainActivity) this.target;
                int repeatFavoriteColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                repeatFavoriteActivity.favoriteDialog.getButton(-2).setTextColor(repeatFavoriteColor);
                repeatFavoriteActivity.favoriteDialog.getButton(-1).setTextColor(repeatFavoriteColor);
                break;
            case 6:
                wm_MainActivity tertiaryActivity = (wm_MainActivity) this.target;
                int tertiaryColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                tertiaryActivity.tertiaryDialog.getButton(-2).setTextColor(tertiaryColor);
                tertiaryActivity.tertiaryDialog.getButton(-1).setTextColor(tertiaryColor);
                break;
            default:
                SheetsFragment sheetsFragment = (SheetsFragment) this.target;
                int subscriptionColor = ThemeManager.getInstance().defaultTheme.getDialogButtonColor();
                sheetsFragment.subscriptionDialog.getButton(-2).setTextColor(subscriptionColor);
                sheetsFragment.subscriptionDialog.getButton(-1).setTextColor(subscriptionColor);
                break;
        }
    }
}
