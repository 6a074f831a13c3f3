/*
 * Drives the car home screen: it fetches the bound device's info from the server, caches its
 * fields in preferences and fills the header, counters and data-usage bar, and it routes action
 * clicks to server requests, shares or other screens. One MainPageInfoListener serves every
 * request. mReqType decides how each callback is handled, and mReqStatus tracks whether a
 * device-info refresh is pending. A Wi-Fi broadcast receiver, registered from onStart to onStop,
 * watches for the car's hotspot and updates the connection status. A location client and a speech
 * recognizer run alongside, and EventBus messages trigger address reloads, dialog dismissal and
 * login re-checks.
 */
package com.prilalio.cartools.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.VolleyError;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.AddressManagerActivity;
import com.prilalio.cartools.activity.BaseActivity;
import com.prilalio.cartools.activity.DestinationOrderSearchActivity;
import com.prilalio.cartools.activity.LocationMonitorActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.DeviceInfo;
import com.prilalio.cartools.bean.NavigationInfo;
import com.prilalio.cartools.bean.SimInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.pay.PayActivity;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.JsonParser;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.ShareUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.DialogFindCarOrderSendSuccess;
import com.prilalio.cartools.widget.MGProgressDialog;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the declared callbacks, the fragment is the click listener for every view wired in
 * initView, and all of those clicks pass through onClick below.
 */
public class FragmentCar extends BaseFragment implements AMapLocationListener, SwipeRefreshLayout.OnRefreshListener, FragmentPagerChangedListener {

