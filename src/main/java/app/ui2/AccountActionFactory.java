package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Positive button of two editor pane dialogs. Kind 0 is the permission rationale: it opens the
 * app's system settings page, where the refused camera or photo permission can be granted. Any
 * other kind is the subscription prompt: it opens the subscription screen.
 */
public final class AccountActionFactory implements DialogInterface.OnClickListener {
    public final TabletEditorFragment fragment;
    public final int kind;

    public AccountActionFactory(TabletEditorFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // requireActivity throws once the fragment is detached, so a detached fragment
                // does nothing.
                if (!fragment.isAdded()) {
                    return;
                }
                Intent intent = new Intent();
                // The "package:" URI scheme is required for the screen to target this app.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + fragment.requireActivity().getPackageName()));
                fragment.startActivity(intent);
                return;
            }
            default:
                fragment.dismissPopup();
                return;
        }
    }
}
