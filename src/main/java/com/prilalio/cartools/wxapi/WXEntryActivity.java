/*
 * Receives WeChat SDK callbacks and turns them into EventBus events. onCreate builds an IWXAPI and
 * passes getIntent() to handleIntent with this activity as the handler, which leads to onResp.
 * onResp picks a branch by response type. Type 1 is read as a SendAuth.Resp and posts its errCode
 * and code, type 2 posts a share outcome, and type 5 posts the prepayId on success. Each of those
 * three branches ends in dealCancelResp.
 */
package com.prilalio.cartools.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.eventmessage.WeixinMessageEvent;
import com.prilalio.cartools.util.GlobalLog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives WeChat SDK callbacks for auth, share and pay results, forwards them on EventBus, and
 * closes itself once a response has been handled.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private SendAuth.Req req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // A NullPointerException raised while dispatching the intent is printed and swallowed, so
        // onCreate still completes.
        try {
            api.handleIntent(getIntent(), this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        GlobalLog.V("baseResp", "baseReq....");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        GlobalLog.V("baseResp", "baseResp getType:" + baseResp.getType());
        GlobalLog.V("baseResp", "baseResp:" + baseResp.errCode);
        // Responses of any type other than 1, 2 or 5 post nothing and skip dealCancelResp, so they
        // leave the activity open.
        if (baseResp.getType() == 1) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            EventBus.getDefault().post(new WeixinMessageEvent(baseResp.errCode, authResp.code));
            dealCancelResp(baseResp);
        } else if (baseResp.getType() == 2) {
            //分享
            switch (baseResp.errCode) {
                // errCode -4 and -2 both post status 1, and 0 posts status 0; any other code posts
                // nothing but still reaches dealCancelResp.
                case -4:
                case -2:
                    EventBus.getDefault().post(new MessageEvent("event_message_share_event", 1));
                    break;
                case 0:
                    EventBus.getDefault().post(new MessageEvent("event_message_share_event", 0));
                    break;
            }
            dealCancelResp(baseResp);
        } else if (baseResp.getType() == 5) {
            //微信支付
            if (baseResp.errCode == 0) {
                // Only errCode 0 is cast to PayResp and posted; failed or cancelled payments send
                // no event.
                PayResp payResp = (PayResp) baseResp;
                EventBus.getDefault().post(new MessageEvent(
                        "event_message_weixin_pay_success", payResp.prepayId));
            }
            dealCancelResp(baseResp);
        }
    }

    /**
     * Finishes on 0, -2 and any other errCode, so this activity never stays open.
     */
    private void dealCancelResp(BaseResp baseResp) {
        GlobalLog.V("baseResp", "baseResp:" + baseResp.errCode);
        switch (baseResp.errCode) {
            case -2:     //ERR_USER_CANCEL
                finish();
                break;
            case 0:
            default:
                finish();
                break;
        }
    }
}
