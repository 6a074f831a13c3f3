/*
 * Holds the network addresses the app calls, as string constants with no methods or state beyond
 * them. Most API endpoints are built by appending a path to the HTTPS API host, and some are bare
 * names or fixed pages with no shared base. The share templates take String.format arguments,
 * while several other constants expect the caller to append a query or id.
 */
package com.prilalio.cartools.api;

public class NetworkUrls {
    /**
     * Unlike every other field, this and the next one are not final, so other code can reassign
     * them at runtime. This host also ends in an API path, while the file host below stops at the
     * port root.
     */
    public static  String CAR_HTTP_HOST = "http://192.168.43.1:2016/prilalio.api/";
    public static  String CAR_HTTP_HOST_FILE = "http://192.168.43.1:2016/";


    /**
     * 用户信息接口 用户登录 新增 修改
     */
    public static final String URL_API_V4_HTTP_HOST_BASE = "http://api.vehicle-service.example/";
    /**
     * Endpoint constants below join this base with a path, so SMS_VERIFY becomes the host followed
     * by smsverify. Because both parts are compile-time constants, the joined value is fixed when
     * the class is compiled.
     */
    public static final String URL_API_V4_HTTP_HOST = "https://api.vehicle-service.example/znml/api/";
    public static final String URL_API_APP_DONWLOAD = "http://d.vehicle-service.example/znml";
    //发送验证码
    public static final String SMS_VERIFY = URL_API_V4_HTTP_HOST + "smsverify";
    //用户注册接口
    public static final String USER_REGISTER = URL_API_V4_HTTP_HOST + "userregister";
    //用户登录接口
    public static final String USER_LOGIN = URL_API_V4_HTTP_HOST + "userlogin";

    //用户设置密码
    public static final String USER_SET_PASSWORD = URL_API_V4_HTTP_HOST + "UserSetPassword";
    /**
     * The path has its own car_device segment under the API base.
     */
    public static final String CAR_DEVICE_INFO = URL_API_V4_HTTP_HOST + "car_device/devicebyapphome";
    //用户信息上传
    public static final String UPLOAD_USERINFO = URL_API_V4_HTTP_HOST + "car_userinfo";
    //用户信息获取
    public static final String USER_INFO = URL_API_V4_HTTP_HOST + "userinfo";
    //绑定/解绑设备
    public static final String BIND_UNBIND_DEVICE = URL_API_V4_HTTP_HOST + "car_device/deviceopt";
    //上传token
    public static final String UPLOAD_TOKEN = "http://open.upload-service.example/api/v1/uploadtoken?sbuck=znml&idealtime=3600";
    //事件列表
    public static final String CAR_EVENT_LIST = "car_DownladEvent";

    //向服务器注册推送
    public static final String JPUSH_REGISTER_TO_OUR_SERVICE = URL_API_V4_HTTP_HOST + "submsg";
    //通过推送的事件编号拿到事件具体信息
    public static final String JPUSH_GET_EVENTINFO = URL_API_V4_HTTP_HOST + "Car_GetEvent";

    /**
     * Another endpoint built by appending to the API base.
     */
    public static final String FRAMGNETCAR_FINDCAR = URL_API_V4_HTTP_HOST + "ImageCmd";
    /**
     * Every query value is fixed in the string, and the content value is already percent-encoded.
     */
    public static final String SHARE_APP = "http://api.vehicle-service.example/znml/H5/videoShare/vedioShare.aspx?videoURL=http://media.cdn.example/FgE2g_7apptr5Sg4tJ4u4GaIf15L&userLogo=http://pic.images.example/avatar.png&userName=demo&shareTime=2016-06-13_16:50&content=%E8%A7%86%E9%A2%91%E6%92%AD%E6%94%BE";

    //视频广场分享
    public static final String SHARE_SQUARE_VIDEO = "http://api.vehicle-service.example/znml/H5/squreList/squreInfoDetails.html?videourl=%s&thumurl=%s&useravatar=%s&commentcontent=%s&shoottime=%s&viewcount=%s&lovedcount=%s&msgcount=%s&username=%s&videoid=%s";
    /**
     * Takes eight %s arguments in this order, with no thumurl or commentcontent slot, against ten
     * for the template above. Nothing in the template encodes the values.
     */
    public static final String SHARE_SQUARE_VIDEO2 = "http://api.vehicle-service.example/znml/H5/squreList/squreInfoDetails.html?videourl=%s&useravatar=%s&shoottime=%s&viewcount=%s&lovedcount=%s&msgcount=%s&username=%s&videoid=%s";
    //平台事件广场（用户分享事件到事件广场）
    public static final String SQUARE_SHARE_EVENT_TO_SQUARE = URL_API_V4_HTTP_HOST + "Car_GetEventShare";
    /**
     * The same page as SHARE_APP but with no query string, so the caller must add the parameters.
     */
    public static final String SHARE_EVENT_VIDEO = "http://api.vehicle-service.example/znml/H5/videoShare/vedioShare.aspx";
    //删除图片
    public static final String CAR_DELETE_PHOTO = "deleteImage";
    /**
     * Like the other bare names here, this has no host, so the caller supplies the base.
     */
    public static final String CAR_PHOTO_LIST = "imagelist";
    //删除
    public static final String CAR_DELETE_VIDEO = "deletevideo";
    public static final String CAR_VIDEO_LIST = "videolist";
    public static final String CAR_VIDEO_INFO = "videoinfo";
    /**
     * No trailing slash, so any appended path must begin with a slash.
     */
    public static final String PAY_BASE_URL = "http://open.pay-service.example";

    /**
     * WeChat OAuth endpoints with no query, so the caller adds the parameters.
     */
    public static final String WEIXIN_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static final String WEIXIN_USERINFO = "https://api.weixin.qq.com/sns/userinfo";


    /**
     * Another endpoint built on the API base.
     */
    public static final String TRIP_SHARE = URL_API_V4_HTTP_HOST + "car_tripshare";

    /**
     * These pages are outside the api path, under the h5 tree.
     */
    public static final String PICK_USER = "http://api.vehicle-service.example/znml/h5/wxpage/navigation/Pickusers.aspx";
    public static final String CAR_LOCATION = "http://api.vehicle-service.example/znml/h5/wxpage/navigation/CarLocation.aspx";

    /**
     * This run of endpoints all share the API base.
     */
    public static final String SQUARE_LOVEDSQUARE = URL_API_V4_HTTP_HOST + "Car_LovedSqure";
    public static final String SQUARE_COMMENT = URL_API_V4_HTTP_HOST + "Car_SqureComment";
    public static final String SQUARE_COMMENTLIST = URL_API_V4_HTTP_HOST + "Car_getSqureVedioCommentList";
    public static final String SQUARE_LIST = URL_API_V4_HTTP_HOST + "Car_getSqureList";
    public static final String SQUARE_ADDPLAYNUM = URL_API_V4_HTTP_HOST + "Car_SqureVedioView";
    public static final String SQUARE_REPORT = URL_API_V4_HTTP_HOST + "Car_SqureVedioReport";
    public static final String ADDRESS_LOCATION = URL_API_V4_HTTP_HOST + "AddrLocation";
    public static final String CAR_LOVEEVENT = URL_API_V4_HTTP_HOST + "Car_LoveEvent";
    public static final String CAR_POI = URL_API_V4_HTTP_HOST + "car_poi";
    /**
     * Ends with objectid=, so the id is appended directly; an id of 7 gives the URL ending in
     * objectid=7.
     */
    public static final String CAR_TRACK = "http://api.vehicle-service.example/znml/h5/wxpage/tracks/monitor.aspx?objectid=";

}
