/*
 * Receives WeChat SDK callbacks and turns a successful auth response into a server login. It
 * registers with the SDK when constructed and publishes itself as the static instance. onResp
 * posts a UI action to the main thread, sends the auth code to the API, and routes the reply
 * through ResponseDispatcher.
 */
package app.sync;

import app.identity.IdentityProvider;
import app.ui2.GroupListCallback;

import co.renbevio.android.wm_Application;
import co.renbevio.android.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public final class WeChatLoginHandler implements IWXAPIEventHandler {
    public static WeChatLoginHandler instance;
    public GroupListCallback entryHolder;
    public final IWXAPI api;

    public WeChatLoginHandler() {
        instance = this;

        wm_Application app = wm_Application.instance;
        IWXAPI api = WXAPIFactory.createWXAPI(app, "YOUR_WECHAT_APP_ID", false);
        this.api = api;

        String appId = "YOUR_WECHAT_APP_ID";

        api.registerApp(appId);
    }

    @Override
    public final void onReq(BaseReq args) {

    }

    @Override
    public final void onResp(BaseResp respObj) {
        int type = respObj.getType();

        // Only a successful response of type 1, read as a SendAuth.Resp, starts a login. Its code
        // is sent with no token and no body, so as a GET, to login/weixin/<code>, which execute
        // places under /app/v1 on apiHost.
        if (type == 1 && respObj.errCode == 0) {
            String code = ((SendAuth.Resp) respObj).code;
            Runnable dialogAction = new androidx.constraintlayout.helper.widget.TargetActionRunnable(23, this);
            TaskRunner.runOnMain(dialogAction);

            ResponseDispatcher dispatcher = new ResponseDispatcher(27, this);
            IdentityProvider.getMainProvider();

            String path = "login/weixin/" + code;
            String accessToken = null;
            HashMap parameters = null;
            ResponseCallback responseHandler = new androidx.fragment.app.ServerResponseCallback(20, dispatcher);
            HttpRequest request = new HttpRequest(path, accessToken, parameters, responseHandler);
            request.sendDefault();
        }

        // Runs for every response, successful or not, and finishes the entry activity held in
        // entryHolder.
        GroupListCallback h = this.entryHolder;
        if (h != null) {
            ((WXEntryActivity) h.target).finish();
        }
    }
}
