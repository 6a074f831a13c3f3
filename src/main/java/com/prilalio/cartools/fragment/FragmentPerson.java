/*
 * Shows the signed-in user's nickname and round avatar from GlobalUserInfo, and sends taps on the
 * profile rows to other screens. On view creation it binds the rows, draws the cached login state,
 * then, if logged in, asks ApiClient for fresh profile data. UserInfoGetListener writes the reply
 * into the shared GlobalUserInfo object, redraws the header and saves the four fields to the local
 * database on a background thread. An EventBus subscription, registered in onCreate and removed in
 * onDestroy, redraws the header when refresh messages are posted. Most rows check login and device
 * binding before starting an activity.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.AboutActivity;
import com.prilalio.cartools.activity.AccountActivity;
import com.prilalio.cartools.activity.AddressManagerActivity;
import com.prilalio.cartools.activity.BrowserActivity;
import com.prilalio.cartools.activity.DeviceBindActivity;
import com.prilalio.cartools.activity.DeviceUnbindActivity;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.SimInfo;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.pay.PayActivity;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 */
public class FragmentPerson extends BaseFragment implements FragmentPagerChangedListener {
    /**
     * Root view inflated in onCreateView; every findViewById in initView goes through it, so
     * initView must run after inflation.
     */
    private View mConvertView;

    /**
     * Hosting activity, captured in onCreateView and used as the context for toasts in onClick.
     */
    private Context mContext;

    protected CustomActionBar mCustomActionBar;

    private TextView mTvNickname;
    private ImageView mIvHeader;

