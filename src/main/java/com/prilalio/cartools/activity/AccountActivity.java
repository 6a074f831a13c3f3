/*
 * Shows the signed-in user's nickname, sex, city and avatar from GlobalUserInfo and lets the user
 * change them. One bottom popup serves both the avatar-source choice and the sex choice, with
 * mPopType deciding what its two rows mean. A tap records the choice in mFlag, and the handler
 * acts on it only after the slide-out animation ends. Sex and city changes go through
 * ApiClient.updateUserInfo with ChangeUserInfoListener, which on success reloads the user through
 * UserInfoChangListener. That listener posts a refresh event that onEvent turns into refreshView,
 * and the EventBus registration made in onCreate is removed in onDestroy.
 */
package com.prilalio.cartools.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bigkoo.pickerview.OptionsPickerView;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.CityInfo;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.SoftInputUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.AccountQuitPopupWindow;
import com.prilalio.cartools.widget.CustomActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户
 */
public class AccountActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener,
												View.OnTouchListener,AccountQuitPopupWindow.OnAccountQuitPopupClickListener{

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The crop
	 * screen is started with code 10, which neither branch there handles.
	 */
	private static final int REQUEST_PIC_FROM_CAMREA = 2;
	private static final int REQUEST_PIC_FROM_ALBUM = 4;

	private ImageView mIvHeader;
	private TextView mTvNickname;
	private TextView mTvSex;
	private TextView mTvCity;

	// 弹窗选项：3 = 相册/男，4 = 相机/女，-1 = 取消
	private int mFlag = -1;
	/**
	 * Chooses what the shared popup's rows mean. onClick sets it before showing the popup, and the
	 * handler reads it after the popup closes.
	 */
	private static final int POP_HEADER = 0;
	private static final int POP_SEX = 1;
	private int mPopType = POP_HEADER;

	/**
	 * Created once in initPhotoPickPopupWindow and reused for both the avatar and the sex choice.
	 */
	private PopupWindow photoPicerPopupWindow;
	private View photoPickerView;
	private View photoPickerMainView;
	private TextView tv_from_camera, tv_from_local_album, tv_select_cancel;
	/**
	 * Slide-in and slide-out animations for the popup's panel. The end of the slide-out animation
	 * drives the handler.
	 */
	private Animation footerApperAnim;
	private Animation footerDisapperAnim;
	private AccountQuitPopupWindow mAccountQuitPopupWindow;

	/**
	 * Provinces, each holding its own city list. It is filled in onPostExecute and stays empty
	 * until the asset has been parsed.
	 */
	private ArrayList<CityInfo> mCitys;
	private UserInfoChangListener mUserInfoChangListener;
	private ChangeUserInfoListener mChangeUserInfoListener;
	private OptionsPickerView pvOptions;
	/**
	 * Second picker column, kept parallel to mCitys: index i holds the city list of mCitys.get(i).
	 */
	private ArrayList<ArrayList<CityInfo>> options2Items = new ArrayList<>();
	private DisplayImageOptions mOptions;
	private View mRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		// The inflated root is kept as the anchor for showAtLocation of both popups.
		mRootView = getLayoutInflater().inflate(R.layout.activity_account,null);
		setContentView(mRootView);

		// initView builds the popups and calls refreshView, initCitys starts the background parse,
		// and initListener creates the listeners. The listeners are read only from click and
		// picker callbacks, which run after onCreate returns.
		initView();

		initCitys();

		initListener();
	}

	private void initListener() {

		mUserInfoChangListener = new UserInfoChangListener();
		mChangeUserInfoListener = new ChangeUserInfoListener();

	}

	/**
	 * 初始化城市列表
	 */
	private void initCitys() {
		mCitys = new ArrayList<>();

		new AsyncTask<Void, Void, ArrayList<CityInfo>>() {

			@Override
			protected ArrayList<CityInfo> doInBackground(Void... params) {
				// Reads the asset "chinesecitys" as a JSON array of objects, each with a "name"
				// and a "city" array of named objects.
				String jsonstr = FileUtils.getFromAssets(mContext, "chinesecitys");
				ArrayList<CityInfo> citiys = new ArrayList<CityInfo>();
				try {
					JSONArray array = new JSONArray(jsonstr);
					for(int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						String name = obj.getString("name");
						// Entries named "其他" are skipped at both levels, so the picker lists only
						// the remaining names.
						if(name.equals("其他")) {
							continue;
						}
						CityInfo info = new CityInfo();
						// The CityInfo is added before it is filled. Its city list is set by
						// reference, so later adds to subcitiys show up in it.
						citiys.add(info);
						info.setName(name);
						ArrayList<CityInfo> subcitiys = new ArrayList<CityInfo>();
						info.setCitys(subcitiys);

						JSONArray subArray = obj.getJSONArray("city");
						for(int j = 0; j < subArray.length(); j++) {
							String subname = subArray.getJSONObject(j).getString("name");
							if(subname.equals("其他")) {
								continue;
							}
							CityInfo subinfo = new CityInfo();
							subcitiys.add(subinfo);
							subinfo.setName(subname);
						}

					}


				} catch (JSONException e) {
					e.printStackTrace();
				}

				return citiys;
			}

			@Override
			protected void onPostExecute(ArrayList<CityInfo> citys) {
				// Runs on the main thread. It replaces the contents in place so that the mCitys
				// reference used by onClick stays the same.
				mCitys.clear();
				mCitys.addAll(citys);

				options2Items.clear();
				for(int i = 0; i < mCitys.size(); i++) {
					options2Items.add(mCitys.get(i).getCitys());
				}

				// The picker is created only here, so pvOptions stays null, and city clicks do
				// nothing, until parsing finishes.
				pvOptions = new OptionsPickerView<CityInfo>(AccountActivity.this);
				pvOptions.setPicker(mCitys, options2Items, true);

				pvOptions.setTitle("选择城市");
				pvOptions.setCyclic(false, false, false);
				//监听确定选择按钮
				pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						//返回的分别是三个级别的选中位置
						String cityname = options2Items.get(options1).get(option2).getPickerViewText();

						// Sends a request only when the picked name differs from the stored city.
						// Picking the current city again sends nothing.
						if(!GlobalUserInfo.getUserInfo().getCity().equals(cityname)) {
							UserInfo userinfo = GlobalUserInfo.getUserInfo();
							mChangeUserInfoListener.setReqType(ChangeUserInfoListener.REQ_LOCATION);
							// The id, alias, sex and all other fields are taken unchanged from the
							// cached user and the fourth argument is null, so only the city
							// argument carries the new value.
							ApiClient.updateUserInfo(mContext,userinfo.getUserid(),userinfo.getAliasname(),null,userinfo.getSex(),cityname,mChangeUserInfoListener);
						}

					}

				});
			}
		}.execute();
	}

	private void initView() {
		mCustomActionBar = (CustomActionBar)findViewById(R.id.customactionbar);
		mCustomActionBar.setOnMenuClickListener(this);
		mCustomActionBar.setTitle("我的账户");
		mCustomActionBar.setHomeButtonEnabled(true);

		mTvNickname = (TextView)findViewById(R.id.tv_nickname);
		mTvSex = (TextView)findViewById(R.id.tv_sex);
		mTvCity = (TextView)findViewById(R.id.tv_city);
		mIvHeader = (ImageView)findViewById(R.id.iv_header);




		// Keeps the reset-password row only when the username is exactly 11 digits, for example
		// "12345678901". Any other username hides the row and its divider.
		if(!GlobalUserInfo.getUserInfo().getUsername().matches("^\\d{11}$")) {
			findViewById(R.id.rl_reset_password).setVisibility(View.GONE);
			findViewById(R.id.last_dividline).setVisibility(View.GONE);
		}

		findViewById(R.id.rl_nickname).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		findViewById(R.id.rl_header).setOnClickListener(this);
		findViewById(R.id.rl_reset_password).setOnClickListener(this);
		findViewById(R.id.rl_sex).setOnClickListener(this);
		findViewById(R.id.rl_city).setOnClickListener(this);


		initPhotoPickPopupWindow();

		mAccountQuitPopupWindow = new AccountQuitPopupWindow(mContext);
		mAccountQuitPopupWindow.setOnAccountQuitPopupClickListener(this);

		// mOptions must exist before refreshView, because displayImage reads it.
		mOptions = createImageOptions();
		refreshView();
	}

	/**
	 * 获取加载头像的设置
	 */
	private DisplayImageOptions createImageOptions() {
		// Uses a transparent placeholder while loading, for an empty URI and on failure. Images
		// are cached in memory and on disk, and corners are rounded with a radius equal to the
		// avatar-size dimension.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.transparent)
				.showImageForEmptyUri(R.color.transparent)
				.showImageOnFail(R.color.transparent)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.account_header_size)))
				.build();
		return options;
	}

	private void initPhotoPickPopupWindow() {
		footerApperAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_in);
		footerDisapperAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_out);
		footerDisapperAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Does not close the popup directly. It posts message 7777, so the dismiss and the
				// chosen action run only after the slide-out has played.
				mHandler.sendEmptyMessage(7777);
			}
		});

		photoPickerView = getLayoutInflater().inflate(R.layout.layout_popup_photo_picker, null);
		// Touches that reach the popup's root view go to onTouch, which treats them as a cancel.
		photoPickerView.setOnTouchListener(this);
		photoPickerMainView = photoPickerView.findViewById(R.id.ll_photo_picker_wrapper);
		tv_from_camera = (TextView) photoPickerView.findViewById(R.id.tv_from_camera);
		tv_from_local_album = (TextView) photoPickerView.findViewById(R.id.tv_from_local_album);
		tv_select_cancel = (TextView) photoPickerView.findViewById(R.id.tv_select_cancel);
		tv_from_camera.setOnClickListener(this);
		tv_from_local_album.setOnClickListener(this);
		tv_select_cancel.setOnClickListener(this);

		// Fills the screen so that touches beside the panel land on photoPickerView. A background
		// drawable is set together with outside-touchable so the window can be dismissed by
		// outside touches.
		photoPicerPopupWindow = new PopupWindow(photoPickerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		photoPicerPopupWindow.setFocusable(true);
		photoPicerPopupWindow.setOutsideTouchable(true);
		photoPicerPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}




	private void refreshView() {
		UserInfo userInfo = GlobalUserInfo.getUserInfo();
		mTvNickname.setText(userInfo.getAliasname());

		int sex = userInfo.getSex();
		// Sex codes: 0 is female, 1 is male and 2 is unknown. Any other value leaves the previous
		// text in place.
		switch(sex){
			case 0:
				mTvSex.setText("女");
				break;
			case 1:
				mTvSex.setText("男");
				break;
			case 2:
				mTvSex.setText("未知");
				break;
		}

		mTvCity.setText(userInfo.getCity());

		// Loads the avatar URL into the header view with the rounded display options.
		ImageLoader.getInstance().displayImage(GlobalUserInfo.getUserInfo().getAvatar(),mIvHeader,mOptions);
	}

	@Override
	public void onMenuClick(int menuId) {
		// Only the back icon is handled, and it closes the screen.
		switch(menuId){
			case R.id.iv_customactionbar_back:
				finish();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.rl_nickname:
				Intent intent = new Intent(mContext,ChangeUserNameActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_logout:
				// Logout only shows the confirmation popup. onQuitClick performs the logout.
				mAccountQuitPopupWindow.showAtLocation(mRootView);
				break;
			case R.id.rl_header:
				// Avatar mode: the album row and the camera row are relabelled from string
				// resources.
				mPopType = POP_HEADER;
				tv_from_local_album.setText(getResources().getString(R.string.pick_from_album));
				tv_from_camera.setText(getResources().getString(R.string.pick_from_camera));
				photoPicerPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
				photoPickerMainView.startAnimation(footerApperAnim);
				SoftInputUtils.hideSoftInput(this);
				break;
			case R.id.tv_from_camera:
				// Each row only records the choice and starts the slide-out. The handler does the
				// work: 4 means camera (or female), 3 means album (or male) and -1 means cancel.
				mFlag = 4;
				photoPickerMainView.startAnimation(footerDisapperAnim);
				break;
			case R.id.tv_from_local_album:
				mFlag = 3;
				photoPickerMainView.startAnimation(footerDisapperAnim);
				break;
			case R.id.tv_select_cancel:
				mFlag = -1;
				photoPickerMainView.startAnimation(footerDisapperAnim);
				break;
			case R.id.rl_reset_password:
				Intent resetPwdIntent = new Intent(mContext,PasswordReSetActivity.class);
				startActivity(resetPwdIntent);
				break;
			case R.id.rl_sex:
				mPopType = POP_SEX;
				// Sex mode: the album row reads male (flag 3, sent as sex 1) and the camera row
				// reads female (flag 4, sent as sex 0).
				tv_from_local_album.setText("男");
				tv_from_camera.setText("女");
				photoPicerPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
				photoPickerMainView.startAnimation(footerApperAnim);
				SoftInputUtils.hideSoftInput(this);
				break;
			case R.id.rl_city:
				// Null until the city list has loaded, so taps before then are ignored.
				if(pvOptions != null) {
					pvOptions.show();

					// Scans every province for the user's current city to preselect the wheels. If
					// nothing matches, the picker's default position is kept.
					for(int i = 0; i < mCitys.size(); i++) {
						List<CityInfo> infos = mCitys.get(i).getCitys();
						for(int j = 0; j < infos.size(); j++) {
							CityInfo info = infos.get(j);
							if(info.getName().equals(GlobalUserInfo.getUserInfo().getCity())) {
								pvOptions.setSelectOptions(i, j);
								break;
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Handles message 7777, which is sent when the slide-out animation ends.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
				case 7777:
					// Dismisses the popup first, then acts on mFlag. A flag of -1 matches no case,
					// so a cancel only closes the popup.
					if(photoPicerPopupWindow != null && photoPicerPopupWindow.isShowing()){
						photoPicerPopupWindow.dismiss();
					}
					switch(mFlag){
						case 4:
							if(mPopType == POP_HEADER){
								prepareAndTurnToCamrea();
							}else{
								// Skips the request when the user is already female (0), so
								// re-picking the current sex sends nothing.
								if(GlobalUserInfo.getUserInfo().getSex() != 0){
									UserInfo userinfo = GlobalUserInfo.getUserInfo();
									mChangeUserInfoListener.setReqType(ChangeUserInfoListener.REQ_SEX);
									ApiClient.updateUserInfo(mContext,userinfo.getUserid(),userinfo.getAliasname(),null,0,userinfo.getCity(),mChangeUserInfoListener);
								}
							}
							break;
						case 3:
							if(mPopType == POP_HEADER){
								pickPhotoFromGallery();
							}else{
								// Likewise skips the request when the user is already male (1).
								if(GlobalUserInfo.getUserInfo().getSex() != 1){
									UserInfo userinfo = GlobalUserInfo.getUserInfo();
									mChangeUserInfoListener.setReqType(ChangeUserInfoListener.REQ_SEX);
									ApiClient.updateUserInfo(mContext,userinfo.getUserid(),userinfo.getAliasname(),null,1,userinfo.getCity(), mChangeUserInfoListener);
								}
							}
							break;
					}
					break;
			}
			// Returns true for every message, including ones it does not handle.
			return true;
		}
	});

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if(id == R.id.tv_from_camera && id == R.id.tv_from_local_album){
			SoftInputUtils.hideSoftInput(mContext);
		}else{
			// Treats the touch as a cancel: the flag is cleared and the slide-out plays if the
			// popup is showing.
			mFlag = -1;
			if (photoPickerMainView != null && photoPicerPopupWindow.isShowing()) {
				photoPickerMainView.startAnimation(footerDisapperAnim);
			}
		}

		// Returns false so the touch still goes on to normal view handling.
		return false;
	}

	private void prepareAndTurnToCamrea() {
		// No output URI is given, so the camera returns a thumbnail bitmap in the "data" extra,
		// which onActivityResult reads.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, REQUEST_PIC_FROM_CAMREA);
	}

	protected void pickPhotoFromGallery() {
		try {
			Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, REQUEST_PIC_FROM_ALBUM);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "系统未安装手机相册应用！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks from the external images content URI. The method is static, so it needs no activity
	 * state.
	 */
	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		return intent;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PIC_FROM_CAMREA && resultCode == RESULT_OK) {
			String sdState = Environment.getExternalStorageState();
			// Continues only when external storage is mounted. Otherwise the captured image is
			// dropped without notice.
			if(sdState.equals(Environment.MEDIA_MOUNTED)){
				DateFormat df = new DateFormat();
				// Builds a time-based file name from the pattern yyyyMMdd_hhmmss plus ".jpg", so
				// each capture gets its own name at one-second resolution.
				String name = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
				Bundle bundle = data.getExtras();
				Bitmap bitmap = (Bitmap)bundle.get("data");
				FileOutputStream outStream = null;

				String filename = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + name;
				try {
					outStream = new FileOutputStream(filename);
					// Writes the thumbnail as a JPEG at quality 100.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					// The flush and close run whether or not the stream was opened and written.
					try {
						if(outStream != null){
							outStream.flush();
							outStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Hands the saved path to the crop screen, with "isFromRegister" set to true.
				Intent intent = new Intent(mContext, AvatarCropActivity.class);
				intent.putExtra("isFromRegister",true);
				intent.putExtra("imgPath",filename);
				startActivityForResult(intent,10);
			}
		} else if (requestCode == REQUEST_PIC_FROM_ALBUM && resultCode == RESULT_OK && null != data) {
			Uri selectedImage =data.getData();
			// Resolves the picked content URI to a file path through the MediaStore DATA column.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// A path is read only when the cursor has a first row and the column exists.
					// Otherwise picturePath stays null.
					if (cursor.moveToFirst() && columnIndex >= 0) {
						picturePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
			// With no resolvable path, nothing is launched and the pick is ignored.
			if (picturePath == null) {
				return;
			}

			Intent intent = new Intent(mContext, AvatarCropActivity.class);
			intent.putExtra("isFromRegister",true);
			intent.putExtra("imgPath",picturePath);
			startActivityForResult(intent,10);
		}
	}

	@Subscribe
	public void onEvent(MessageEvent event){
		// Redraws the screen whenever this refresh event is posted, for example by
		// UserInfoChangListener after an update succeeds.
		if(event.message.equals("event_message_refresh_userinfo")){
			refreshView();
		}
	}

	/**
	 * Second stage of an update: it receives the result of reloading the user. mReqType, copied
	 * from ChangeUserInfoListener, picks which success toast to show.
	 */
	private class UserInfoChangListener extends BaseListener{
		private int mReqType;

		public void setReqType(int reqType){
			mReqType = reqType;
		}

		@Override
		public void onReqStart() {
		}

		@Override
		public void onNoNetWork() {
			// Closes the progress dialog that ChangeUserInfoListener.onReqStart opened and that
			// stayed open through the reload.
			mProgressDialog.dismiss();
			ToastUtils.showMsg(mContext,getResources().getString(R.string.req_error));
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			mProgressDialog.dismiss();
			ToastUtils.showMsg(mContext,getResources().getString(R.string.req_error));
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			mProgressDialog.dismiss();
			switch(mReqType){
				case ChangeUserInfoListener.REQ_SEX:
					ToastUtils.showMsg(mContext,getResources().getString(R.string.change_sex_success));
					break;
				case ChangeUserInfoListener.REQ_LOCATION:
					ToastUtils.showMsg(mContext,getResources().getString(R.string.change_location_success));
					break;
			}

			// Posts the refresh event, which this activity's onEvent receives in order to redraw
			// with the reloaded data.
			EventBus.getDefault().post(new MessageEvent("event_message_refresh_userinfo"));

		}
	}

	/**
	 * First stage of an update: it handles the update response. REQ_SEX and REQ_LOCATION are
	 * passed on to choose the later success toast.
	 */
	private class ChangeUserInfoListener extends BaseListener{
		public static final int REQ_SEX = 0x01;
		public static final int REQ_LOCATION = 0x02;
		private int mReqType;

		public void setReqType(int reqType){
			mReqType = reqType;
		}

		@Override
		public void onReqStart() {
			// Opens the progress dialog. On success it stays open until the second listener closes
			// it.
			mProgressDialog.setMessage(getResources().getString(R.string.reqing));
			mProgressDialog.show();
		}

		@Override
		public void onNoNetWork() {
			ToastUtils.showMsg(mContext,getResources().getString(R.string.no_network));
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			mProgressDialog.dismiss();
			ToastUtils.showMsg(mContext,getResources().getString(R.string.req_error));
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			try {
				// An "error" of 0 means success, and 40004 shows the unregistered-phone hint. Any
				// other code shows the server's "reason". A missing key throws JSONException and
				// gives the generic error toast.
				int error = jsonObject.getInt("error");
				String reason = jsonObject.getString("reason");
				switch(error){
					case 0:
						mUserInfoChangListener.setReqType(mReqType);
						// Reloads the user into GlobalUserInfo, with the second listener receiving
						// the result. The dialog is not closed here.
						GlobalUserInfo.getUserInfo(GlobalUserInfo.getUserInfo(),mUserInfoChangListener);
						break;
					case 40004:
						mProgressDialog.dismiss();
						ToastUtils.showMsg(mContext,getResources().getString(R.string.hint_phone_unregister));
						break;
					default:
						mProgressDialog.dismiss();
						ToastUtils.showMsg(mContext,reason);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mProgressDialog.dismiss();
				ToastUtils.showMsg(mContext,getResources().getString(R.string.req_error));
			}
		}
	}

	@Override
	public void onQuitClick() {
		// Calls Tools.reLogin and then closes this screen.
		Tools.reLogin(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Removes the registration made in onCreate, so the bus no longer delivers events to this
		// activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
