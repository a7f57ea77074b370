/*
 * Acts on an invite code shown by an InviteCardAdapter. Mode 0 asks the adapter's owner fragment
 * to save an image for the code; any other mode builds a share text, copies it to the clipboard
 * and confirms with a short toast.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.sync.AccountManager;
import pro.renbevio.android.R;

public final class InviteClickListener implements View.OnClickListener {
    public final int mode;
    public final InviteCardAdapter owner;
    public final String code;

    public InviteClickListener(InviteCardAdapter inviteFragment, String str, int mode) {
        this.mode = mode;
        this.owner = inviteFragment;
        this.code = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                String str = this.code;
                this.owner.owner.saveImage(str);
                break;
            default:
                Fragment host = this.owner.owner;
                String.format(host.getString(R.string.copy_text1), AccountManager.getInstance().getUsername());
                // The clipboard text joins four string resources with blank lines between them:
                // the first filled with the username, the third with the code and the fourth with
                // the invite link.
                String sb = String.format(host.getString(R.string.pro_copy_text1), AccountManager.getInstance().getUsername()) +
                        "\n\n" +
                        host.getString(R.string.copy_text2) +
                        "\n\n" +
                        String.format(host.getString(R.string.copy_text3), this.code) +
                        "\n\n" +
                        String.format(host.getString(R.string.copy_text4), "https://www.invite.example/invited/");
                ((ClipboardManager) host.requireActivity().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("invite_code", sb));
                // requireContext throws when the fragment is detached, as does requireActivity on
                // the line above.
                Toast.makeText(host.requireContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
