/*
 * Runs the WeChat login exchange as two chained ApiClient requests. The authorization code is
 * traded for an openid and access token, and those are then used to fetch the user's profile. The
 * four profile fields reach the caller's WeixinAuthListener through its four-argument onResponse.
 * Network errors, a missing network and JSON failures in either step end in onErrorResponse or
 * onNoNetWork instead.
 */
package com.prilalio.cartools.util;

import android.content.Context;

import com.android.volley.VolleyError;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinAuthUtils {

    /**
     * @param context  上下文
     * @param code     微信授权返回码
     * @param listener 返回监听
     * @Description 请求访问口令，同时访问用户信息
     */
    public static void getAccessToken(Context context, String code, final WeixinAuthListener listener) {
        // Only this first request reports onReqStart to the caller.
        ApiClient.getWeixinAccess_token(code, new BaseListener() {
            @Override
            public void onResponse(JSONObject response) {
                final String openid;
                final String access_token;
                try {
                    // Both fields must be present; if either is missing, the JSONException below
                    // reports an empty VolleyError and the profile request is never sent.
                    openid = response.getString("openid").toString().trim();
                    access_token = response.getString("access_token").toString().trim();

                    //调用接口 获取用户信息
                    ApiClient.getWeixinUserInfo(access_token, openid, new BaseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // If a user-info field is missing, the exception is printed and the
                            // listener gets an empty VolleyError.
                            try {
                                // sex is read as an int and the other three fields as strings; all
                                // four must exist before the listener is called.
                                String nickname = response.getString("nickname");//用户昵称
                                String unionid = response.getString("unionid");//微信用户唯一标识
                                int sex = response.getInt("sex");//性别
                                String headimgurl = response.getString("headimgurl");//头像
                                listener.onResponse(nickname, unionid, sex, headimgurl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onErrorResponse(new VolleyError());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onErrorResponse(error);
                        }

                        @Override
                        public void onNoNetWork() {
                            listener.onNoNetWork();
                        }

                        // The profile request's start is not reported, so the caller sees one
                        // onReqStart for the whole exchange.
                        @Override
                        public void onReqStart() {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onErrorResponse(new VolleyError());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }

            @Override
            public void onNoNetWork() {
                listener.onNoNetWork();
            }

            @Override
            public void onReqStart() {
                listener.onReqStart();
            }
        });
    }


    /**
     * The inherited JSON onResponse is overridden with an empty body, so the chained code above
     * delivers results only through the four-field version.
     */
    public static abstract class WeixinAuthListener extends BaseListener {
        @Override
        public void onResponse(JSONObject response) {
        }

        public abstract void onResponse(String nickname, String unionid, int sex, String headimgurl);
    }

}
