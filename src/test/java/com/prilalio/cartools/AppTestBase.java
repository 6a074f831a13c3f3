package com.prilalio.cartools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.api.NetworkUrls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's Robolectric tests: the stand-ins run, each test starts from their starting data and from a
 * fresh app (the app's static caches are dropped, since Robolectric keeps classes loaded between tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.TestApplication.class)
public abstract class AppTestBase {

    private static final String[][] STATICS = {
            {"com.prilalio.cartools.GlobalUserInfo", "userinfo"},
            {"com.prilalio.cartools.bean.UserInfo", "dao"}, {"com.prilalio.cartools.bean.PhotoInfo", "dao"},
            {"com.prilalio.cartools.bean.VideoInfo", "dao"}, {"com.prilalio.cartools.bean.VideoFileInfo", "dao"},
            {"com.prilalio.cartools.bean.DestinationLocation", "dao"},
            {"com.prilalio.cartools.bean.PositionMapInfo", "dao"},
            {"com.prilalio.cartools.util.ShareUtils", "mInstance"},
            {"com.prilalio.cartools.api.MyVolley", "sRequestQueue"}, {"com.prilalio.cartools.api.RequestUtils", "sToken"},
            {"com.prilalio.cartools.download.PhotoDownloadUtils", "instance"},
            {"com.prilalio.cartools.download.FileDownloadUtils", "instance"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"}};

    protected Context app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The app, started from the stand-ins' starting data and with none of the last test's static caches. */
    public static class TestApplication extends CartoolsApplication {
        @Override
        public void onCreate() {
            try {
                standin.BackendServer.start();
                standin.DashcamServer.start();
                standin("POST", "/_standin/reset");
                control(2016, "POST", "/_standin/reset");
                // the car's host as before any Wi-Fi join: a loopback address where nothing answers, never the
                // device address that NetworkUrls starts with
                NetworkUrls.CAR_HTTP_HOST = "http://127.0.0.2:2016/prilalio.api/";
                NetworkUrls.CAR_HTTP_HOST_FILE = "http://127.0.0.2:2016/";
                for (String[] s : STATICS) {
                    Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                    f.setAccessible(true);
                    f.set(null, null);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Runs the main looper until the condition holds (answers from the stand-ins arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in 15 s");
    }

    /** On the login screen, types the phone and password and taps login, as a user does. */
    protected static LoginActivity logIn(LoginActivity login, String phone, String password) {
        ((TextView) login.findViewById(R.id.et_login_phone_num)).setText(phone);
        ((TextView) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
        return login;
    }

    /** Calls the backend stand-in's control interface (a relative URI on its port). */
    protected static String standin(String method, String path) throws Exception {
        return control(18080, method, path);
    }

    /** Calls a stand-in's control interface on its port. */
    protected static String control(int port, String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The text of the TextView of that id on the screen or in the view. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static JSONObject standinState() throws Exception {
        return JSON.parseObject(standin("GET", "/_standin/state"));
    }

    /** Plays the dashcam's part of the phone's Wi-Fi: connected to its network, gateway at this machine. */
    protected void joinCarWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("PrilalioCarDV");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }
}
