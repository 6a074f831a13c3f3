/*
 * Drives the app's account screens end to end under Robolectric, covering about, login, WeChat
 * sign-in, registration, forgotten and changed passwords, profile edits, avatar, logout and the
 * Person page refresh. Each test checks toasts, dialogs, preferences, the local UserInfo table and
 * the backend state read through standinState. The helpers chain: person builds the main screen on
 * its Person tab, tap clicks a view, and next builds whatever activity that click started.
 * waitFor, from AppTestBase, idles the main looper until a condition holds, because server answers
 * arrive on other threads. Tests rely on the fixed starting users that are reset before each test.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.prilalio.cartools.activity.AboutActivity;
import com.prilalio.cartools.activity.AccountActivity;
import com.prilalio.cartools.activity.AvatarCropActivity;
import com.prilalio.cartools.activity.AvatarCropPreviewActivity;
import com.prilalio.cartools.activity.BrowserActivity;
import com.prilalio.cartools.activity.ChangeUserNameActivity;
import com.prilalio.cartools.activity.DeviceBindActivity;
import com.prilalio.cartools.activity.ForgetPasswordActivity;
import com.prilalio.cartools.activity.FunctionIntroduceActivity;
import com.prilalio.cartools.activity.GuideActivity;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.PasswordReSetActivity;
import com.prilalio.cartools.activity.RegisterActivity;
import com.prilalio.cartools.activity.ResetPassordActivity;
import com.prilalio.cartools.api.MyVolley;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.util.CryptoUtils;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J2-J11: about, and the account jobs of the Person tab. */
public class AccountJobsTest extends AppTestBase {

    /** MainActivity (past the first-use guide) on its Person tab. */
    static MainActivity person() {
        // Clearing the first-use flag before the activity is built makes MainActivity open
        // directly instead of showing the guide; the key is spelled as the app stores it.
        PreferenceUtil.commitBoolean("peference_first_use_app", false);
        // setup() runs create, start and resume, so the tabs exist and can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_main_tab_person).performClick();
        // With a condition that is already true, waitFor idles the main looper once and returns,
        // which runs the work the tab click posted.
        waitFor(() -> true);
        return main;
    }

    /** Taps the view and opens the activity it starts, which must be of the given class. */
    static <T extends Activity> T tap(Activity from, int id, Class<T> c) {
        from.findViewById(id).performClick();
        return next(c);
    }

