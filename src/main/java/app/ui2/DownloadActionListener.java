/*
 * Handles the three buttons of the download-settings screen, choosing the job by the action code
 * passed in. Code 0 closes the screen, code 1 copies the download link to the clipboard, and any
 * other value shares it through a send intent. Copy and share use the same fixed link.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import pro.renbevio.android.R;

public final class DownloadActionListener implements View.OnClickListener {

    public final int action;
    public final DownloadSettingsFragment fragment;

    public DownloadActionListener(DownloadSettingsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                // getParentFragmentManager throws when the fragment is not attached, so the pop is
                // skipped unless isAdded is true.
                if (fragment.isAdded()) {
                    fragment.getParentFragmentManager().popBackStack();
                }
                break;
            }
            case 1: {
                ClipboardManager clipboard = (ClipboardManager) fragment
                        .requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                String url = "https://www.notewell.example/download";
                // The first argument is only the clip's user-visible label; the text that gets
                // pasted is the link.
                ClipData clip = ClipData.newPlainText("share_download_url", url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(fragment.requireContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                String url = "https://www.notewell.example/download";
                // The localized template's format specifier receives the link, and ACTION_SEND
                // with text/plain lets any app that accepts shared text handle it.
                String text = String.format(fragment.getString(R.string.download_share_text), url);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, text)
                        .setType("text/plain");
                fragment.startActivity(intent);
                break;
            }
        }
    }
}
