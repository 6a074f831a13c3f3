/*
 * Collects the app's shared constants in one static holder: the car unit's Wi-Fi SSID, activity
 * request codes, keys for locally stored values, event-bus message keys, statistics event names,
 * third-party app keys and relative cache folder paths. Every field is final, so the values are
 * the only state shared. The two static methods build push alias and tag strings at call time.
 * getJpushAlias reads the current user from GlobalUserInfo on each call, so it returns the alias
 * of whichever user is held at that moment.
 */
package com.prilalio.cartools.util;

import android.content.Context;

import com.prilalio.cartools.GlobalUserInfo;

public class Constant {
	

	public static final String WIFI_SSID = "PrilalioCarDV";//Wi-Fi服务连接到的ssid
	public static final String WIFI_SHAREDKEY = "YOUR_WIFI_SHARED_KEY";//Wi-Fi秘密共享的密钥
	public static final int APP_TYPE = 105;
	public static final String PLATFORM = "android";

	/**
	 * Three request codes, 1001 to 1003, one for each file fragment named; the code that starts
	 * the screen and the code that reads its result must use the same constant.
	 */
	public static final int STARTACTIVITY_REQUESTCODE_FRAGMENTCLOUDFILEPAGER2_TO_BATCH = 1001;
	public static final int STARTACTIVITY_REQUESTCODE_FRAGMENTFILELOCAL2_TO_BATCH = 1002;
	public static final int STARTACTIVITY_REQUESTCODE_FRAGMENTFILEDOWNLOAD2_TO_BATCH = 1003;
	/**
	 * These take the same numbers, 1001 to 1003, as the three batch request codes above, so the
	 * two groups cannot be told apart by value alone.
	 */
	public static final int INTENT_START_ACTIVITY_DEVICEBINDACTIVITY = 1001;
	public static final int INTENT_START_ACTIVITY_LOGIN = 1002;
	public static final int INTENT_START_RESTART_MAINPAGER = 1003;


	public static final int SQUARE_COMMENT_WORD_NUMBER_LIMIT = 140;//广场评论字数限制



	public static final String MG_APP_KEY_FOR_PAY = "YOUR_PAY_APP_KEY";//支付用到的KEY

	/**
	 * 微信支付
	 * */
	public static final String WEIXIN_PAY_PARTNERID = "YOUR_WEIXIN_PAY_PARTNER_ID";//商户号
	public static final String WEIXIN_PAY_MIYAO = "YOUR_WEIXIN_PAY_SECRET";//秘钥


	/**
	 * 极光推送
	 * */
	public static final String JPUSH_APPKEY = "YOUR_JPUSH_APP_KEY";
	/**
	 * 得到极光推送的别名
	 * 格式为mg_znml_+用户ID
	 *
	 * */
	public static String getJpushAlias(){
		// Built fresh on each call and not cached: for a user id of 42 it returns mg_znml_42, and
		// once GlobalUserInfo holds a different user, the next call gives that user's alias.
		return "mg_znml_"+GlobalUserInfo.getUserInfo().getUserid();
	}
	/**
	 * 得到极光推送的tag
	 * 格式为mg_znml_+版本号
	 *
	 */
	public static String getJpushTag(Context cxt){
		// The version code comes from Tools.getAppVersionCode for the given context and is
		// appended as text, so a returned 7 gives mg_znml_7.
		return "mg_znml_"+Tools.getAppVersionCode(cxt);
	}



	/**
	 * 存储数据到本地的key
	 * */
	public static final String PREFERENCE_LOCATION_SIM = "peference_location_sim";//上次使用的sim卡
	/**
	 * Data is saved and read back under these exact strings, so changing a value, including its
	 * peference_ spelling, leaves anything stored under the old key out of reach.
	 */
	public static final String PREFERENCE_LOCATION_IMEI = "peference_location_imei";//上次使用的imei
	public static final String PREFERENCE_CAR_WIFI_ADDRESS = "peference_car_wifi_address";//车机的wifi地址
	public static final String PREFERENCE_DEVICE_ICON = "peference_device_icon";//设备图标
	public static final String PREFERENCE_DEVICE_NAME = "peference_device_name";//设备名称
	public static final String PREFERENCE_CURRENT_USER_UID = "peference_current_user_uid";//当前使用者的uid
	public static final String PREFERENCE_MAINACTIVITY_ISCURRENT = "peference_mainactivity_iscurrent";//当前Activity是不是MainActivity
	public static final String PREFERENCE_LOCATION_HOME = "peference_location_home";//家坐标
	/**
	 * Unlike the other keys, this value keeps an upper-case COMPANY, and string keys are
	 * case-sensitive, so it must stay exactly as written to find saved company coordinates.
	 */
	public static final String PREFERENCE_LOCATION_COMPANY = "peference_location_COMPANY";//公司坐标
	public static final String PREFERENCE_LOCATION_CITY= "peference_location_city";
	public static final String PREFERENCE_FIRST_USE_APP = "peference_first_use_app";//是否是第一次使用
	public static final String PREFERENCE_LAST_CLEAR_VIDEO_CUT_THUMBNAIL_FILE = "peference_last_clear_video_cut_thumbnail_file";//上次清空视频裁剪缩略图的文件夹
	public static final String PREFERENCE_WIFI_CONNECT_TEST = "peference_wifi_connect_test";//测试连接wifi






