/*
 * Builds every HTTP request the app makes and queues it on the shared Volley queue. Public methods
 * collect key and value pairs: get turns them into a URL query, post sends them as form fields,
 * and two car-side delete calls send a raw JSON array body. All requests go through send, which
 * reports a missing network through the listener. Otherwise send calls onReqStart and queues an
 * ApiRequest, which adds the auth token header and parses each reply as a JSONObject for
 * onResponse. The user id and objectid are read from GlobalUserInfo at call time. The page-URL
 * builders only return strings and send nothing.
 */
package com.prilalio.cartools.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.util.Constant;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.NetworkUtil;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 所有网络请求：后台服务器、车机（CAR_HTTP_HOST）、上传token、支付和微信
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    private static final String PAY_ORDER_QUERY = NetworkUrls.PAY_BASE_URL + "/wxpay/orderquery";
    private static final String PAY_PAGE = NetworkUrls.PAY_BASE_URL + "/wxpay/pay";

    public static interface onReqStartListener {
        void onReqStart();
    }

    // =======================用户=================
    /**
     * type 0注册 1找回密码
     */
    public static void reqVerifyCode(String phone, int type, BaseListener l) {
        // type is converted to its decimal string by params, so 0 is sent as "0".
        post(NetworkUrls.SMS_VERIFY, params("phone", phone, "type", type), l);
    }

    public static void userRegister(String phone, String verifyCode, String md5Pwd, BaseListener l) {
        post(NetworkUrls.USER_REGISTER, params("phone", phone, "code", verifyCode, "password", md5Pwd), l);
    }

    /**
     * loginType 0手机号 2微信（username为unionid）
     */
    public static void login(Context c, String username, String pwd, int loginType, BaseListener l) {
        post(NetworkUrls.USER_LOGIN, params("username", username, "password", pwd, "logintype", loginType), l);
    }

    public static void login(Context c, String unionid, String pwd, int loginType, String nickname, String avatar, BaseListener l) {
        // Uses the same endpoint as the other login. nickname and avatar travel as extra form
        // fields, and null values become empty strings.
        post(NetworkUrls.USER_LOGIN, params("username", unionid, "password", pwd, "logintype", loginType,
                "nickname", nickname, "avatar", avatar), l);
    }

    public static void getUserInfo(int userid, BaseListener l) {
        get(NetworkUrls.USER_INFO, params("userid", userid), null, l);
    }

    public static void getUserInfo(BaseListener l) {
        // The id comes from uid(): the loaded user, or else the saved id, or else 0.
        getUserInfo(uid(), l);
    }

    /**
     * 通过短信验证码设置新密码
     */
    public static void setPassword(String phone, String md5Pwd, String verifyCode, BaseListener l) {
        post(NetworkUrls.USER_SET_PASSWORD, params("phone", phone, "password", md5Pwd, "code", verifyCode), l);
    }

    /**
     * 通过原密码修改密码
     */
    public static void reSetPassword(int userid, String username, String md5OldPwd, String md5NewPwd, BaseListener l) {
        // Shares its endpoint with setPassword but sends userid, username and oldpassword instead
        // of phone and code.
        post(NetworkUrls.USER_SET_PASSWORD, params("userid", userid, "username", username,
                "oldpassword", md5OldPwd, "password", md5NewPwd), l);
    }

    /**
     * 0已注册 40004未注册
     */
    public static void checkPhoneRegisted(String phone, BaseListener l) {
        get(NetworkUrls.USER_INFO, params("phone", phone), null, l);
    }

    /**
     * avatar为空时不修改头像；sex 0女 1男
     */
    public static void updateUserInfo(Context c, int userid, String aliasname, Bitmap avatar, int sex, String city, BaseListener l) {
        Map<String, String> p = params("userid", userid, "aliasname", aliasname, "sex", sex, "city", city);
        if (avatar != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 90, then Base64-encoded with NO_WRAP so the form value
            // contains no newline characters.
            avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
            p.put("avatar", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
        post(NetworkUrls.UPLOAD_USERINFO, p, l);
    }

    public static void registerJpushToService(Context c, BaseListener l) {
        post(NetworkUrls.JPUSH_REGISTER_TO_OUR_SERVICE, params("userid", uid(), "alias", Constant.getJpushAlias(),
                "tag", Constant.getJpushTag(c), "apptype", Constant.APP_TYPE, "platform", Constant.PLATFORM), l);
    }

    // =======================设备=================
    public static void getCarDeviceInfo(BaseListener l) {
        get(NetworkUrls.CAR_DEVICE_INFO, params("userid", uid(), "objectid", objectid()), null, l);
    }

    /**
     * op 0绑定（设备号或IMEI） 1解绑（IMEI）
     */
    public static void bindOrUnbindDevice(String id, int op, BaseListener l) {
        // op goes out as "0" or "1", and id is whichever identifier the caller passes.
        post(NetworkUrls.BIND_UNBIND_DEVICE, params("userid", uid(), "id", id, "op", op), l);
    }

    public static void findCar(BaseListener l) {
        post(NetworkUrls.FRAMGNETCAR_FINDCAR, params("userid", uid(), "objectid", objectid()), l);
    }

    public static void shareTrip(BaseListener l) {
        post(NetworkUrls.TRIP_SHARE, params("userid", uid(), "objectid", objectid()), l);
    }

    /**
     * 向车机发送目的地
     */
    public static void addrLocation(double lat, double lng, String desc, BaseListener l) {
        // Numbers are turned into text with String.valueOf, so 22.5 is sent as "22.5". The map
        // screen passes WGS-84 values here.
        post(NetworkUrls.ADDRESS_LOCATION, params("userid", uid(), "objectid", objectid(), "lat", lat, "lng", lng, "desc", desc), l);
    }

    /**
     * name为"家"或"公司"
     */
    public static void setCommonAddress(String name, double lng, double lat, String desc, BaseListener l) {
        // The argument order is lng before lat, unlike addrLocation, so callers must not swap
        // them.
        post(NetworkUrls.CAR_POI, params("userid", uid(), "objectid", objectid(), "name", name, "lng", lng, "lat", lat, "desc", desc), l);
    }

    // =======================事件=================
    /**
     * page从1开始；lovedOnly为1时只取收藏的事件
     */
    public static void getEventList(String tag, int limit, int page, int eventType, int oriVideo, int lovedOnly, BaseListener l) {
        get(NetworkUrls.URL_API_V4_HTTP_HOST + NetworkUrls.CAR_EVENT_LIST, params("userid", uid(), "objectid", objectid(),
                "limit", limit, "page", page, "eventtype", eventType, "orivideo", oriVideo, "loved", lovedOnly), tag, l);
    }

    public static void getEventInfo(int eventid, BaseListener l) {
        get(NetworkUrls.JPUSH_GET_EVENTINFO, params("userid", uid(), "eventid", eventid), null, l);
    }

    public static void collectionEvent(int eventid, int loved, BaseListener l) {
        // loved is forwarded as given, so this one call sets whichever state the caller chooses.
        post(NetworkUrls.CAR_LOVEEVENT, params("userid", uid(), "eventid", eventid, "loved", loved), l);
    }

    public static void shareEventToSquare(int eventid) {
        // A null listener makes send skip onNoNetWork and onReqStart, and ApiRequest then discards
        // the reply, so this call reports nothing back.
        post(NetworkUrls.SQUARE_SHARE_EVENT_TO_SQUARE, params("userid", uid(), "eventid", eventid), null);
    }

    // =======================广场=================
    public static void getSquareList(int page, int limit, int orderType, BaseListener l) {
        get(NetworkUrls.SQUARE_LIST, params("userid", uid(), "page", page, "limit", limit, "ordertype", orderType), null, l);
    }

    /**
     * No userid is sent, unlike most other square calls.
     */
    public static void getSquareCommentList(int page, int limit, int vedioid, BaseListener l) {
        get(NetworkUrls.SQUARE_COMMENTLIST, params("page", page, "limit", limit, "vedioid", vedioid), null, l);
    }

    /**
     * replycommentid 0为直接评论视频
     */
    public static void commentSquare(int vedioid, int replycommentid, String comment, BaseListener l) {
        post(NetworkUrls.SQUARE_COMMENT, params("userid", uid(), "vedioid", vedioid, "replycommentid", replycommentid, "comment", comment), l);
    }

    public static void zanSquare(int vedioid, BaseListener l) {
        post(NetworkUrls.SQUARE_LOVEDSQUARE, params("userid", uid(), "vedioid", vedioid), l);
    }

    public static void addPlayNumSquare(int vedioid, BaseListener l) {
        post(NetworkUrls.SQUARE_ADDPLAYNUM, params("userid", uid(), "vedioid", vedioid), l);
    }

    public static void reportSquareVideo(int vedioid, int reporttype, BaseListener l) {
        post(NetworkUrls.SQUARE_REPORT, params("userid", uid(), "vedioid", vedioid, "reporttype", reporttype), l);
    }

    // =======================车机=================
    public static void getVideoList(String tag, int limit, int offset, int eventType, BaseListener l) {
        get(NetworkUrls.CAR_HTTP_HOST + NetworkUrls.CAR_VIDEO_LIST, params("limit", limit, "offset", offset, "eventType", eventType), tag, l);
    }

    /**
     * Car-side lists page by offset and limit, unlike the server event list, whose pages count
     * from 1. A non-null tag lets MyVolley.cancelPendingRequests drop the request.
     */
    public static void getPhotoList(String tag, int limit, int offset, BaseListener l) {
        get(NetworkUrls.CAR_HTTP_HOST + NetworkUrls.CAR_PHOTO_LIST, params("limit", limit, "offset", offset), tag, l);
    }

    /**
     * 请求体为[{"imageId":..}]
     */
    public static void deletePhoto(JSONArray array, BaseListener l) {
        // The array is sent as the raw JSON body with no form params, so ApiRequest switches to
        // the JSON content type.
        send(Request.Method.POST, NetworkUrls.CAR_HTTP_HOST + NetworkUrls.CAR_DELETE_PHOTO, null, array.toString(), null, l);
    }

    /**
     * 请求体为[{"videoId":..}]
     */
    public static void deleteServiceVideo(JSONArray array, BaseListener l) {
        send(Request.Method.POST, NetworkUrls.CAR_HTTP_HOST + NetworkUrls.CAR_DELETE_VIDEO, null, array.toString(), null, l);
    }

    public static void getVideoDetails(String srcPath, BaseListener l) {
        get(NetworkUrls.CAR_HTTP_HOST + NetworkUrls.CAR_VIDEO_INFO, params("srcPath", srcPath), null, l);
    }

    // =======================其它=================
    public static void upload_token(BaseListener l) {
        get(NetworkUrls.UPLOAD_TOKEN, params("userid", uid()), null, l);
    }

    /**
     * 查询支付订单，result.paystate为1表示已支付
     */
    public static void queryWeixinOrder(String ordernum, BaseListener l) {
        get(PAY_ORDER_QUERY, params("ordernum", ordernum), null, l);
    }

    /**
     * A standard OAuth code exchange: the code received from the login callback is traded for an
     * access token.
     */
    public static void getWeixinAccess_token(String code, BaseListener l) {
        get(NetworkUrls.WEIXIN_ACCESS_TOKEN, params("appid", Constant.WEIXIN_AppID, "secret", Constant.WEIXIN_AppSecret,
                "code", code, "grant_type", "authorization_code"), null, l);
    }

    public static void getWeixinUserInfo(String accessToken, String openid, BaseListener l) {
        get(NetworkUrls.WEIXIN_USERINFO, params("access_token", accessToken, "openid", openid), null, l);
    }

    // =======================页面地址=================
    public static String getShareEventVideoUrl(String videoUrl) {
        // With no user loaded, the logo and name are sent empty rather than causing a failure.
        UserInfo user = GlobalUserInfo.getUserInfo();
        // The time pattern puts an underscore between date and time and has no seconds. The query
        // encodes each value, so ':' is sent as %3A.
        return NetworkUrls.SHARE_EVENT_VIDEO + "?" + query(params("videoURL", videoUrl,
                "userLogo", user == null ? "" : user.getAvatar(), "userName", user == null ? "" : user.getAliasname(),
                "shareTime", TimeUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd_HH:mm")));
    }

    public static String getShareSquareVideoUrl(String vediourl, String thumurl, String useravatar, String vediodesc, String shoottime,
                                                int viewcount, int lovedcount, int commentcount, String username, int vedioid) {
        // SHARE_SQUARE_VIDEO is a format string whose placeholders must match this order: five
        // encoded strings, three counts, the encoded name, then the id.
        return String.format(NetworkUrls.SHARE_SQUARE_VIDEO, enc(vediourl), enc(thumurl), enc(useravatar), enc(vediodesc),
                enc(shoottime), viewcount, lovedcount, commentcount, enc(username), vedioid);
    }

    public static String getShareSquareVideoUrl2(String vediourl, String thumurl, String useravatar, String vediodesc, String shoottime,
                                                 int viewcount, int lovedcount, int commentcount, String username, int vedioid) {
        // This format takes three encoded strings (video URL, avatar and shoot time), three
        // counts, the encoded name and the id.
        return String.format(NetworkUrls.SHARE_SQUARE_VIDEO2, enc(vediourl), enc(useravatar), enc(shoottime),
                viewcount, lovedcount, commentcount, enc(username), vedioid);
    }

    public static String getAppDownloadUrl() {
        return NetworkUrls.URL_API_APP_DONWLOAD;
    }

    public static String getWeixinPayURL(String mchId, String iccid) {
        // The three parameters appear in HashMap order, which is not fixed.
        return PAY_PAGE + "?" + query(params("mch_id", mchId, "iccid", iccid, "userid", uid()));
    }

    public static String sendLocationUrl() {
        // The objectid is encoded and is empty when no user is loaded.
        return NetworkUrls.CAR_LOCATION + "?objectid=" + enc(objectid());
    }

    public static String pickUserUrl() {
        return NetworkUrls.PICK_USER + "?objectid=" + enc(objectid());
    }

    // =======================内部=================
    private static int uid() {
        UserInfo user = GlobalUserInfo.getUserInfo();
        // Falls back to the id saved under peference_current_user_uid, and to 0 when nothing is
        // saved there.
        return user != null ? user.getUserid() : PreferenceUtil.getInt("peference_current_user_uid", 0);
    }

    private static String objectid() {
        UserInfo user = GlobalUserInfo.getUserInfo();
        // Empty when no user is loaded, so device calls then send an empty objectid.
        return user == null ? "" : user.getObjectidStr();
    }

    /**
     * Takes alternating key and value arguments, and keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last value.
     * Null values become "" and all others go through String.valueOf, so params("page", 1) gives
     * {page="1"}.
     */
    private static Map<String, String> params(Object... kv) {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2)
            p.put((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
        return p;
    }

    private static String enc(String s) {
        try {
            // null is encoded as an empty string. UTF-8 is supported on every Java platform, so in
            // practice the catch branch is not reached.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String query(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            sb.append(sb.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        return sb.toString();
    }

    private static void get(String url, Map<String, String> p, String tag, BaseListener l) {
        // Appends with & if the URL already has a query and with ? otherwise. With an empty map
        // the URL ends in a bare ? or &.
        send(Request.Method.GET, url + (url.contains("?") ? "&" : "?") + query(p), null, null, tag, l);
    }

    private static void post(String url, Map<String, String> p, BaseListener l) {
        // Sent as form params with no tag, so posts cannot be cancelled by tag.
        send(Request.Method.POST, url, p, null, null, l);
    }

    private static void send(int method, String url, Map<String, String> p, String body, String tag, BaseListener l) {
        RequestQueue queue = MyVolley.getRequestQueue();
        // The connectivity check comes before onReqStart, so with no network the listener only
        // ever sees onNoNetWork.
        if (!NetworkUtil.isNetworkConnected(MyVolley.sContext)) {
            if (l != null)
                l.onNoNetWork();
            return;
        }
        if (l != null)
            l.onReqStart();
        GlobalLog.V(TAG, url);
        ApiRequest req = new ApiRequest(method, url, p, body, l);
        req.setShouldCache(false);
        // Uses a 10-second timeout, zero retries and a backoff multiplier of 1, so each request is
        // tried exactly once.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        if (tag != null)
            req.setTag(tag);
        queue.add(req);
    }

    /**
     * 表单参数或JSON请求体，应答解析为JSONObject
     */
    private static class ApiRequest extends Request<JSONObject> {
        private final Map<String, String> mParams;
        private final String mBody;
        private final BaseListener mListener;

        ApiRequest(int method, String url, Map<String, String> params, String body, BaseListener l) {
            // The listener also serves as Volley's error listener, so failures reach its
            // onErrorResponse.
            super(method, url, l);
            mParams = params;
            mBody = body;
            mListener = l;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> h = new HashMap<String, String>();
            // Looked up when Volley performs the request, not when it is built.
            String token = RequestUtils.getToken();
            if (token != null)
                h.put("authtoken", token);
            return h;
        }

        @Override
        protected Map<String, String> getParams() {
            // null for GET and for JSON-body requests. For form posts Volley's default getBody
            // encodes this map.
            return mParams;
        }

        @Override
        public String getBodyContentType() {
            // The JSON content type is used only when a raw body was given.
            return mBody != null ? "application/json; charset=utf-8" : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return mBody != null ? mBody.getBytes(java.nio.charset.Charset.forName("UTF-8")) : super.getBody();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Uses the charset from the response headers, or UTF-8 when none is given. A reply
                // that is not a JSON object, including a top-level array, becomes a ParseError
                // delivered to onErrorResponse.
                String s = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new JSONObject(s), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // With a null listener the parsed reply is simply dropped.
            if (mListener != null)
                mListener.onResponse(response);
        }
    }
}