    private static final String TAG = FragmentCar.class.getSimpleName();
    /**
     * Codes stored in mReqType before each request. Because one listener serves every request, the
     * value set most recently decides how the next onReqStart, onResponse and progressDismiss
     * behave.
     */
    private static final int REQ_DEVICE_INFO = 0;
    private static final int REQ_ADDRESS_LOCATION = 1;
    private static final int REQ_TRIP_SHARE = 2;
    private static final int REQ_FIND_CAR = 3;
    protected CustomActionBar mCustomActionBar;
    private View mConvertView;
    private Context mContext;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mTvBrakeNum;
    private TextView mTvLockNum;
    private TextView mTvAddress;
    /**
     * Created and started in location(); destroyed only in onDestroy.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Single instance passed to every ApiClient call; it must exist before firstRefresh runs,
     * because firstRefresh can send a request immediately.
     */
    private MainPageInfoListener mMainPageInfoListener;
    /**
     * Null until the first successful device-info response. isclickable refuses most actions while
     * it is null, and every later successful refresh replaces it.
     */
    private DeviceInfo mDeviceInfo;
    // 当前请求状态：-1空闲，0首次自动刷新，1下拉刷新
    private int mReqStatus = -1;
    private TextView mTvConnectStatus;
    private TextView mTvDeviceName;
    private ImageView mIvConnectStatus;
    private ImageView mIvDeviceLogo;
    private WifiManager mWifiManager;
    private WifiStateReceiver mWifiStateReceiver;
    private TextView mTvLeftData;
    private DisplayImageOptions mOptions;
    /**
     * Starts as REQ_DEVICE_INFO, so a response that arrives before any click is handled as device
     * info.
     */
    private int mReqType = REQ_DEVICE_INFO;
    /**
     * Shared with the host activity, which must be a BaseActivity; it is shown for action requests
     * and dismissed in progressDismiss.
     */
    private MGProgressDialog mProgressDialog;
    /**
     * Shown when a find-car request succeeds and dismissed when the find-car push event arrives in
     * onMessageEvent.
     */
    private DialogFindCarOrderSendSuccess mDialogFindcar;
    private TextView mTvUnloginOrUnbind;
    private ImageView mIvLeftDataPercent;
    /**
     * Both warm dialogs are built lazily on first use and then reused.
     */
    private MGWarmDialog mConnectCarDialog;
    private MGWarmDialog mOpenWifiDialog;
    /**
     * Set to true when the open-Wi-Fi dialog is confirmed and to false when the connect-car dialog
     * is cancelled.
     */
    private boolean mShowConnectCarDialog = true;
    /**
     * Set to false when the open-Wi-Fi dialog is cancelled.
     */
    private boolean mShowOpenWifiDialog = true;

    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_fragment_car, container, false);
        // Order matters: initView binds mSwipeRefreshLayout and mContext, which firstRefresh and
        // later callbacks use, and initListener runs last because it may start the first network
        // request at once.
        initView();
        initSpeech();
        location();
        initListener();
        return mConvertView;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        connectToWifiOfCar();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }
    
    /**
     * Creates the shared response listener before firstRefresh, because onRefresh passes this
     * listener to ApiClient.
     */
    private void initListener() {
        mMainPageInfoListener = new MainPageInfoListener();
        
        // 首次初始化拉取设备信息
        firstRefresh();
    }

    /**
     * Without login and a bound device, pull-to-refresh is disabled and nothing is requested.
     * Otherwise an idle state (-1) becomes 0 and a request is sent. If a refresh is already
     * pending (0 or 1), nothing new starts, so calling this again from onMessageEvent cannot stack
     * requests.
     */
    private void firstRefresh() {
        if (!GlobalUserInfo.isLoginAndBindDevice()) {
            mSwipeRefreshLayout.forbiddenSlide(true);
        } else {
            mSwipeRefreshLayout.forbiddenSlide(false);
            mSwipeRefreshLayout.setRefreshing(false);
            
            if (mReqStatus == -1) {
                mReqStatus = 0;
                // autoRefresh shows the spinner, and onRefresh is then called directly. With
                // mReqStatus at 0, onRefresh sends the request without changing the status.
                mSwipeRefreshLayout.autoRefresh();
                onRefresh();
            }
        }
    }

    /**
     * The WifiManager fetched here is the one the receiver later uses for scan results, connection
     * info and re-enabling Wi-Fi.
     */
    private void connectToWifiOfCar() {
        // Wifi服务
        mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        
        // 注册WIFI状态变化、扫描结果、网络状态变化广播
        registerReceiver();
    }
    
    private void registerReceiver() {
        // Only these three actions are handled in WifiStateReceiver.onReceive; any other action
        // would reach its final assert branch.
        IntentFilter intentFilter = new IntentFilter();
        mWifiStateReceiver = new WifiStateReceiver();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mWifiStateReceiver, intentFilter);
    }
    
    private void unregisterReceiver() {
        // Unregisters the instance created by the most recent registerReceiver call.
        getActivity().unregisterReceiver(mWifiStateReceiver);
    }

    /**
     * The recognizer and the dialog share mInitListener, so an initialization failure of either
     * one shows the same toast. setParam configures the mIat object.
     */
    private void initSpeech() {
        mIat = SpeechRecognizer.createRecognizer(getActivity(), mInitListener);
        
        // 语音输入界面，上传语音至云端
        mIatDialog = new RecognizerDialog(getActivity(), mInitListener);
        
        setParam();
    }
    
    /**
    * 参数设置
    */
    public void setParam() {
        // Passing null for PARAMS clears earlier settings, so only the values set below apply.
        mIat.setParameter(SpeechConstant.PARAMS, null);
        // 设置引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        
        // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
        
        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        // The endpoint values below are in milliseconds: up to 4 s of silence is allowed before
        // speech starts, and 1 s of silence after speech ends recording. ASR_PTT "0" asks for
        // results without punctuation.
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter(SpeechConstant.VAD_BOS, "4000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter(SpeechConstant.VAD_EOS, "1000");
        
        // 设置听写结果是否带标点符号
        mIat.setParameter(SpeechConstant.ASR_PTT, "0");
    }
    
    /**
     * Requests continuous high-accuracy fixes with address data every 30 * 1000 = 30000 ms. Each
     * fix goes to onLocationChanged, which stores only the city.
     */
    private void location() {
        // 初始化定位
        mLocationClient = new AMapLocationClient(getActivity());
        // 设置定位回调监听
        mLocationClient.setLocationListener(this);
        // 初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // 设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        // 设置是否只定位一次
        mLocationOption.setOnceLocation(false);

        // 设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);

        // 设置定位间隔,单位毫秒
        mLocationOption.setInterval(30 * 1000);
        // 给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mLocationClient.startLocation();
    }
    
    private void initView() {
        mCustomActionBar = (CustomActionBar) mConvertView.findViewById(R.id.customactionbar);
        
        mCustomActionBar.setTitle("汽车");
        // mContext is kept for the toasts, preferences and WifiUtils calls made later from
        // listeners and receivers.
        mContext = getActivity();
        
        // Borrows the host activity's progress dialog, so the activity hosting this fragment must
        // be a BaseActivity.
        mProgressDialog = ((BaseActivity)getActivity()).mProgressDialog;
        
        mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout)mConvertView.findViewById(R.id.swiprefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mIvLeftDataPercent = (ImageView)mConvertView.findViewById(R.id.iv_fragmentcar_leftdata_percent);
        
        // Each view registered with setOnClickListener(this) is dispatched by id in onClick; an id
        // missing from its switch falls through to default and does nothing.
        mConvertView.findViewById(R.id.rl_fragmentcar_search).setOnClickListener(this);
        mTvAddress = (TextView) mConvertView.findViewById(R.id.tv_fragmentcar_address);
        mConvertView.findViewById(R.id.iv_fragmentcar_void_search).setOnClickListener(this);
        
        mTvConnectStatus = (TextView)mConvertView.findViewById(R.id.tv_fragmentcar_mirror_status);
        mTvDeviceName = (TextView)mConvertView.findViewById(R.id.tv_fragmentcar_mirror_name);
        mIvDeviceLogo = (ImageView)mConvertView.findViewById(R.id.iv_fragmentcar_logo);
        
        mTvBrakeNum = (TextView)mConvertView.findViewById(R.id.tv_fragmentcar_emergencybrake_num);
        mTvLockNum = (TextView)mConvertView.findViewById(R.id.tv_fragmentcar_lockvideo_num);
        mTvLeftData = (TextView)mConvertView.findViewById(R.id.tv_fragmentcar_leftdata_amount);
        mIvConnectStatus = (ImageView)mConvertView.findViewById(R.id.iv_fragmentcar_mirror_status);
        
        mConvertView.findViewById(R.id.iv_fragmentcar_drivingshare).setOnClickListener(this);
        mConvertView.findViewById(R.id.iv_fragmentcar_locationsend).setOnClickListener(this);
        mConvertView.findViewById(R.id.iv_fragmentcar_pickup).setOnClickListener(this);
        mConvertView.findViewById(R.id.iv_fragmentcar_gohome).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_fragmentcar_gohome).setOnClickListener(this);
        mConvertView.findViewById(R.id.iv_fragmentcar_gocompany).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_fragmentcar_gocompany).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_fragmentcar_exchange).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_fragmentcar_address).setOnClickListener(this);
        mConvertView.findViewById(R.id.iv_fragmentcar_findcar).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_lockvideo).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_emergencybrake).setOnClickListener(this);
        mConvertView.findViewById(R.id.tv_fragmentcar_mirror_status).setOnClickListener(this);
        mConvertView.findViewById(R.id.iv_fragmentcar_mirror_status).setOnClickListener(this);
        mConvertView.findViewById(R.id.tv_fragmentcar_mirror_name).setOnClickListener(this);
        mTvUnloginOrUnbind = (TextView)mConvertView.findViewById(R.id.tv_unlogin_or_unbind);
        
        mOptions = ImageUtils.getOptions(R.drawable.ic_default_device_logo);
        
        // Sets the initial connection label from the current network; WifiStateReceiver updates it
        // later when the network state changes.
        if (WifiUtils.isConnectToCar(mContext)) {
            mTvConnectStatus.setText(R.string.connected_to_car_success);
            mIvConnectStatus.setImageResource(R.drawable.ic_fragmentcar_mirror_linked);
        } else {
            mTvConnectStatus.setText(R.string.unconnect_to_car);
            mIvConnectStatus.setImageResource(R.drawable.ic_fragmentcar_mirror_unlinked);
        }
        
        mDialogFindcar = new DialogFindCarOrderSendSuccess(getActivity());
        
        // Restores the name and logo cached by the last successful device-info response, so the
        // header shows the device before the network answers.
        mTvDeviceName.setText(PreferenceUtil.getString("peference_device_name", " "));
        ImageLoader.getInstance().displayImage(PreferenceUtil.getString("peference_device_icon", ""), mIvDeviceLogo, mOptions);
        
        // Runs after the cache restore, so an unbound state clears the restored name, logo and
        // address again.
        checkLogin();
    }
    
    /**
     * Shows the lock-video and emergency-brake counters only when the user is logged in and has a
     * bound device. The hint line checks login first, so a logged-out user sees the login hint
     * even if binding is also missing.
     */
    private void checkLogin() {
        // 是否登录和绑定设备
        if (GlobalUserInfo.isLoginAndBindDevice()) {
            mConvertView.findViewById(R.id.rl_lockvideo).setVisibility(View.VISIBLE);
            mConvertView.findViewById(R.id.fragmentcar_num_dividline).setVisibility(View.VISIBLE);
            mConvertView.findViewById(R.id.rl_emergencybrake).setVisibility(View.VISIBLE);
        } else {
            mConvertView.findViewById(R.id.rl_lockvideo).setVisibility(View.GONE);
            mConvertView.findViewById(R.id.fragmentcar_num_dividline).setVisibility(View.GONE);
            mConvertView.findViewById(R.id.rl_emergencybrake).setVisibility(View.GONE);
            
            // 当前未绑定设备状态下 将缓存中的设备取消
            mTvDeviceName.setText("");
            ImageLoader.getInstance().displayImage("", mIvDeviceLogo, mOptions);
            mTvAddress.setText("");
        }
        
        if(!GlobalUserInfo.islogin()) {
            mTvUnloginOrUnbind.setVisibility(View.VISIBLE);
            mTvUnloginOrUnbind.setText(getResources().getString(R.string.unlogin_notify));
        } else if(!GlobalUserInfo.isBindDevice()) {
            mTvUnloginOrUnbind.setVisibility(View.VISIBLE);
            mTvUnloginOrUnbind.setText(getResources().getString(R.string.unbind_fragmentcar_notify));
        } else {
            mTvUnloginOrUnbind.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
            return;
        } else if(!GlobalUserInfo.isBindDevice()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
            return;
        }
        
        switch (v.getId()) {
        // Posts the event-list refresh with argument 0 (the brake entry below uses 3) and then
        // moves MainActivity's pager to page 1, so the host activity must be a MainActivity.
        case R.id.rl_lockvideo:
            // 重要信息加锁
            // 通知界面跳转
            EventBus.getDefault().post(new MessageEvent("event_message_refresh_eventlist", 0));
            ((MainActivity)getActivity()).mViewPager.setCurrentItem(1);
            break;
        case R.id.rl_emergencybrake:
            // 紧急刹车
            // 通知界面跳转
            EventBus.getDefault().post(new MessageEvent("event_message_refresh_eventlist", 3));
            ((MainActivity)getActivity()).mViewPager.setCurrentItem(1);
            break;
        case R.id.rl_fragmentcar_exchange:
            // 续费界面
            if (isclickable()) {
                // Reads the SIM record cached by the last device-info response. If none is cached,
                // no pay screen opens, but the analytics event below is still sent.
                SimInfo simInfopay = SimInfo.parse(PreferenceUtil.getString("peference_location_sim", ""));
                if (simInfopay != null) {
                    String urlpay = ApiClient.getWeixinPayURL("YOUR_WEIXIN_MCH_ID", simInfopay.getIccid());
                    Intent payintent = new Intent(getActivity(), PayActivity.class);
                    payintent.putExtra("url", urlpay);
                    startActivity(payintent);
                }
                MobclickAgent.onEvent(mContext, "data_traffic_query");
            }
            break;
        case R.id.rl_fragmentcar_address:
            // 地址监控
            if (isclickable()) {
                // The monitor page gets a URL that carries the current user's object id as its
                // objectid query value.
                Intent intent = new Intent(mContext, LocationMonitorActivity.class);
                intent.putExtra("url", "http://api.carservice.example/znml/h5/wxpage/tracks/monitor.aspx?objectid=" +
                        GlobalUserInfo.getUserInfo().getObjectidStr());
                startActivity(intent);
                MobclickAgent.onEvent(mContext, "location_monitor");
            }
            break;
        case R.id.rl_fragmentcar_search:
            // 搜索框
            startActivity(new Intent(getActivity(), DestinationOrderSearchActivity.class));
            MobclickAgent.onEvent(mContext, "book_navigation_search");
            break;
        case R.id.iv_fragmentcar_void_search:
            // Clears segments left from an earlier voice session so they do not prefix the new
            // text. The listener is attached again on each open.
            mIatResults.clear();
            // 显示听写对话框
            mIatDialog.setListener(mRecognizerDialogListener);
            mIatDialog.show();
            MobclickAgent.onEvent(mContext, "book_navigation_voice_search");
            break;
        case R.id.iv_fragmentcar_gohome:
        case R.id.rl_fragmentcar_gohome:
            // 回家
            if (isclickable()) {
                // With no saved home address, the user is sent to the address manager. Otherwise
                // the coordinates go to the server, and mReqType is set first so onReqStart shows
                // the sending dialog and onResponse shows the server's reason.
                NavigationInfo home = mDeviceInfo.getPoi_home();
                if (home == null || home.isEmpty()) {
                    startActivity(new Intent(mContext, AddressManagerActivity.class));
                } else {
                    mReqType = REQ_ADDRESS_LOCATION;
                    ApiClient.addrLocation(home.getLat(), home.getLng(), home.getDesc(), mMainPageInfoListener);
                }
                MobclickAgent.onEvent(mContext, "book_navigation_gohome");
            }
            break;
        case R.id.iv_fragmentcar_gocompany:
        case R.id.rl_fragmentcar_gocompany:
            // 去公司
            if (isclickable()) {
                // Same flow as the home branch, using the company address.
                NavigationInfo company = mDeviceInfo.getPoi_company();
                if (company == null || company.isEmpty()) {
                    startActivity(new Intent(mContext, AddressManagerActivity.class));
                } else {
                    mReqType = REQ_ADDRESS_LOCATION;
                    ApiClient.addrLocation(company.getLat(), company.getLng(), company.getDesc(), mMainPageInfoListener);
                }
                
                MobclickAgent.onEvent(mContext, "book_navigation_gocompany");
            }
            break;
        case R.id.iv_fragmentcar_findcar:
            // 找车
            if (isclickable()) {
                // When this request succeeds, onResponse shows mDialogFindcar.
                mReqType = REQ_FIND_CAR;
                ApiClient.findCar(mMainPageInfoListener);
                MobclickAgent.onEvent(mContext, "find_car");
            }
            break;
        case R.id.iv_fragmentcar_drivingshare:
            // 行程分享
            if (isclickable()) {
                // The response's result.trackurl is shared from onResponse.
                mReqType = REQ_TRIP_SHARE;
                ApiClient.shareTrip(mMainPageInfoListener);
                MobclickAgent.onEvent(mContext, "driving_share");
            }
            break;
        case R.id.iv_fragmentcar_locationsend:
            // 位置发送
            if (isclickable()) {
                // Shares an ApiClient URL directly without a server request, so mReqType and the
                // progress dialog are left unchanged.
                ShareUtils.getInstance(mContext).shareUrlToWeiXin(ApiClient.sendLocationUrl(), 
                        getResources().getString(R.string.location_share_title),
                        getResources().getString(R.string.location_share_des), 0);
                MobclickAgent.onEvent(mContext, "location_send");
            }
            break;
        case R.id.iv_fragmentcar_pickup:
            // 接人送人
            if (isclickable()) {
                ShareUtils.getInstance(mContext).shareUrlToWeiXin(ApiClient.pickUserUrl(), 
                        getResources().getString(R.string.pickuser_share_title),
                        getResources().getString(R.string.pickuser_share_des), 0);
                MobclickAgent.onEvent(mContext, "pick_up");
            }
            break;

        default:
            break;
        }
    }
    // 仅在没有进行中的请求且已获取设备信息时可点击
    private boolean isclickable() {
        // mReqStatus only leaves -1 during a device-info refresh, so these actions are blocked
        // while a refresh is pending and until the first refresh has filled mDeviceInfo.
        return mReqStatus == -1 && mDeviceInfo != null;
    }
    // 语音听写UI
    private RecognizerDialog mIatDialog;
    /**
     * Each partial or final recognition result goes to printResult, where isLast marks the final
     * one. Any error only shows a retry toast.
     */
    private RecognizerDialogListener mRecognizerDialogListener=new RecognizerDialogListener() {
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            printResult(results,isLast);
        }
        @Override
        public void onError(SpeechError error) {
            Toast.makeText(getContext(), "识别有误，请重试", Toast.LENGTH_SHORT).show();
        }
    };
    // 语音听写对象
    private SpeechRecognizer mIat;
    /**
     * Logs the init code and shows a toast for any code other than ErrorCode.SUCCESS.
     */
    private InitListener mInitListener=new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                Toast.makeText(getActivity(), "初始化失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Each segment is stored under its "sn" value in the LinkedHashMap, so segments keep their
     * arrival order and a repeated sn replaces its earlier text in place. All stored texts are
     * joined with no separator; for example, sn 1 "go" and sn 2 "home" give "gohome". Only the
     * final result opens the destination search with that text under "key".
     */
    private void printResult(RecognizerResult results, boolean isLast) {
        String text = JsonParser.parseIatResult(results.getResultString());
        
        String sn = null;
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            // optString returns an empty string when "sn" is absent. If the JSON cannot be parsed,
            // sn stays null, which LinkedHashMap also accepts as a key.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        mIatResults.put(sn, text);
        
        StringBuffer resultBuffer = new StringBuffer();
        for(String key : mIatResults.keySet()){
            resultBuffer.append(mIatResults.get(key));
            GlobalLog.V(TAG,mIatResults.get(key));
        }
        
        if (isLast) {
            // 最后的结果，跳转到目的地搜索
            Intent intent = new Intent(getActivity(), DestinationOrderSearchActivity.class);
            intent.putExtra("key", resultBuffer.toString());
            startActivity(intent);
        }
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location client that location() started; the EventBus registration from
        // onCreate is released next.
        mLocationClient.onDestroy();
        
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // An error code of 0 marks a successful fix. Only the city is cached, and each 30-second
        // update overwrites it.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                // 定位成功回调信息，设置相关消息
                PreferenceUtil.commitString("peference_location_city", amapLocation.getCity());
            }
        }
    }
    
    @Override
    public void onRefresh() {
        mReqType = REQ_DEVICE_INFO;
        if (mReqStatus == -1) {
            mReqStatus = 1;
            executeRequest();
        } else if (mReqStatus == 0) {
            executeRequest();
        }
    }

    @Override
    protected void executeRequest() {
        // The BaseFragment hook that the refresh path uses; it always requests device info through
        // the shared listener.
        ApiClient.getCarDeviceInfo(mMainPageInfoListener);
    }
    /**
     * Callbacks are routed by mReqType as it stands when they arrive. Each callback first checks
     * that the fragment is added and not being removed, because the UI and getResources work below
     * needs an attached fragment.
     */
    private class MainPageInfoListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            if (FragmentCar.this != null && FragmentCar.this.isAdded() && !FragmentCar.this.isRemoving()) {
                progressDismiss();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (FragmentCar.this != null && FragmentCar.this.isAdded() && !FragmentCar.this.isRemoving()) {
                progressDismiss();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            if (FragmentCar.this != null && FragmentCar.this.isAdded() && !FragmentCar.this.isRemoving()) {
                try {
                    // error 0 means success and is routed by request type; any other code only
                    // toasts the server's reason. A missing "error" or "reason" field throws
                    // JSONException and is handled as a failed request.
                    int error = response.getInt("error");
                    String reason = response.getString("reason");
                    
                    switch (error) {
                    case 0:
                        
                        switch (mReqType) {
                        case REQ_DEVICE_INFO: // 获取车辆信息
                            
                            // A device-info response is applied only while a refresh is pending (0
                            // or 1); with the status at -1 it is ignored.
                            switch (mReqStatus) {
                            case 0:
                            case 1:
                                JSONObject result = response.getJSONObject("result");
                                mReqStatus = -1;
                                mDeviceInfo = DeviceInfo.parseJson(result);

                                // These cached values feed initView on the next launch, the pay
                                // click (SIM) and the address reload in onMessageEvent (home and
                                // company).
                                PreferenceUtil.commitString("peference_device_icon", mDeviceInfo.getLogo());
                                PreferenceUtil.commitString("peference_device_name", mDeviceInfo.getModel());
                                
                                if (mDeviceInfo.getPoi_home() != null) {
                                    PreferenceUtil.commitString("peference_location_home", mDeviceInfo.getPoi_home().getJson());
                                }
                                
                                if (mDeviceInfo.getPoi_company() != null) {
                                    PreferenceUtil.commitString("peference_location_COMPANY", mDeviceInfo.getPoi_company().getJson());
                                }
                                
                                if (mDeviceInfo.getSim() != null) {
                                    PreferenceUtil.commitString("peference_location_sim", mDeviceInfo.getSim().getJson());
                                }
                                if (!TextUtils.isEmpty(mDeviceInfo.getImei())) {
                                    PreferenceUtil.commitString("peference_location_imei", mDeviceInfo.getImei());
                                }

                                // Cached and displayed values now both come from the newly parsed
                                // mDeviceInfo.
                                refreshView();
                                break;

                            default:
                                break;
                            }
                            
                            break;
                        case REQ_ADDRESS_LOCATION: // 发送导航地址
                            // The server's reason text is the only confirmation shown to the user
                            // that the address was sent.
                            ToastUtils.showMsg(mContext, reason);
                            break;
                        case REQ_TRIP_SHARE: // 行程分享
                            JSONObject result = response.getJSONObject("result");
                            ShareUtils.getInstance(mContext).shareUrlToWeiXin(result.getString("trackurl"), 
                                    getResources().getString(R.string.trip_share_title),
                                    getResources().getString(R.string.trip_share_des), 0);
                            break;
                        case REQ_FIND_CAR:
                            mDialogFindcar.show();
                            break;
                        default:
                            break;
                        }
                        
                        break;

                    default:
                        ToastUtils.showMsg(mContext, reason);
                        break;
                    }
                    
                    // Runs after every handled response, including nonzero error codes, so the
                    // spinner or dialog closes and mReqStatus returns to -1.
                    progressDismiss();
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response takes the same path as a network error: the UI is
                    // closed and the request-error toast is shown.
                    onErrorResponse(new VolleyError());
                }
            }
        }

        // 关闭刷新动画或进度框，并复位请求状态
        private void progressDismiss() {
            // The device-info refresh closes the swipe animation, while the action requests close
            // the progress dialog. mReqStatus is always reset to -1, which makes isclickable true
            // again (once mDeviceInfo exists) and lets the next refresh start.
            switch (mReqType) {
            case REQ_DEVICE_INFO:
                mSwipeRefreshLayout.refreshClose();
                break;

            case REQ_ADDRESS_LOCATION:
            case REQ_TRIP_SHARE:
            case REQ_FIND_CAR:
                mProgressDialog.dismiss();
                break;

            default:
                break;
            }
            mReqStatus = -1;
        }

        @Override
        public void onReqStart() {
            // A device-info refresh already shows the swipe spinner, so only the action requests
            // show the progress dialog; find-car and address use the "sending" text, and trip
            // share uses the generic one.
            if (FragmentCar.this != null && FragmentCar.this.isAdded() && !FragmentCar.this.isRemoving()) {
                switch (mReqType) {
                case REQ_DEVICE_INFO:
                    break;
                case REQ_ADDRESS_LOCATION:
                case REQ_FIND_CAR:
                    mProgressDialog.setMessage(getResources().getString(R.string.order_sending));
                    mProgressDialog.show();
                    break;
                    
                case REQ_TRIP_SHARE:
                    mProgressDialog.setMessage(getResources().getString(R.string.reqing));
                    mProgressDialog.show();
                    break;
    
                default:
                    break;
                }
            }
        }
        
    }
    private void setConnectStatus() {
        // Takes the gateway of the current Wi-Fi network as the car's host address, then stores it
        // in preferences and in WifiUtils so other code can reach the car.
        String mGatewayIP = WifiUtils.getGatewayIP(mWifiManager);
        mTvConnectStatus.setText(R.string.connected_to_car_success);
        mIvConnectStatus.setImageResource(R.drawable.ic_fragmentcar_mirror_linked);
        
        PreferenceUtil.commitString("peference_car_wifi_address", mGatewayIP);
        WifiUtils.setCarHostAddress(mGatewayIP);
    }

    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
        
    }

    /**
     * Receives the three Wi-Fi actions registered in registerReceiver.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)) {
                case WifiManager.WIFI_STATE_DISABLING:
                    GlobalLog.V(TAG, "WIFI_STATE_CHANGED_ACTIONwifi disabling");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    GlobalLog.V(TAG, "WIFI_STATE_CHANGED_ACTIONwifi disabled");
                    // Wi-Fi is switched back on as soon as it reports disabled, so scanning for
                    // the car hotspot can continue.
                    mWifiManager.setWifiEnabled(true);
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    GlobalLog.V(TAG, "WIFI_STATE_CHANGED_ACTIONwifi enabling");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    GlobalLog.V(TAG, "WIFI_STATE_CHANGED_ACTIONwifi enabled");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    GlobalLog.V(TAG, "WIFI_STATE_CHANGED_ACTIONwifi unknown");
                    break;
                default:
                    assert false;
                    break;
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // 查询到可用的wifi
                GlobalLog.V(TAG, "SCAN_RESULTS_AVAILABLE_ACTIONwifi scanned");
                List<ScanResult> scanresults = mWifiManager.getScanResults();
                // Stops at the first scan result whose SSID exactly equals the car's hotspot name.
                // connectToHotPot then decides whether to connect.
                for (ScanResult scanResult : scanresults) {
                    if (scanResult.SSID.equals("PrilalioCarDV")) {
                        // 扫描到车载wifi，尝试连接
                        connectToHotPot();
                        break;
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A CONNECTED state re-checks whether the network is the car's. The same success
                // event is posted in both branches, and only the car branch records the gateway
                // address. DISCONNECTED always marks the car as unconnected.
                switch (networkInfo.getState()) {
                case CONNECTED:
                    GlobalLog.V(TAG, "NETWORK_STATE_CHANGED_ACTIONwifi connected");
                    WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
                    GlobalLog.V(TAG, "NETWORK_STATE_CHANGED_ACTIONwifi wifiinfo:" + wifiinfo.getSSID());
                    if (!WifiUtils.isConnectToCar(mContext)) {
                        mTvConnectStatus.setText(R.string.unconnect_to_car);
                        mIvConnectStatus.setImageResource(R.drawable.ic_fragmentcar_mirror_unlinked);
                        
                        EventBus.getDefault().post(new MessageEvent("event_message_connect_wifi_success"));
                        
                    } else {
                        setConnectStatus();
                        
                        EventBus.getDefault().post(new MessageEvent("event_message_connect_wifi_success"));
                    }
                    break;
                case CONNECTING:
                    GlobalLog.V(TAG, "NETWORK_STATE_CHANGED_ACTIONwifi connecting");
                    break;
                case DISCONNECTING:
                    GlobalLog.V(TAG, "NETWORK_STATE_CHANGED_ACTIONwifi disconnecting");
                    break;
                case DISCONNECTED:
                    GlobalLog.V(TAG, "NETWORK_STATE_CHANGED_ACTIONwifi disconnected");
                    
                    mTvConnectStatus.setText(R.string.unconnect_to_car);
                    mIvConnectStatus.setImageResource(R.drawable.ic_fragmentcar_mirror_unlinked);
                    
                    break;
                case SUSPENDED:
                    GlobalLog.V(TAG, "NETWORK_STATE_CHANGED_ACTIONwifi suspended");
                    break;
                case UNKNOWN:
                    GlobalLog.V(TAG, "NETWORK_STATE_CHANGED_ACTIONwifi unknown");
                    break;
                default:
                    assert false;
                    break;
                }
            } else {
                assert false;
            }
        }

    }
    
    private void showOpenWifiDialog() {
        // Built once and reused. Confirming enables Wi-Fi and sets mShowConnectCarDialog to true;
        // cancelling sets mShowOpenWifiDialog to false.
        if (mOpenWifiDialog == null) {
            mOpenWifiDialog = new MGWarmDialog(getActivity())
                    .setTitle(getResources().getString(R.string.open_wifi))
                    .setContent(getResources().getString(R.string.open_wifi_des))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {

                        @Override
                        public void onConfirmClickListener() {
                            
                            mShowConnectCarDialog = true;
                            
                            // 打开Wifi
                            mWifiManager.setWifiEnabled(true);
                        }

                        @Override
                        public void onCancelClickListener() {
                            mShowOpenWifiDialog = false;
                        }
                    });
        }
        
        // The isShowing check keeps repeated calls from stacking the same dialog.
        if (!mOpenWifiDialog.isShowing()) {
            mOpenWifiDialog.setConfirmText(getResources().getString(R.string.confirm)).show();
        }
    }
    
    private void connectToHotPot() {
        // Skips the connection when the phone is already on the car's Wi-Fi or when the
        // "peference_wifi_connect_test" preference is true.
        if (!WifiUtils.isConnectToCar(mContext) && !PreferenceUtil.getBoolean("peference_wifi_connect_test", false)) {
            WifiUtils.connectToHotPot(getActivity(), "PrilalioCarDV", "YOUR_CAR_WIFI_PASSWORD");
        }
    }
    
    private void showConnectToCarDialog() {
        // Built once and reused. Confirming connects straight to the car hotspot; cancelling sets
        // mShowConnectCarDialog to false.
        if (mConnectCarDialog == null) {
            mConnectCarDialog = new MGWarmDialog(getActivity())
                    .setTitle(getResources().getString(R.string.connect_car_wifi))
                    .setContent(getResources().getString(R.string.connect_car_wifi_des))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {

                        @Override
                        public void onConfirmClickListener() {
                            
                            // 连接Wifi
                            WifiUtils.connectToHotPot(getActivity(), "PrilalioCarDV", "YOUR_CAR_WIFI_PASSWORD");
                        }

                        @Override
                        public void onCancelClickListener() {
                            mShowConnectCarDialog = false;
                        }
                    });
        }
        
        if (!mConnectCarDialog.isShowing()) {
            mConnectCarDialog.setConfirmText(getResources().getString(R.string.confirm)).show();
        }
    }
    /**
     * Counts are concatenated with "" so setText gets text; an int argument would select the
     * resource-id overload. Data amount and indicator are updated only when a SIM record exists.
     */
    private void refreshView() {
        mTvDeviceName.setText(mDeviceInfo.getModel());
        ImageLoader.getInstance().displayImage(mDeviceInfo.getLogo(), mIvDeviceLogo, mOptions);
        mTvBrakeNum.setText(mDeviceInfo.getBrake_video()+"");
        mTvLockNum.setText(mDeviceInfo.getSos_video()+"");
        mTvAddress.setText(mDeviceInfo.getPosition());
        
        if (mDeviceInfo.getSim() != null) {
            // The remaining data amount is shown with an "M" suffix, and the usage bar then
            // animates to match it.
            mTvLeftData.setText(mDeviceInfo.getSim().getRemainder() + "M");
            animationLeftData();
        }
    }
    // 按已用流量比例移动剩余流量指示图
    private void animationLeftData() {
        int screenwidth = Tools.getScreenWidth(mContext);
        
        SimInfo info = mDeviceInfo.getSim();
        // The bar offset is the used share of the SIM's total. For example, total 1000 and
        // remainder 250 give 0.75; on a 1080-pixel screen that is 810, and the view's left edge
        // animates from 0 to 810 over 2000 ms. If total and remainder are both 0, the division
        // yields NaN and the int cast gives 0.
        double leftmarginpercent = (info.getTotal() - info.getRemainder())/(info.getTotal()*1.0);
        
        int leftmargin = (int) (screenwidth * leftmarginpercent);
        
        ObjectAnimator.ofInt(mIvLeftDataPercent, "left", new int[]{0, leftmargin}).setDuration(2000).start();
    }
    
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("event_message_refresh_mainpage_location")) {
            // 地址更新
            mDeviceInfo.setPoi_home(NavigationInfo.parse(PreferenceUtil.getString("peference_location_home", "")));
            mDeviceInfo.setPoi_company(NavigationInfo.parse(PreferenceUtil.getString("peference_location_COMPANY", "")));
        } else if (event.message.equals("event_message_received_findcar_push")) {
            // 收到找车推送
            mDialogFindcar.dismiss();
        } else if (event.message.equals("event_message_refresh_main_pagers")) {
            // 刷新登录状态与设备信息
            checkLogin();
            firstRefresh();
        }
    }
}