	/**
	 * EventBus 消息的key
	 *
	 * */

	//EventBus :刷新事件列表、事件详情
	public static final String EVENT_MESSAGE_REFRESH_EVENTLIST = "event_message_refresh_eventlist";
	/**
	 * Each event-bus key is a plain string, so one key differs from another only by its value;
	 * every value in this group is distinct, and a new key must not reuse one.
	 */
	public static final String EVENT_MESSAGE_UNCOLLECTION_EVENT = "event_message_uncollection_event";

	/**
	 * Several values differ slightly from their names, such as EVENT_MESSAGE_REFRESH_MAIN_PAGES
	 * ending in pagers, or VIEDO and the lower-case video appearing only in names, so compare
	 * against the constant rather than a retyped string.
	 */
	public static final String EVENT_MESSAGE_RECEIVED_FINDCAR_PUSH = "event_message_received_findcar_push";

	//EventBus :刷新我信息
	public static final String EVENT_MESSAGE_REFRESH_UERINFO = "event_message_refresh_userinfo";

	//EventBus :刷新主页内三个fragment
	public static final String EVENT_MESSAGE_REFRESH_MAIN_PAGES = "event_message_refresh_main_pagers";

	//EventBus :选中的文件信息发送给UploadFileActivity
	public static final String EVENT_MESSAGE_SELECT_LOCAL_PHOTO = "event_message_select_local_photo";

	//EventBus :任务管理中下载任务取消
	public static final String EVENT_MESSAGE_DELETE_DOWNLOAD_FILE = "event_message_delete_download_file";
	//EventBus :任务管理中下载任务完成
	public static final String EVENT_MESSAGE_NEW_DOWNLOAD_FILE = "event_message_new_download_file";



	//EventBus :删除本地文件 fragmentFileLocal
	public static final String EVENT_MESSAGE_DELETE_LOCAL_FILE = "event_message_delete_local_file";
	//EventBus :删除云端文件 fragmentCloudFilePager
	public static final String EVENT_MESSAGE_DELETE_SERVICE_FILE = "event_message_delete_service_file";


	//EventBus :下载文件成功
	public static final String EVENT_MESSAGE_DOWNLOAD_FILE_SUCCESS = "event_message_download_file_success";


	//EventBus ：接收车机推送图片事件
	public static final String EVENT_MESSAGE_JPUSH_IMAGE_EVENT = "event_message_jpush_image_event";
	//EventBus ：接收车机推送视频事件
	public static final String EVENT_MESSAGE_JPUSH_video_EVENT = "event_message_jpush_video_event";

	//EventBus ：分享事件
	public static final String EVENT_MESSAGE_SHARE_EVENT = "event_message_share_event";

	//微信支付成功
	public static final String EVENT_MESSAGE_WEIXIN_PAY_SUCCESS = "event_message_weixin_pay_success";

	//广场＝＝》＝＝》如果回到详情页刷新赞的总数
	public static final String EVENT_MESSAGE_SQUARE_DETAIL_ZAN_SUCCESS = "event_message_square_detail_zan_success";
	//广场＝＝》如果回到详情页刷新评论的总数
	public static final String EVENT_MESSAGE_SQUARE_DETAIL_COMMENT_SUCCESS = "event_message_square_detail_comment_success";

	//广场＝＝》详情页点击播吧点了播放键，回到详情列表页，点亮播放键
	public static final String EVENT_MESSAGE_SQUARE_DETAIL_PALY = "event_message_square_detail_play";


	/**
	 * 切割视频成功
	 * */
	public static final String EVENT_MESSAGE_CUT_VIDEO_SUCCESS = "event_message_cut_video_success";
	//更新切割下来的缩略图
	public static final String EVENT_MESSAGE_CUT_VIDEO_PHOTO_SUCCESS = "event_message_cut_video_photo_success";
	//本地视频下切图切割完成
	public static final String EVENT_MESSAGE_LOCAL_VIEDO_THUMBPIC_CUT_FINISH = "event_message_local_video_thumbpic_cut_finish";