    /**
     * Built once in initView and shared by both branches of refreshView, so the logged-out clear
     * uses the same placeholder and rounding as a real avatar.
     */
    private DisplayImageOptions mOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy, so the subscription spans the fragment's whole
        // life, not just the life of its view.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_fragment_person, container, false);
        // Captured before initView because later click handling and toasts depend on it.
        mContext = getActivity();
        initView();
        return mConvertView;
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) mConvertView.findViewById(R.id.customactionbar);
        mCustomActionBar.setTitle("我的");

        // Each row sends its clicks to onClick below, which picks the action by view id.
        mConvertView.findViewById(R.id.rl_person_address_manager).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_person_file_manager).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_person_equipment_manager).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_person_more).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_person_recharge).setOnClickListener(this);
        mConvertView.findViewById(R.id.rl_account).setOnClickListener(this);

        mTvNickname = (TextView) mConvertView.findViewById(R.id.tv_nickname);
        mIvHeader = (ImageView) mConvertView.findViewById(R.id.iv_header);
        // The options must exist before refreshView, which hands them to the image loader.
        mOptions = createImageOptions();
        // Draws the cached state first so the header fills at once; refreshUserInfo then replaces
        // it when the server replies.
        refreshView();
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        // Logged-out users get no request, and the header keeps the login prompt set by
        // refreshView.
        if (GlobalUserInfo.islogin()) {
            ApiClient.getUserInfo(new UserInfoGetListener());
        }
    }

    private DisplayImageOptions createImageOptions() {
        // Transparent placeholders leave the avatar slot blank while loading, on an empty URI and
        // on failure; the corner radius is the header size dimension in pixels.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.transparent) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.color.transparent)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.color.transparent)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)  //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)  //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)//设置图片的解码类型
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.fragmentperson_header_size))).build();
        return options;
    }

    private void refreshView() {
        if (GlobalUserInfo.islogin()) {
            // Reads the shared user object on every call, so values written by UserInfoGetListener
            // appear on the next redraw.
            mTvNickname.setText(GlobalUserInfo.getUserInfo().getAliasname());
            // 设置图片
            ImageLoader.getInstance().displayImage(GlobalUserInfo.getUserInfo().getAvatar(), mIvHeader, mOptions);
        } else {
            mTvNickname.setText(getResources().getString(R.string.login));
            // An empty URI makes the loader show the empty-URI placeholder, which clears any
            // avatar left in the view from an earlier login.
            ImageLoader.getInstance().displayImage("", mIvHeader, mOptions);
        }
    }

    /**
     * Page changes need no action in this fragment; the method only meets the interface.
     */
    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click, before the id switch.
        super.onClick(v);

        Intent intent;
        switch (v.getId()) {
            case R.id.rl_account:
                // The same row opens the account screen for logged-in users and the login screen
                // for everyone else.
                if (GlobalUserInfo.islogin()) {
                    intent = new Intent(getActivity(), AccountActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.rl_person_recharge:
                // Recharge needs both a login and a bound device; each failed check shows its own
                // toast and returns without opening anything.
                if (!GlobalUserInfo.islogin()) {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
                    return;
                }
                if (!GlobalUserInfo.isBindDevice()) {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
                    return;
                }
                // SIM details come from a stored preference string; if it parses to null, the
                // toast asks the user to refresh the home page to fetch them.
                SimInfo simInfo = SimInfo.parse(PreferenceUtil.getString("peference_location_sim", ""));
                if (simInfo != null) {
                    intent = new Intent(getActivity(), BrowserActivity.class);
                    // The browser opens the recharge URL carried in the parsed SIM info.
                    intent.putExtra("url", simInfo.getPayRecURL());
                    startActivity(intent);
                } else {
                    ToastUtils.showMsg(getActivity(), "请您先刷新首页获取设备的SIM卡信息");
                }
                break;

            case R.id.rl_person_file_manager:
                // This row checks neither login nor binding. Stored SIM info only decides whether
                // the pay screen opens, while the pay URL is built from two fixed string
                // arguments.
                SimInfo simInfopay = SimInfo.parse(PreferenceUtil.getString("peference_location_sim", ""));
                if (simInfopay != null) {
                    String urlpay=  ApiClient.getWeixinPayURL("1300000000","8986000000000000000");
                    Intent payintent = new Intent(getActivity(), PayActivity.class);
                    payintent.putExtra("url", urlpay);
                    startActivity(payintent);
                } else {
                    ToastUtils.showMsg(getActivity(), "请您先刷新首页获取设备的SIM卡信息");
                }
                break;

            case R.id.rl_person_equipment_manager:
                // Without a login nothing opens. Unbound users go to the bind screen, and bound
                // users go to the unbind screen only if an IMEI is stored; otherwise a toast asks
                // for a home-page refresh.
                if (!GlobalUserInfo.islogin()) {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
                    return;
                }
                // 判断是否已绑定设备
                if (!GlobalUserInfo.isBindDevice()) {
                    intent = new Intent(getActivity(), DeviceBindActivity.class);
                    startActivity(intent);
                } else {
                    String imei = PreferenceUtil.getString("peference_location_imei", "");
                    if (!TextUtils.isEmpty(imei)) {
                        intent = new Intent(getActivity(), DeviceUnbindActivity.class);
                        startActivity(intent);
                    } else {
                        ToastUtils.showMsg(getActivity(), "请您先刷新首页获取设备的IMEI信息");
                    }
                }

                break;

            case R.id.rl_person_address_manager:
                // Address management has the same two checks as recharge, login and then a bound
                // device.
                if (!GlobalUserInfo.islogin()) {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
                    return;
                }

                if (!GlobalUserInfo.isBindDevice()) {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
                    return;
                }

                intent = new Intent(getActivity(), AddressManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_person_more:
                // The about row has no checks and opens for everyone.
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super balances the onCreate registration, so the bus holds no
        // reference to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Both known messages cause the same redraw from GlobalUserInfo; any other message is
        // ignored. A null message throws here, because equals is called on it.
        if (event.message.equals("event_message_refresh_userinfo")) { // 刷新用户信息
            refreshView();
        } else if (event.message.equals("event_message_refresh_main_pagers")) {
            refreshView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 with result code 100 is handled, by toasting the "result" extra;
        // every other combination is ignored.
        switch (requestCode) {
            case 200:
                if (resultCode == 100) {
                    Bundle bundle = data.getExtras();
                    ToastUtils.showMsg(getActivity(), bundle.getString("result"));
                }
                break;
        }
    }

    /**
     * 获取用户信息
     */
    private class UserInfoGetListener extends BaseListener {

        /**
         * Neither a missing network nor the request start changes the screen.
         */
        @Override
        public void onNoNetWork() {
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Errors are only logged, and the header keeps whatever refreshView last drew.
            GlobalLog.V("error", volleyError.getMessage());
        }

        @Override
        public void onReqStart() {
        }

        /**
         * 返回结果
         *
         * @param response
         */
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Only error code 0 is handled; any other code leaves the user object and the
                // header unchanged. All four fields are read before any is set, so a missing key
                // throws JSONException and aborts with nothing changed.
                int error = response.getInt("error");
                switch (error) {
                    case 0: //成功
                        JSONObject result = response.getJSONObject("result");
                        String name = result.getString("name");
                        String avatar = result.getString("avatar");
                        int sex = result.getInt("sex");
                        String city = result.getString("city");

                        // Changes the shared user object in place, so every reader of
                        // GlobalUserInfo sees the new profile.
                        GlobalUserInfo.getUserInfo().setAliasname(name);
                        GlobalUserInfo.getUserInfo().setAvatar(avatar);
                        GlobalUserInfo.getUserInfo().setSex(sex);
                        GlobalUserInfo.getUserInfo().setCity(city);

                        // The redraw happens before the database write, and that write runs on a
                        // background thread.
                        refreshView();
                        // 更新userinfo信息
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                Dao<UserInfo, Integer> dao = UserInfo.getDao();
                                UpdateBuilder<UserInfo, Integer> updateBuilder = dao.updateBuilder();

                                try {
                                    // Updates the row whose userid matches and writes only these
                                    // four columns. The values are read from GlobalUserInfo when
                                    // the task runs, not captured when the response arrives.
                                    updateBuilder.where().eq("userid", GlobalUserInfo.getUserInfo().getUserid());
                                    updateBuilder.updateColumnValue("aliasname", GlobalUserInfo.getUserInfo().getAliasname());
                                    updateBuilder.updateColumnValue("avatar", GlobalUserInfo.getUserInfo().getAvatar());
                                    updateBuilder.updateColumnValue("sex", GlobalUserInfo.getUserInfo().getSex());
                                    updateBuilder.updateColumnValue("city", GlobalUserInfo.getUserInfo().getCity());
                                    updateBuilder.update();
                                } catch (SQLException e) {
                                    // A failed update is printed and dropped; the in-memory
                                    // profile keeps the new values even if the stored row does
                                    // not.
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();
                        break;
                }
            } catch (JSONException e) {
                // A malformed reply is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }
}
