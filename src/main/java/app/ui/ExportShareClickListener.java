/*
 * Dispatches export-screen button clicks on kind: gallery save, a WeChat image share to a chat
 * session or to the timeline, or a generic image share. Both WeChat branches check that the app is
 * installed, record the export against the activity's templateIndex through AccountManager, and
 * send a request whose message comes from buildWechatMessage; they differ only in scene.
 */
package app.ui;

import android.view.View;

import app.identity.IdentityProvider;
import app.sync.AccountManager;
import co.renbevio.android.activities.wm_ExportPreviewActivity;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Click listener for the buttons of {@link wm_ExportPreviewActivity}.
 */
public final class ExportShareClickListener implements View.OnClickListener {

    /*
     * kind = 0: save image to gallery
     * kind = 1: share to WeChat session
     * kind = 2: share to WeChat timeline
     * other:    share image
     */
    public final int                      kind;
    public final wm_ExportPreviewActivity activity;

    public ExportShareClickListener(wm_ExportPreviewActivity activity, int kind) {
        this.kind      = kind;
        this.activity  = activity;
    }

    @Override
    public final void onClick(View v) {
        wm_ExportPreviewActivity a = activity;
        switch (kind) {

            case 0:
                a.saveToGallery();
                break;

            case 1: {
                // scene=0
                if (!a.getHelper().api.isWXAppInstalled()) { break; }
                if (a.templateIndex >= 0) {
                    IdentityProvider.getBackupProvider();
                }
                // The export is counted before sendReq, so the count does not depend on how the
                // share turns out.
                AccountManager.getInstance().countImageExport(a.templateIndex);
                SendMessageToWX.Req wxReq = new SendMessageToWX.Req();
                // The SDK returns a request's transaction string in its response, letting the
                // reply be matched to this image share.
                wxReq.transaction = "img";
                wxReq.message = a.buildWechatMessage();
                wxReq.scene = SendMessageToWX.Req.WXSceneSession;
                a.getHelper().api.sendReq(wxReq);
                break;
            }

            case 2: {
                // scene=1
                if (!a.getHelper().api.isWXAppInstalled()) { break; }
                if (a.templateIndex >= 0) {
                    IdentityProvider.getBackupProvider();
                }
                AccountManager.getInstance().countImageExport(a.templateIndex);
                SendMessageToWX.Req wxReq = new SendMessageToWX.Req();
                wxReq.transaction = "img";
                wxReq.message = a.buildWechatMessage();
                wxReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                a.getHelper().api.sendReq(wxReq);
                break;
            }

            // Every kind other than 0, 1 and 2 lands here.
            default:
                a.shareImage();
                break;
        }
    }
}