	//车机热点连接成功
	public static final String EVENT_MESSAGE_CONNECT_WIFI_SUCCESS = "event_message_connect_wifi_success";

	//刷新首页地图定位
	public static final String EVENT_MESSAGE_REFRESH_MAINPAGE_LOCATION = "event_message_refresh_mainpage_location";



	/**
	 * 友盟用到的Key
	 * */
	//事件界面
	public static final String EVENT_STATISTIC_EVENT_VIDEO_PLAY="event_video_play";//事件界面视频播放
	/**
	 * Each statistics value is its constant name lower-cased, with the EVENT_STATISTIC_ prefix
	 * removed, e.g. EVENT_STATISTIC_EVENT_SHARE gives event_share.
	 * EVENT_STATISTIC_DATA_TRAFFICE_QUERY breaks the pattern: its value is spelled
	 * data_traffic_query.
	 */
	public static final String EVENT_STATISTIC_EVENT_COLLECTION="event_collection";//事件收藏
	public static final String EVENT_STATISTIC_EVENT_UNCOLLECTION="event_uncollection";//事件取消收藏
	public static final String EVENT_STATISTIC_EVENT_SHARE="event_share";//事件分享
	public static final String EVENT_STATISTIC_EVENT_DETAIL_LOOK="event_detail_look";//事件详情浏览
	public static final String EVENT_STATISTIC_DATA_TRAFFICE_QUERY="data_traffic_query";//查询流量使用情况


	//主界面
	public static final String EVENT_STATISTIC_LOCATION_MONITOR="location_monitor";//开启车辆位置监控
	public static final String EVENT_STATISTIC_LOCATION_SEND="location_send";//开启手机位置发送给设备
	public static final String EVENT_STATISTIC_DRIVING_SHARE="driving_share";//开车分享
	public static final String EVENT_STATISTIC_FIND_CAR="find_car";//寻找爱车
	public static final String EVENT_STATISTIC_PICK_UP="pick_up";//车帮手：代驾、洗车、加油、违章


	//离线导航界面
	public static final String EVENT_STATISTIC_BOOK_NAVIGATION_SEARCH="book_navigation_search";//搜索目的地按钮
	public static final String EVENT_STATISTIC_BOOK_NAVIGATION_SEND="book_navigation_send";//监控设备发送目的地或发送路线给设备按钮
	public static final String EVENT_STATISTIC_BOOK_NAVIGATION_GOHOME="book_navigation_gohome";//回家按钮
	public static final String EVENT_STATISTIC_BOOK_NAVIGATION_GOCOMPANY="book_navigation_gocompany";//去公司按钮
	public static final String EVENT_STATISTIC_BOOK_NAVIGATION_VOICE_SEARCH="book_navigation_voice_search";//语音搜索按钮


	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";//QQ登录KEY
	public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";//微博分享KEY
	public static final String WEIXIN_AppID ="YOUR_WEIXIN_APP_ID";//微信分享KEY
	public static final String WEIXIN_AppSecret = "YOUR_WEIXIN_APP_SECRET";//微信分享秘钥


	//圈子文件保存到本地
	public static final String FILE_PHOTO_CACH = "/prilalio/cartools/image";//图片缓存地址
	/**
	 * Each cache path starts with a slash and has none at the end, so joining it after a root
	 * directory needs no extra separator, while a file name needs one.
	 */
	public static final String FILE_VIDEO_CACH = "/prilalio/cartools/video";//视频缓存地址
	/**
	 * Both thumbnail folders sit inside FILE_VIDEO_CACH, so anything that walks or deletes the
	 * video folder recursively also reaches them.
	 */
	public static final String FILE_VIDEO_THUMB_NAIL_CACH = "/prilalio/cartools/video/image";//视频缩略图缓存地址
	/**
	 * This folder is also nested under FILE_VIDEO_THUMB_NAIL_CACH, so emptying that thumbnail
	 * folder recursively empties this one as well.
	 */
	public static final String FILE_VIDEO_THUMB_NAIL_CACH_FOR_CUT = "/prilalio/cartools/video/imagecut";//视频截图截取的缩略图缓存地址，时刻要清空这个地址下的所有文件

	//平台上传的文件保存到本地
	public static final String FILE_TEMP_IMAGE_CACH = "/prilalio/cartools/tempimage";//图片缓存地址
	/**
	 * The two temp folders are siblings of the image and video folders, not nested in them, so
	 * clearing those leaves temp files in place.
	 */
	public static final String FILE_TEMP_VIDEO_CACH = "/prilalio/cartools/tempvideo";//点击视频直接播放的流媒体保存的路径



}