    /**
     * Takes the oldest recorded activity start, asserts it targets class c, and builds that
     * activity from the same intent so it sees the extras. Each call consumes one start, so calls
     * must match the starts in order, and it fails if nothing was started.
     */
    static <T extends Activity> T next(Class<T> c) {
        // Idling first lets a start posted by a click handler be recorded before the queue is
        // read.
        waitFor(() -> true);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Sets the text directly, so the field's text watchers run but no key events are sent.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Expected messages come from the app's own string resources, so the checks follow the
     * resource text.
     */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the Person tab: the account row opens Login, where the phone and password are typed and sent. */
    static LoginActivity login(MainActivity main, String phone, String pwd) {
        // Every call opens a fresh LoginActivity from the account row, which does not open Login
        // once a user is logged in.
        return logIn(tap(main, R.id.rl_account, LoginActivity.class), phone, pwd);
    }

    /** The Person tab once user 1 (bound) has logged in from it. */
    static MainActivity loggedIn() {
        MainActivity main = person();
        LoginActivity login = login(main, "13800000001", "123456");
        // Login finishing is the sign that a bound user's login succeeded; the unbound case stops
        // at the bind dialog instead.
        waitFor(login::isFinishing);
        return main;
    }

    /** The user's content of the latest dialog shown, once it shows. */
    static Dialog dialog(String content) {
        // Requiring the tv_dialog_content view picks out the app's message dialogs; j8 relies on
        // its absence to recognise the city picker.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(content, ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
        return d;
    }

    /** Runs the main looper with its clock going (animations, delayed posts). */
    static void run(int ms) {
        // waitFor idles without moving the clock, while this advances the main looper's clock by
        // ms so delayed posts and animations due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static JSONObject standinUser(int i) throws Exception {
        // Indexes the backend's users array by position; in these tests index 0 holds user 1 and
        // index 3 holds the user registered in j5.
        return standinState().getJSONArray("users").getJSONObject(i);
    }

    static String toast() {
        // Null until a toast is shown after the last ShadowToast.reset().
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void j2About() {
        AboutActivity about = tap(person(), R.id.rl_person_more, AboutActivity.class);
        assertEquals("v1.0", text(about, R.id.tv_version));
        // Clearing the recorded requests makes get(0) below the share request.
        WXAPIFactory.SENT.clear();
        about.findViewById(R.id.rl_share_to_weixin).performClick();
        // The share row opens a popup window, and its WeChat item sends the request.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_weixin).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
        assertEquals(com.prilalio.cartools.api.ApiClient.getAppDownloadUrl(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        BrowserActivity browser = tap(about, R.id.tv_user_license_agreement, BrowserActivity.class);
        assertEquals("file:///android_asset/Explanation.html", ((com.tencent.smtt.sdk.WebView) browser.findViewById(R.id.webview)).getUrl());
        GuideActivity guide = tap(about, R.id.rl_new_feature, GuideActivity.class);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.customactionbar).getVisibility());
        // Opened from About, the guide shows its action bar and hides the start button on the page
        // at child index 2.
        assertEquals(View.GONE, ((android.support.v4.view.ViewPager) guide.findViewById(R.id.viewpager)).getChildAt(2)
                .findViewById(R.id.tv_start).getVisibility());
        guide.findViewById(R.id.iv_customactionbar_back).performClick();
        assertTrue(guide.isFinishing());
        tap(about, R.id.rl_feature_introduce, FunctionIntroduceActivity.class);

        // Eleven taps on the icon: the flag reads false after taps 1 to 5, true after taps 6 to 10
        // (n = 5..9), and false again after tap 11, which also shows the quitting toast.
        for (int n = 0; n < 11; n++) {
            about.findViewById(R.id.iv_icon).performClick();
            assertEquals(n >= 5 && n < 10, PreferenceUtil.getBoolean("peference_wifi_connect_test", false));
        }
        assertEquals("quit wifi test", toast());
    }

    @Test
    public void j3LoginChecksInOrderAndWrongPassword() {
        MainActivity main = person();
        // Each row is phone, password, expected toast. The phone checks come before the password
        // checks, so an empty phone with a valid password still reports the phone. The password is
        // refused at 5 and at 21 characters, and a well-formed but wrong password gets the
        // server's message.
        String[][] cases = {{"", "123456", s(R.string.account_check_info_tel_error_null)},
                {"2380000000", "123456", s(R.string.account_check_info_tel_error)},
                {"16000000001", "123456", s(R.string.hint_phone_invalid)},
                {"13800000001", "", s(R.string.account_check_info_password_error_null)},
                {"13800000001", "12345", s(R.string.account_check_info_password_error)},
                {"13800000001", "123456789012345678901", s(R.string.account_check_info_password_error)},
                {"13800000001", "654321", "密码错误"}};
        for (String[] c : cases) {
            // Resetting makes the wait below see this case's toast rather than the previous one.
            ShadowToast.reset();
            LoginActivity login = login(main, c[0], c[1]);
            waitFor(() -> toast() != null);
            assertEquals(c[2], toast());
            // A refused login leaves the screen open.
            assertFalse(login.isFinishing());
        }
        // After a wrong-length phone is refused, the phone field reads empty.
        assertEquals("", text(login(main, "2380000000", "123456"), R.id.et_login_phone_num));
        // No refused attempt stored a current user id; -1 is the default returned when none is
        // stored.
        assertEquals(-1, PreferenceUtil.getInt("peference_current_user_uid", -1));
    }

    @Test
    public void j3LoginUnboundIsOfferedToBind() throws Exception {
        LoginActivity login = login(person(), "13800000002", "654321");
        // User 2 logs in but is offered binding, and by then its uid and its UserInfo row,
        // password included, are already saved.
        Dialog d = dialog(s(R.string.bind_device_content));
        assertEquals(2, PreferenceUtil.getInt("peference_current_user_uid", -1));
        UserInfo saved = UserInfo.getDao().queryForEq("userid", 2).get(0);
        assertEquals("小李", saved.getAliasname());
        assertEquals("654321", saved.getLoginpassword());
        // Confirming opens DeviceBindActivity and closes the login screen.
        d.findViewById(R.id.btn_dialog_confirm).performClick();
        next(DeviceBindActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void j3LoginBoundRefreshesPerson() {
        MainActivity main = person();
        LoginActivity login = login(main, "13800000001", "123456");
        waitFor(login::isFinishing);
        // The Person tab that started the login shows the user's nickname once login ends.
        assertEquals("老王", text(main, R.id.tv_nickname));
        assertTrue(GlobalUserInfo.isBindDevice());

    }

    @Test
    public void j4WeixinLoginOnlyWhenSignInAnswers() throws Exception {
        LoginActivity login = tap(person(), R.id.rl_account, LoginActivity.class);
        WXAPIFactory.SENT.clear();
        // The WeChat button sends an auth request with the userinfo scope, starts no activity and
        // logs nobody in until the sign-in answers.
        login.findViewById(R.id.iv_login_weixin).performClick();
        waitFor(() -> true);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.SENT.get(0)).scope);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(GlobalUserInfo.islogin());

        // the WeChat account signs in: its code goes through WeChat's web sign-in to the app's type-2 login
        WXAPIFactory.answerSignIn(login, "oWx1001");
        // WXEntryActivity handles the answer and finishes itself, and the login then completes
        // asynchronously as login type 2.
        assertTrue(next(WXEntryActivity.class).isFinishing());
        waitFor(GlobalUserInfo::islogin);
        assertEquals("车友小周", GlobalUserInfo.getUserInfo().getAliasname());
        assertEquals(2, GlobalUserInfo.getUserInfo().getLogintype());
    }

    /** The last SMS code the backend stand-in sent to the phone. */
    static String smsCode(String phone) throws Exception {
        // Scans the whole sms list and keeps the last match, so a resent code wins; returns null
        // if nothing was sent to that phone.
        String code = null;
        for (Object o : standinState().getJSONArray("sms"))
            if (phone.equals(((JSONObject) o).getString("phone")))
                code = ((JSONObject) o).getString("code");
        return code;
    }

    @Test
    public void j5RegisterWithSmsCode() throws Exception {
        LoginActivity login = tap(person(), R.id.rl_account, LoginActivity.class);
        RegisterActivity reg = tap(login, R.id.btn_login_register, RegisterActivity.class);
        type(reg, R.id.et_register_phone_num, "13912345678");
        reg.findViewById(R.id.btn_register_getcode).performClick();
        // Requesting a code starts a countdown shown on the button, which stays unclickable
        // meanwhile.
        waitFor(() -> "60s".contentEquals(((TextView) reg.findViewById(R.id.btn_register_getcode)).getText()));
        assertFalse(reg.findViewById(R.id.btn_register_getcode).isClickable());
        // smsCode is read when the array is built, after the code was requested. The cases run in
        // order: empty code, wrong code, then the real code.
        String[][] cases = {{"", s(R.string.account_check_info_smscode_is_error_null)},
                {"12345", s(R.string.account_check_info_smscode_is_error)}, {smsCode("13912345678"), "注册成功！"}};
        type(reg, R.id.et_password, "abcdef");
        for (String[] c : cases) {
            type(reg, R.id.et_verifycode, c[0]);
            reg.findViewById(R.id.btn_register).performClick();
            // Toasts are not reset between cases, so each wait matches its exact text.
            waitFor(() -> c[1].equals(toast()));
        }
        assertTrue(reg.isFinishing());
        // The backend holds the MD5 of the password, not the typed text, and the new user is the
        // fourth entry.
        assertEquals(CryptoUtils.MD5Encode("abcdef"), standinState().getJSONArray("users").getJSONObject(3).getString("password"));

        // An already registered phone, sent without requesting a code, is answered by an alert
        // whose positive button leads back to Login.
        RegisterActivity again = tap(login, R.id.btn_login_register, RegisterActivity.class);
        type(again, R.id.et_register_phone_num, "13800000001");
        type(again, R.id.et_verifycode, "123456");
        type(again, R.id.et_password, "abcdef");
        again.findViewById(R.id.btn_register).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.hint_already_registered), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void j6ForgottenPassword() throws Exception {
        MainActivity main = person();
        LoginActivity login = tap(main, R.id.rl_account, LoginActivity.class);
        ForgetPasswordActivity forget = tap(login, R.id.tv_login_forget_password, ForgetPasswordActivity.class);
        type(forget, R.id.et_phone_num, "13911112222");
        forget.findViewById(R.id.btn_next).performClick();
        // An unregistered phone only gets a toast; a registered one moves on to the reset screen.
        waitFor(() -> s(R.string.hint_phone_unregister).equals(toast()));
        type(forget, R.id.et_phone_num, "13800000003");
        forget.findViewById(R.id.btn_next).performClick();
        // peek leaves the start queued, so next can still consume it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ResetPassordActivity reset = next(ResetPassordActivity.class);
        assertEquals("13800000003", reset.getIntent().getStringExtra("phone"));
        type(reset, R.id.et_verifycode, smsCode("13800000003"));
        type(reset, R.id.et_password, "newpass1");
        reset.findViewById(R.id.btn_confirm).performClick();
        waitFor(reset::isFinishing);
        assertEquals(s(R.string.change_password_success), toast());
        // The reset screen ends with result code 200, and the result is passed to the
        // forgotten-password screen by hand, which then finishes.
        assertEquals(200, shadowOf(reset).getResultCode());
        shadowOf(forget).receiveResult(reset.getIntent(), 200, null);
        assertTrue(forget.isFinishing());

        // The original login screen is still open; user 3 logs in with the new password and, being
        // unbound, is offered binding.
        type(login, R.id.et_login_phone_num, "13800000003");
        type(login, R.id.et_login_password, "newpass1");
        login.findViewById(R.id.btn_login_login).performClick();
        dialog(s(R.string.bind_device_content));
        assertEquals(3, GlobalUserInfo.getUserInfo().getUserid());
    }

    @Test
    public void j7ChangePasswordThenLogInAgain() {
        MainActivity main = loggedIn();
        AccountActivity account = tap(main, R.id.rl_account, AccountActivity.class);
        PasswordReSetActivity reset = tap(account, R.id.rl_reset_password, PasswordReSetActivity.class);
        // Rows are old password, new password, expected toast. The wrong old password case reaches
        // the server, and the last row succeeds.
        String[][] cases = {{"", "abcdef", s(R.string.oldpassword_empty)}, {"123456", "", s(R.string.newpassword_empty)},
                {"123456", "abcde", s(R.string.account_check_info_password_error)}, {"000000", "abcdef", "原密码错误"},
                {"123456", "abcdef", s(R.string.reset_password_success)}};
        for (String[] c : cases) {
            type(reset, R.id.et_old_password, c[0]);
            type(reset, R.id.et_new_password, c[1]);
            reset.findViewById(R.id.btn_next).performClick();
            waitFor(() -> c[2].equals(toast()));
        }
        // A successful change logs the user out, opens Login and resets the Person tab's nickname
        // row.
        LoginActivity login = next(LoginActivity.class);
        assertFalse(GlobalUserInfo.islogin());
        assertEquals(s(R.string.login), text(main, R.id.tv_nickname));
        type(login, R.id.et_login_phone_num, "13800000001");
        type(login, R.id.et_login_password, "abcdef");
        login.findViewById(R.id.btn_login_login).performClick();
        waitFor(login::isFinishing);
        assertEquals(1, GlobalUserInfo.getUserInfo().getUserid());
    }

    @Test
    public void j8ProfileNicknameSexCity() throws Exception {
        MainActivity main = loggedIn();
        AccountActivity account = tap(main, R.id.rl_account, AccountActivity.class);
        ChangeUserNameActivity name = tap(account, R.id.rl_nickname, ChangeUserNameActivity.class);
        assertEquals("老王", text(name, R.id.et_username));
        // A name of only spaces is refused at once, so the toast is checked without waiting.
        type(name, R.id.et_username, "   ");
        name.findViewById(R.id.btn_next).performClick();
        assertEquals(s(R.string.change_nickname_empty), toast());
        // Twenty characters are typed and the field keeps the first sixteen, so the length is
        // limited as the text is set.
        type(name, R.id.et_username, "一二三四五六七八九十abcdefghij");
        assertEquals("一二三四五六七八九十abcdef", text(name, R.id.et_username));
        name.findViewById(R.id.btn_next).performClick();
        waitFor(name::isFinishing);
        assertEquals(s(R.string.change_nickname_success), toast());
        // The new name reaches the backend, the local table, the Person tab and the account
        // screen.
        assertEquals("一二三四五六七八九十abcdef", standinUser(0).getString("aliasname"));
        assertEquals("一二三四五六七八九十abcdef", UserInfo.getDao().queryForEq("userid", 1).get(0).getAliasname());
        assertEquals("一二三四五六七八九十abcdef", text(main, R.id.tv_nickname));
        assertEquals("一二三四五六七八九十abcdef", text(account, R.id.tv_nickname));

        account.findViewById(R.id.rl_sex).performClick();
        // The sex popup reuses the view id tv_from_camera for the option picked here, which stores
        // sex 0.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_from_camera).performClick();
        // The clock is advanced so the popup's delayed work runs before the toast is awaited.
        run(1000);
        waitFor(() -> s(R.string.change_sex_success).equals(toast()));
        assertEquals(0, standinUser(0).getIntValue("sex"));
        assertEquals(0, UserInfo.getDao().queryForEq("userid", 1).get(0).getSex());
        assertEquals("女", text(account, R.id.tv_sex));

        // Taps the city row until a dialog without tv_dialog_content shows, which is the city
        // picker.
        waitFor(() -> {
            account.findViewById(R.id.rl_city).performClick();
            return ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content) == null;
        });
        // The picker's first child holds a header row at index 0, whose child 1 confirms, and a
        // row of two lists at index 1.
        ViewGroup lists = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) ((ViewGroup) lists.getChildAt(1)).getChildAt(0)).performItemClick(null, 19, 0);
        ListView cities = (ListView) ((ViewGroup) lists.getChildAt(1)).getChildAt(1);
        assertEquals("广州", cities.getAdapter().getItem(0));
        cities.performItemClick(null, 0, 0);
        ((ViewGroup) lists.getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> s(R.string.change_location_success).equals(toast()));
        assertEquals("广州", standinUser(0).getString("city"));
        assertEquals("广州", UserInfo.getDao().queryForEq("userid", 1).get(0).getCity());
        assertEquals("广州", text(account, R.id.tv_city));
    }

    /** The phone's gallery: the picked picture's path, as MediaStore gives it. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared between the test, which sets it, and query, which returns it.
         */
        static String path;
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order and returns one row holding path, so the projection
         * must have a single column.
         */
        public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void j9AvatarFromGallery() throws Exception {
        MainActivity main = loggedIn();
        AccountActivity account = tap(main, R.id.rl_account, AccountActivity.class);
        account.findViewById(R.id.rl_header).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_from_local_album).performClick();
        run(1000);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery's part: a picture on the phone, picked
        Gallery.path = new File(app.getCacheDir(), "car.jpg").getPath();
        Bitmap bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(Gallery.path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registered under the authority "media", the one MediaStore content URIs use, so the
        // app's lookup of the picked URI reaches Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Hands the pick result to the account screen as the gallery would.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        AvatarCropActivity crop = next(AvatarCropActivity.class);
        assertEquals(Gallery.path, crop.getIntent().getStringExtra("imgPath"));
        AvatarCropPreviewActivity preview = tap(crop, R.id.btn_preview, AvatarCropPreviewActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
        // A strongly red centre pixel shows the preview decoded the picked file.
        int p = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(p) > 200 && Color.green(p) < 50);
        crop.findViewById(R.id.btn_done).performClick();
        waitFor(crop::isFinishing);
        assertEquals(s(R.string.change_header_success), toast());
        String url = standinUser(0).getString("avatar");
        // The uploaded avatar's URL is stored on the backend and in the local table alike.
        assertTrue(url, url.startsWith("http://media.vehicle-service.example/media/avatar1_"));
        assertEquals(url, UserInfo.getDao().queryForEq("userid", 1).get(0).getAvatar());
        // Waits until the image loader's memory cache holds a bitmap for the new URL, which shows
        // the app loaded it.
        waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    @Test
    public void j10LogOutThenSavedAccountAutocompletes() {
        MainActivity main = loggedIn();
        AccountActivity account = tap(main, R.id.rl_account, AccountActivity.class);
        account.findViewById(R.id.btn_logout).performClick();
        // The logout popup's quit item logs out, clears the stored uid, finishes the account
        // screen and opens Login.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_quit).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertTrue(account.isFinishing());
        assertFalse(GlobalUserInfo.islogin());
        assertEquals(-1, PreferenceUtil.getInt("peference_current_user_uid", -1));
        assertEquals(s(R.string.login), text(main, R.id.tv_nickname));

        AutoCompleteTextView phone = login.findViewById(R.id.et_login_phone_num);
        // The saved-account adapter is set asynchronously, so the list button is only tapped once
        // it exists.
        waitFor(() -> phone.getAdapter() != null);
        login.findViewById(R.id.iv_show_userlist).performClick();
        ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        waitFor(() -> list.getListView().getChildCount() > 0);
        // Picking the first saved account fills in both its phone and its password.
        list.performItemClick(0);
        assertEquals("13800000001", phone.getText().toString());
        assertEquals("123456", text(login, R.id.et_login_password));
        // Changing the phone clears the filled password.
        phone.setText("1380000000");
        assertEquals("", text(login, R.id.et_login_password));
    }

    @Test
    public void j11PersonPageRefreshesAndRowsNeedLogin() throws Exception {
        MainActivity main = person();
        assertEquals(s(R.string.login), text(main, R.id.tv_nickname));
        // While logged out, each of these rows only shows the not-logged-in toast.
        for (int row : new int[]{R.id.rl_person_equipment_manager, R.id.rl_person_address_manager, R.id.rl_person_recharge}) {
            main.findViewById(row).performClick();
            assertEquals(s(R.string.unlogin), toast());
        }
        login(main, "13800000001", "123456");
        waitFor(() -> "老王".equals(text(main, R.id.tv_nickname)));
        // the profile changed elsewhere; the Person page shown anew takes it from the server
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.vehicle-service.example/znml/api/car_userinfo").openConnection();
        c.setDoOutput(true);
        // The form body carries a URL-encoded new alias name, the one the later checks expect.
        c.getOutputStream().write("userid=1&aliasname=%E8%80%81%E5%BC%A0".getBytes());
        assertEquals(200, c.getResponseCode());
        // A second MainActivity picks up the new name when it is shown, while the first one keeps
        // the old name, so the change is not pushed to pages already open.
        MainActivity again = person();
        waitFor(() -> "老张".equals(text(again, R.id.tv_nickname)));
        assertEquals("老王", text(main, R.id.tv_nickname));
        // The DAO query throws checked exceptions, which a BooleanSupplier cannot, so they are
        // wrapped.
        waitFor(() -> {
            try {
                return "老张".equals(UserInfo.getDao().queryForEq("userid", 1).get(0).getAliasname());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Once logged in, these rows open their screens instead of showing the not-logged-in
        // toast.
        tap(again, R.id.rl_account, AccountActivity.class);
        tap(again, R.id.rl_person_more, AboutActivity.class);
    }
}
