/*
 * Caches the logged-in UserInfo in a static field that all callers share; null means nobody is
 * logged in. The cache is filled from the ORMLite table, matched on the uid saved in preferences,
 * either in the background by init or on the calling thread by getUserinfo(true).
 * UserinfoGetListener fetches the profile from the server and copies it onto a UserInfo. A
 * background task then saves the uid, replaces the stored row and sets the cache before it
 * notifies the caller on the main thread. The login checks only read the cache, and the
 * registration listener resends a failed request up to three times.
 */
package com.prilalio.cartools;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.PreferenceUtil;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalUserInfo {

	/**
	 * Written by loadUserInfoFromDB, setUserInfo, clear and the save task in UserinfoGetListener;
	 * read by islogin and the other checks.
	 */
	private static UserInfo userinfo;

	/**
	 * Static so that retries go through the same listener and keep its retry count; each
	 * registerJpush call swaps in a new one, which starts again at zero.
	 */
	private static RegisterJpushToServiceListener registerJpushToServiceListener;

	/**
	 * Returns at once, so getUserInfo called right after this may still see the previous value,
	 * often null.
	 */
	public static void init(Context context) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				loadUserInfoFromDB();
				return null;
			}
		}.execute();
	}

	/**
	 * 数据库查询，耗时操作，不要在主线程调用
	 */
	private static void loadUserInfoFromDB() {
		// -1 is the value for no stored uid, and it clears the cache.
		int uid = PreferenceUtil.getInt("peference_current_user_uid", -1);
		if (uid == -1)
			userinfo = null;
		else {
			Dao<UserInfo, Integer> dao = UserInfo.getDao();
			try {
				List<UserInfo> infos = dao.queryBuilder().where().eq("userid", uid).query();
				// With no matching row, or on SQLException, userinfo keeps whatever it held
				// before.
				if (infos != null && infos.size() > 0)
					userinfo = infos.get(0);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static UserInfo getUserInfo() {
		return userinfo;
	}

	/**
	 * reload为true时从数据库重新加载用户信息
	 */
	public static UserInfo getUserinfo(boolean reload) {
		// Nulling first means a missing row yields null rather than the stale cached user; the
		// query runs on the calling thread.
		if (reload) {
			userinfo = null;
			loadUserInfoFromDB();
			return userinfo;
		}
		return getUserInfo();
	}

	public static void setUserInfo(UserInfo info) {
		userinfo = info;
	}

	public static void clear() {
		userinfo = null;
	}

	/**
	 * Sends a server request; info must be non-null because getUserid is read at once.
	 */
	public static void getUserInfo(UserInfo info, BaseListener listener) {
		ApiClient.getUserInfo(info.getUserid(), new UserinfoGetListener(info, listener));
	}

	public static boolean isBindDevice() {
		boolean isBind = false;
		// Needs a cached user; isLoginAndBindDevice checks for null before it calls this.
		String objectid = GlobalUserInfo.getUserInfo().getObjectid();
		if (!TextUtils.isEmpty(objectid)) {
			try {
				// objectid holds JSON array text: ["abc"] counts as bound, while [] or [""] do
				// not, and text that fails to parse is logged and treated as unbound.
				JSONArray objArray = new JSONArray(objectid);
				if (objArray.length() != 0 && !TextUtils.isEmpty(objArray.getString(0))) {
					isBind = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isBind;
	}

	public static void registerJpush(Context context) {
		registerJpushToServiceListener = new RegisterJpushToServiceListener(context);
		registerJpushToService(context);
	}

	private static void registerJpushToService(Context context) {
		ApiClient.registerJpushToService(context, registerJpushToServiceListener);
	}

	public static boolean isLoginAndBindDevice() {
		return GlobalUserInfo.getUserInfo() != null && GlobalUserInfo.isBindDevice();
	}

	public static boolean islogin() {
		return GlobalUserInfo.getUserInfo() != null;
	}

	// =======================inner class=================
	public static class UserinfoGetListener extends BaseListener {
		private UserInfo mUserinfo;
		private BaseListener listener;

		public UserinfoGetListener(UserInfo userinfo, BaseListener listner) {
			this.mUserinfo = userinfo;
			this.listener = listner;
		}

		@Override
		public void onReqStart() {
			if (listener != null)
				listener.onReqStart();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (listener != null)
				listener.onErrorResponse(error);
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				int error = response.getInt("error");
				// Its value is ignored, but a missing "reason" key throws and sends the response
				// to the error branch.
				response.getString("reason");
				switch (error) {
				case 0:// 成功
					// Each getter throws on a missing key, and the setters run only after all
					// reads succeed, so a partial result changes nothing.
					JSONObject result = response.getJSONObject("result");
					String name = result.getString("name");
					String idcard = result.getString("idcard");
					String avatar = result.getString("avatar");
					int driveyear = result.getInt("driveyear");
					int sex = result.getInt("sex");
					String city = result.getString("city");
					String level = result.getString("level");
					String integral = result.getString("integral");
					String fullIntegral = result.getString("fullIntegral");

					// Changes the caller's own object, so the values stay on it even if the save
					// below fails.
					mUserinfo.setAliasname(name);
					mUserinfo.setIdcard(idcard);
					mUserinfo.setAvatar(avatar);
					mUserinfo.setDriveryear(driveyear);
					mUserinfo.setSex(sex);
					mUserinfo.setCity(city);
					mUserinfo.setLevel(level);
					mUserinfo.setIntegral(integral);
					mUserinfo.setFullIntegral(fullIntegral);

					new AsyncTask<UserInfo, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(UserInfo... params) {
							if (params != null && params.length > 0) {
								UserInfo userinfo = params[0];
								Dao<UserInfo, Integer> dao = UserInfo.getDao();
								try {
									// Saved first so that a later loadUserInfoFromDB looks up this
									// user.
									PreferenceUtil.commitInt("peference_current_user_uid", userinfo.getUserid());
									List<UserInfo> existing = dao.queryBuilder().where()
											.eq("userid", userinfo.getUserid()).query();
									// Deleting old rows before the create leaves one fresh row for
									// this userid.
									if (existing != null && existing.size() > 0) {
										dao.delete(existing);
									}
									dao.createIfNotExists(userinfo);
									setUserInfo(userinfo);
									return true;
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// Success carries an empty JSONObject; the caller gets the new data
							// from getUserInfo.
							if (result) {
								if (listener != null)
									listener.onResponse(new JSONObject());
							} else {
								if (listener != null)
									listener.onErrorResponse(new VolleyError());
							}
						}
					}.execute(mUserinfo);

					break;
				// Any nonzero error code is reported as a bare VolleyError, and the reason text is
				// dropped.
				default:
					if (listener != null)
						listener.onErrorResponse(new VolleyError());
					break;

				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null)
					listener.onErrorResponse(new VolleyError());
			}
		}

		@Override
		public void onNoNetWork() {
			if (listener != null)
				listener.onNoNetWork();
		}

	}

	public static class RegisterJpushToServiceListener extends BaseListener {
		private Context mContext;

		public RegisterJpushToServiceListener(Context context) {
			this.mContext = context;
		}

		/**
		 * Starts at 0 for each new listener.
		 */
		private int retry;

		@Override
		public void onErrorResponse(VolleyError exception) {
			retryReq();
		}

		private void retryReq() {
			// Trace: the first request fails, then retry goes 1, 2, 3 with a resend each time; a
			// fourth failure finds 3 < 3 false, so at most four requests go out.
			if (retry < 3) {
				retry++;
				registerJpushToService(mContext);
			} else
				mContext = null;
		}

		@Override
		public void onNoNetWork() {
			retryReq();
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			GlobalLog.V("jpush", jsonObject.toString());
			// Drops the Context reference once the server has answered.
			mContext = null;
		}

		@Override
		public void onReqStart() {
		}
	}
}
