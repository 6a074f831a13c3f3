/*
 * Handles an event push: each start carries an event id, title and message, the id is sent to the
 * server, and a successful reply becomes one PhotoInfo whose image is queued for download. The app
 * is then told either by an EventBus post, when it is in front and the main screen is current, or
 * by a status-bar notification that opens the picture browser. Every request is answered by a
 * fresh EventInfoGetListener that carries the retry count and start id forward, and that start id
 * is what finally ends this start of the service.
 */
package com.prilalio.cartools.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.PictureBrowserActivity;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.download.PhotoDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件型推送的消息处理类,先向服务器请求事件信息，获取成功后下载事件图片，最后通知主界面或显示通知栏信息。
 */
public class EventInfoGetService extends Service {


    public EventInfoGetService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; work arrives only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no event id, so this start is finished at once.
        if (intent == null) {
            stopSelf(startId);
            return super.onStartCommand(intent, flags, startId);
        }
        // The event id comes as a string extra and must parse as a decimal integer, e.g. "42"
        // gives 42.
        int eventid = Integer.parseInt(intent.getStringExtra("eventid"));
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        // An id of 0 means there is no event, so the start is closed without a request.
        if (eventid == 0) {
            stopSelf(startId);
        } else {
            // The first request starts at retry count 0; the start id travels with every retry so
            // the matching stopSelf can end this start.
            EventInfoGetListener listener = new EventInfoGetListener(eventid, 0, startId, title, message);
            ApiClient.getEventInfo(eventid, listener);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 请求事件连接返回结果处理类
     */
    public class EventInfoGetListener extends BaseListener {

        /**
         * One listener serves one request; its fields are copied, with mReTryTime + 1, into the
         * listener for the next try, so the count never resets within one start.
         */
        private int mEventId;
        private int mReTryTime;
        private int mStartId;
        private String mTitle;
        private String mMessage;

        //eventid 事件id,retrytime 第几次尝试,startid  service标记id
        public EventInfoGetListener(int eventid, int retrytime, int startid, String title, String message) {
            this.mEventId = eventid;
            this.mReTryTime = retrytime;
            this.mStartId = startid;
            this.mTitle = title;
            this.mMessage = message;
        }

        @Override
        public void onReqStart() {

        }

        @Override
        public void onNoNetWork() {
            // No network: retry every 3000 ms, up to 100 retries. The count is shared with
            // onErrorResponse, so tries spent here also count against that path's lower limit of
            // 10.
            if (mReTryTime < 100) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventInfoGetListener listener = new EventInfoGetListener(mEventId, mReTryTime + 1, mStartId, mTitle, mMessage);
                        ApiClient.getEventInfo(mEventId, listener);
                    }
                }, 3000);
            } else {
                // stopSelf(startId) only stops the service if no later start has arrived, so other
                // pending events keep it running.
                stopSelf(mStartId);
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Server or parse error: retry every 1000 ms while the count is below 10. Counts 0
            // through 9 each schedule a retry, so the 11th failing attempt, at count 10, gives up.
            if (mReTryTime < 10) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventInfoGetListener listener = new EventInfoGetListener(mEventId, mReTryTime + 1, mStartId, mTitle, mMessage);
                        ApiClient.getEventInfo(mEventId, listener);
                    }
                }, 1000);
            } else {
                stopSelf(mStartId);
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Only error 0 counts as success; any other value goes down the retry path.
                int error = response.getInt("error");
                if (error == 0) {
                    //解析事件图片地址并下载
                    JSONObject result = response.getJSONObject("result");
                    final PhotoInfo info = new PhotoInfo();
                    // Only the first key image URL is used; an empty array makes getString(0)
                    // throw, which is then retried like a server error.
                    info.setSrcPath(result.getJSONArray("key_image_url").getString(0));
                    // The event time string must match the pattern yyyy/MM/dd HH:mm:ss.
                    info.setTime(TimeUtils.strToLong(result.getString("event_time"), "yyyy/MM/dd HH:mm:ss"));
                    // The local file sits in the photo folder under the name FileUtils.getFileName
                    // derives from the source URL.
                    info.setLocalpath(PhotoInfo.getLocalPath(getApplicationContext()) + File.separator + FileUtils.getFileName(info.getSrcPath()));
                    info.setStatus(1);
                    info.setUid(GlobalUserInfo.getUserInfo().getUserid());
                    List<PhotoInfo> lists = new ArrayList<PhotoInfo>();
                    lists.add(info);
                    PhotoDownloadUtils.getInstance(EventInfoGetService.this.getApplicationContext()).download(lists);

                    //通知主界面显示内容
                    if (Tools.isBackground(getApplicationContext())) {  //app在后台
                        showNotification(info);
                    } else {//app在前台
                        //判断用户当前页面是否在主界面,但在前台时，且在主界面
                        boolean isfore = PreferenceUtil.getBoolean("peference_mainactivity_iscurrent", false);
                        if (isfore) {
                            // The main screen gets the photo through EventBus under this key
                            // instead of a notification.
                            EventBus.getDefault().post(new MessageEvent("event_message_received_findcar_push", info));
                        } else {
                            showNotification(info);
                        }
                    }
                    // The service is stopped on success, or once the retries run out.
                    stopSelf(mStartId);
                } else {
                    // A non-zero error is wrapped as a VolleyError so it shares the retry limit
                    // and delay of network errors.
                    onErrorResponse(new VolleyError());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Missing or malformed fields also fall back to the retry path.
                onErrorResponse(new VolleyError());
            }
        }

        private void showNotification(PhotoInfo info) {
            // Auto-cancel removes the notification once tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(mTitle)
                            .setContentText(mMessage)
                            .setAutoCancel(true);
            // Tapping opens PictureBrowserActivity with the photo and a source tag of jpush.
            Intent intent = new Intent(getApplicationContext(), PictureBrowserActivity.class);
            intent.putExtra("info", info);
            intent.putExtra("from", "jpush");
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only
            // the newest photo's extras stay live.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 100 makes each new event notification replace the previous one rather
            // than stack.
            mNotificationManager.notify(100, mBuilder.build());
        }
    }
}
