/*
 * Handles the invite card's buttons, reaching the screen through the adapter's activity on each
 * click. Mode 0 passes the code to the activity's export. Any other mode builds a four-paragraph
 * invite text from string resources, puts it on the clipboard under the label "invite_code" and
 * confirms with a short toast.
 */
package app.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.sync.AccountManager;

import co.renbevio.android.activities.settings.wm_InviteActivity;

import pro.renbevio.android.R;

/**
 * The invite card's two buttons. Mode 0 saves the card with its code as an image; any other mode
 * copies a full invite text with the code to the clipboard.
 */
public final class InviteCodeClickListener implements View.OnClickListener {
    /**
     * Only 0 selects the export, so every other value, not just 1, copies the text.
     */
    public final int mode;
    public final InviteCardAdapter adapter;
    public final String code;

    public InviteCodeClickListener(InviteCardAdapter adapter, String code, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        wm_InviteActivity activity = this.adapter.activity;
        switch (this.mode) {
            case 0:
                activity.exportInvite(this.code);
                break;
            default:
                // Paragraphs are joined by blank lines: the account's username fills the first
                // resource, the second is used as written, the code fills the third and the invite
                // address the fourth.
                String text = String.format(activity.getString(R.string.pro_copy_text1), AccountManager.getInstance().getUsername()) +
                        "\n\n" +
                        activity.getString(R.string.copy_text2) +
                        "\n\n" +
                        String.format(activity.getString(R.string.copy_text3), this.code) +
                        "\n\n" +
                        String.format(activity.getString(R.string.copy_text4), "https://www.invite.example/invited/");
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("invite_code", text));
                Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
