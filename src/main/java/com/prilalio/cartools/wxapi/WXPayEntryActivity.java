/*
 * Handles the WeChat SDK payment callback by broadcasting a successful result inside the app.
 * onCreate and onNewIntent both hand the current intent to the same IWXAPI instance, which calls
 * back into onResp. Only type 5 responses are acted on. errCode 0 sends the prepayId as a
 * package-scoped broadcast, and any type 5 response then finishes the activity.
 */
package com.prilalio.cartools.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilalio.cartools.util.GlobalLog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private SendAuth.Req req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        try {
            api.handleIntent(getIntent(), this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest intent; the api field must already
        // exist from onCreate before handleIntent is called here.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == 5) {
            //微信支付
            if (baseResp.errCode == 0) {
                PayResp payResp = (PayResp) baseResp;
                Intent intent = new Intent("event_message_weixin_pay_success");
                // Restricting the broadcast to this app's own package keeps receivers in other
                // apps from getting the prepayid extra.
                intent.setPackage(getPackageName());
                intent.putExtra("prepayid", payResp.prepayId);
                sendBroadcast(intent);
            }
            // Responses of other types never reach this call, so the activity stays open for them.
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
