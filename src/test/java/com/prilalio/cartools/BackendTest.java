/*
 * Checks one round trip of GlobalUserInfo.getUserInfo(user, listener) for the user with id 1. The
 * test waits until the listener holds a response and a global user is set. It then compares the
 * alias name that standinState() reports for the first user with the three places the app keeps
 * it: the global user in memory, the current-uid preference and the row in the UserInfo table.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertEquals;

import com.android.volley.VolleyError;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;

/** ApiClient against the backend stand-in: the user's info is fetched and saved by the first commit's listener. */
public class BackendTest extends AppTestBase {

    @Test
    public void userInfoIsFetchedSavedAndMadeCurrent() throws Exception {
        UserInfo user = new UserInfo();
        user.setUserid(1);
        user.setUsername("13800000001");
        // The anonymous listener can't assign a captured local, so it writes the response into
        // this one-element array instead.
        final JSONObject[] answer = new JSONObject[1];
        GlobalUserInfo.getUserInfo(user, new BaseListener() {
            public void onReqStart() {
            }

            public void onNoNetWork() {
            }

            public void onErrorResponse(VolleyError error) {
                // Turns an error response into a test failure rather than letting it pass
                // unnoticed.
                throw new AssertionError(error);
            }

            public void onResponse(JSONObject response) {
                answer[0] = response;
            }
        });
        waitFor(() -> GlobalUserInfo.getUserInfo() != null && answer[0] != null);
        String name = standinState().getJSONArray("users").getJSONObject(0).getString("aliasname");
        assertEquals(name, GlobalUserInfo.getUserInfo().getAliasname());
        assertEquals(1, PreferenceUtil.getInt("peference_current_user_uid", -1));
        assertEquals(name, UserInfo.getDao().queryForEq("userid", 1).get(0).getAliasname());
    }
}
