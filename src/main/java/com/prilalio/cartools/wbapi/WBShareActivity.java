/*
 * Takes a share request from its launch intent, passes it to the Weibo share SDK, and turns the
 * SDK's reply into an EventBus message before closing. A nonzero "type" extra is required. On a
 * fresh start the title, description, image and URL extras go to ShareUtils. On a recreated
 * instance or a new intent, the SDK parses the reply and calls back onResponse.
 */
package com.prilalio.cartools.wbapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.ShareUtils;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import org.greenrobot.eventbus.EventBus;

public class WBShareActivity extends Activity implements IWeiboHandler.Response {

    public static final int SHARE_TYPE_EVENT_URL = 1;

    private IWeiboShareAPI mWeiboShareAPI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIntExtra defaults to 0, so a missing "type" extra is treated like an explicit 0 and
        // the activity finishes at once.
        if (getIntent().getIntExtra("type", 0) != 0) {
            // 创建微博 SDK 接口实例
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
                    "YOUR_WEIBO_APP_KEY");

            // 注册到新浪微博
            mWeiboShareAPI.registerApp();

            // 当 Activity 被重新初始化时，接收微博客户端返回的数据
            if (savedInstanceState != null) {
                // A saved state means the activity is being rebuilt after returning from the Weibo
                // client, so the launch intent is parsed for a reply instead of starting a second
                // share.
                mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
            } else {
                ShareUtils shareUtils=ShareUtils.getInstance(getApplicationContext());
                shareUtils.shareUrlToWeiBo(this, 
                        getIntent().getStringExtra("title"),
                        getIntent().getStringExtra("des"),
                        (Bitmap)getIntent().getParcelableExtra("image"),
                        getIntent().getStringExtra("url"));
            }
        }else{
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, WBShareActivity.this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        if (baseResp != null) {
            // Code 0 posts result 0 on "event_message_share_event", and codes 1 and 2 both post
            // result 1. Any other code posts nothing, yet the activity still finishes.
            switch (baseResp.errCode) {
                case 0:
                    EventBus.getDefault().post(new MessageEvent("event_message_share_event", 0));
                    break;
                case 1:
                case 2:
                    EventBus.getDefault().post(new MessageEvent("event_message_share_event", 1));
                    break;
                default:
                    break;
            }
            finish();
        }
    }
}
