/*
 * Handles the share action on the download screen, chosen by index. Index 0 copies the download
 * link to the clipboard and shows a "copied" toast. Any other index formats a share message from a
 * string resource and sends it with a plain-text ACTION_SEND intent.
 */
package app.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import co.renbevio.android.activities.settings.wm_DownloadActivity;

import pro.renbevio.android.R;

public final  class ShareClickListener implements View.OnClickListener {



    public  final   wm_DownloadActivity activity;
    public final int index;
    public ShareClickListener(wm_DownloadActivity activity, int index){
        this.index = index;
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {

        switch (index){
            case 0:
                var def = wm_DownloadActivity.DEFAULT_CODE;
                // The cast relies on getSystemService returning a ClipboardManager for
                // CLIPBOARD_SERVICE.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("share_download_url", "https://www.notely.example/download");
                clipboard.setPrimaryClip(clip);

                Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();
                break;

            default:
                 def = wm_DownloadActivity.DEFAULT_CODE;
                // The link fills the first %s in the resource text. A second placeholder in the
                // resource would throw MissingFormatArgumentException.
                String msg = String.format(activity.getString(R.string.download_share_text), "https://www.notely.example/download");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.setType("text/plain");
                // startActivity throws ActivityNotFoundException when no installed app handles a
                // text/plain SEND intent.
                activity.startActivity(intent);

                break;

        }



    }
}
