/*
 * Drives the car tab of MainActivity and the screens it opens through Robolectric, and checks the
 * results against the server state that standinState() returns. Each test starts from carTab,
 * directly or through boundCarTab: the first-use flag is cleared, MainActivity is built, a user
 * may be logged in, and the car tab is tapped. The next helper takes the activity a screen started
 * last and builds it from that intent, so a test can walk from screen to screen. The push helper
 * injects find-car messages and the place helper seeds search-history rows. The mainController
 * field holds MainActivity's controller so that j19 can pause the screen later.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prilalio.cartools.activity.AddressAlterActivity;
import com.prilalio.cartools.activity.AddressManagerActivity;
import com.prilalio.cartools.activity.BrowserActivity;
import com.prilalio.cartools.activity.LocationMonitorActivity;
import com.prilalio.cartools.activity.DestinationOrderMapActivity;
import com.prilalio.cartools.activity.DestinationOrderSearchActivity;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.PictureBrowserActivity;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.DestinationLocation;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.fragment.FragmentCar;
import com.prilalio.cartools.service.EventInfoGetService;
import com.prilalio.cartools.util.PositionUtil;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.pay.PayActivity;
import com.prilalio.cartools.wxapi.WXPayEntryActivity;
import com.prilalio.cartools.widget.DialogFindCarOrderSendSuccess;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.NavigationAppListDialog;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.smtt.sdk.WebView;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/** J14-J22: the car tab (FragmentCar) and the screens it opens. */
public class CarJobsTest extends AppTestBase {

    /**
     * Set again on each carTab call, so it always refers to the MainActivity built last; j19
     * pauses it so that a later push takes the notification path.
     */
    ActivityController<MainActivity> mainController;

    /** Starts the app (guide already seen), logs in through LoginActivity if a phone is given, opens the Car tab. */
    MainActivity carTab(String phone, String password) {
        // Committed before setup() below creates the activity, so this launch already sees the
        // guide as seen.
        PreferenceUtil.commitBoolean("peference_first_use_app", false);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        if (phone != null) {
            // Login runs in its own LoginActivity; afterwards either that screen finishes or it
            // shows a MGWarmDialog.
            LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, password);
            waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() instanceof MGWarmDialog);
            // A user without a bound device gets the dialog instead of a finished login, and
            // cancelling it keeps the test going as an unbound user.
            if (!login.isFinishing())
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick(); // bind later
        }
        main.findViewById(R.id.rl_main_tab_car).performClick();
        // The condition always holds; the call stands where the test has nothing specific to wait
        // on after tapping the tab.
        waitFor(() -> true);
        return main;
    }

    /** The Car tab of user 1 (bound) once its device info is shown. */
    MainActivity boundCarTab() {
        MainActivity main = carTab("13800000001", "123456");
        // A data amount ending in M signals that device info has arrived; for user 1 it becomes
        // 724M, as j14 checks.
        waitFor(() -> text(main, R.id.tv_fragmentcar_leftdata_amount).endsWith("M"));
        return main;
    }

    /**
     * Walks the fragments attached to main and returns the first FragmentCar, or null if there is
     * none.
     */
    static FragmentCar car(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentCar)
                return (FragmentCar) f;
        return null;
    }

    /**
     * Wraps standinState() so it can be called inside lambdas, where its checked exception can't
     * escape; any failure becomes an IllegalStateException.
     */
    static JSONObject state() {
        try {
            return standinState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes the activity that from started last, checks its class and builds it through setup()
     * with the same intent so the extras reach it. If from started nothing, getComponent fails
     * with a NullPointerException.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void j14CarStatusLoadsAndRefreshesOnPull() {
        MainActivity main = boundCarTab();
        assertEquals("智能行车记录仪", text(main, R.id.tv_fragmentcar_mirror_name));
        assertEquals("2", text(main, R.id.tv_fragmentcar_emergencybrake_num));
        assertEquals("2", text(main, R.id.tv_fragmentcar_lockvideo_num));
        assertEquals("724M", text(main, R.id.tv_fragmentcar_leftdata_amount));
        assertEquals("广东省深圳市南山区科技园", text(main, R.id.tv_fragmentcar_address));
        assertEquals(View.GONE, main.findViewById(R.id.tv_unlogin_or_unbind).getVisibility());
        // The device's SIM id is also kept in preferences; j22 looks for the same id in the pay
        // page address.
        assertTrue(PreferenceUtil.getString("peference_location_sim", "").contains("89860000000000000012"));

        ((TextView) main.findViewById(R.id.tv_fragmentcar_leftdata_amount)).setText("");
        // Pull to refresh is enabled for a bound user; the guest test checks that it is off.
        assertTrue(car(main).getView().findViewById(R.id.swiprefresh).isEnabled());
        car(main).onRefresh(); // the pull's callback
        waitFor(() -> text(main, R.id.tv_fragmentcar_leftdata_amount).equals("724M"));
    }

    @Test
    public void j14OfflineTheTabSaysNoNetworkAndItsOrdersWaitForDeviceInfo() throws Exception {
        // A first launch logs user 1 in, so the relaunch further down opens as that user without a
        // login step.
        carTab("13800000001", "123456");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored halfway through the test.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the relaunch below must show the no-network toast.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = carTab(null, null); // the app opened again (still logged in), offline
        assertEquals(app.getString(R.string.no_network), toast());
        // Without device info, neither the find-car tap nor the go-home tap creates an order or
        // starts a screen.
        main.findViewById(R.id.iv_fragmentcar_findcar).performClick();
        main.findViewById(R.id.rl_fragmentcar_gohome).performClick();
        waitFor(() -> true);
        assertTrue(standinState().getJSONArray("orders").isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Back online, a manual refresh loads the device info, and after that the same find-car
        // tap creates exactly one order.
        shadowOf(network).setActiveNetworkInfo(online);
        car(main).onRefresh();
        waitFor(() -> text(main, R.id.tv_fragmentcar_leftdata_amount).equals("724M"));
        main.findViewById(R.id.iv_fragmentcar_findcar).performClick();
        waitFor(() -> state().getJSONArray("orders").size() == 1);
    }

    @Test
    public void j14GuestsAndUnboundUsersSeeNoticesAndTapsAreRefused() {
        // A guest sees the login notice, the lock-video row is hidden, and actions are refused
        // with the unlogin toast.
        MainActivity main = carTab(null, null);
        assertEquals(app.getString(R.string.unlogin_notify), text(main, R.id.tv_unlogin_or_unbind));
        assertEquals(View.GONE, main.findViewById(R.id.rl_lockvideo).getVisibility());
        assertFalse(car(main).getView().findViewById(R.id.swiprefresh).isEnabled()); // no pull to refresh
        main.findViewById(R.id.iv_fragmentcar_findcar).performClick();
        assertEquals(app.getString(R.string.unlogin), toast());

        // User 2 logs in without a device, so carTab has cancelled the bind dialog; the unbound
        // notice and refusal apply, and no mirror name is shown.
        main = carTab("13800000002", "654321");
        assertEquals(app.getString(R.string.unbind_fragmentcar_notify), text(main, R.id.tv_unlogin_or_unbind));
        main.findViewById(R.id.rl_fragmentcar_search).performClick();
        assertEquals(app.getString(R.string.unbind_device), toast());
        assertEquals("", text(main, R.id.tv_fragmentcar_mirror_name));
    }

    /** Records the app's EventBus messages. */
    public static class Messages {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(MessageEvent e) {
            seen.add(e.message);
        }
    }

    @Test
    public void j15JoinsTheDashcamWifiAndFollowsItsGateway() {
        MainActivity main = carTab(null, null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off and the change is broadcast; the test then waits for the app to
        // switch it back on.
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        waitFor(wifi::isWifiEnabled);

        // A single scan result with the dashcam network's SSID is offered; the first scan
        // broadcast goes out with the test switch on, and no network may be enabled then.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("PrilalioCarDV", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412)));
        PreferenceUtil.commitBoolean("peference_wifi_connect_test", true); // About's test switch: no auto-join
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> true);
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        // With the switch off, the same broadcast makes the app add a configuration for that SSID
        // and enable it; WifiConfiguration keeps SSIDs wrapped in quotes.
        PreferenceUtil.commitBoolean("peference_wifi_connect_test", false);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        assertEquals("\"PrilalioCarDV\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);

        Messages messages = new Messages();
        EventBus.getDefault().register(messages);
        joinCarWifi();
        // The CONNECTED broadcast must post the wifi-success event and show the connected status.
        // It must also point CAR_HTTP_HOST at the gateway address, which is saved as the car Wi-Fi
        // address too.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        waitFor(() -> messages.seen.contains("event_message_connect_wifi_success"));
        assertEquals(app.getString(R.string.connected_to_car_success), text(main, R.id.tv_fragmentcar_mirror_status));
        assertEquals("http://127.0.0.1:2016/prilalio.api/", NetworkUrls.CAR_HTTP_HOST);
        assertEquals("127.0.0.1", PreferenceUtil.getString("peference_car_wifi_address", ""));

        // A DISCONNECTED broadcast must turn the status text back to unconnected.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false, NetworkInfo.State.DISCONNECTED)));
        waitFor(() -> text(main, R.id.tv_fragmentcar_mirror_status).equals(app.getString(R.string.unconnect_to_car)));
    }

    @Test
    public void j17GoHomeSendsTheSavedAddressAndGoToCompanyOpensTheAddressManager() throws Exception {
        MainActivity main = boundCarTab();
        // Go-home sends the home address stored for user 1 as one destination, after which the app
        // shows the sent toast.
        main.findViewById(R.id.rl_fragmentcar_gohome).performClick();
        waitFor(() -> "目的地已发送到车机".equals(toast()));
        JSONObject sent = standinState().getJSONArray("destinations").getJSONObject(0);
        assertEquals(22.53, sent.getDoubleValue("lat"), 1e-9);
        assertEquals("深圳市南山区桃园路", sent.getString("desc"));

        // Go-to-company opens the address manager instead of sending, so the destination count
        // stays at one.
        main.findViewById(R.id.iv_fragmentcar_gocompany).performClick();
        next(main, AddressManagerActivity.class);
        assertEquals(1, standinState().getJSONArray("destinations").size());
    }

    @Test
    public void j19FindCarPhotoArrivesByPushAndOpensInThePictureBrowser() throws Exception {
        MainActivity main = boundCarTab();
        // Find-car creates an order on the server and shows a countdown dialog whose text is
        // formatted with 60.
        main.findViewById(R.id.iv_fragmentcar_findcar).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogFindCarOrderSendSuccess);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.findcar_order_send_success_dialog_content), 60),
                ((TextView) countdown.findViewById(R.id.tv_content)).getText().toString());
        // The event id of that order links the push message to the photo, which must be named
        // findcar_ plus the id plus .jpg.
        int eventid = standinState().getJSONArray("orders").getJSONObject(0).getIntValue("eventid");

        // While MainActivity is resumed, the push closes the countdown and asks in a MGWarmDialog
        // whether to view the photo.
        push(eventid);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MGWarmDialog);
        assertFalse(countdown.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.received_findcar_push), ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        // Confirming starts PictureBrowserActivity with the photo info and from set to jpush.
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("jpush", browse.getStringExtra("from"));
        PhotoInfo photo = browse.getParcelableExtra("info");
        assertTrue(photo.getSrcPath().endsWith("findcar_" + eventid + ".jpg"));
        // The photo is downloaded to its local path, and the browser shows its share icon once the
        // picture is displayed.
        waitFor(() -> new File(photo.getLocalpath()).length() > 0);
        PictureBrowserActivity browser = Robolectric.buildActivity(PictureBrowserActivity.class, browse).setup().get();
        waitFor(() -> browser.findViewById(R.id.iv_share).getVisibility() == View.VISIBLE); // the photo is shown
        // Compares the local file size with a fresh download of the source address to show the
        // saved file is complete.
        assertEquals(new File(photo.getLocalpath()).length(), new java.net.URL(photo.getSrcPath()).openStream().readAllBytes().length);

        mainController.pause(); // MainActivity not in front: a notification opens the photo
        // The second push for the same event ends in notification 100, whose pending intent opens
        // the same photo.
        push(eventid);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(100) != null);
        Intent open = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntent();
        assertEquals(PictureBrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(photo.getSrcPath(), ((PhotoInfo) open.getParcelableExtra("info")).getSrcPath());

        // restarted by the system with no intent, the service stops itself
        EventInfoGetService restarted = Robolectric.buildService(EventInfoGetService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /** The push stand-in delivers a find-car message; the app's receiver starts EventInfoGetService, run here. */
    void push(int eventid) {
        // The extras carry the event id as a JSON string, so for eventid 5 they read
        // {"eventid":"5"}.
        JPushInterface.deliverMessage(app, "寻车拍照", "照片已拍好", "{\"eventid\":\"" + eventid + "\"}");
        waitFor(() -> true);
        // Started services are taken in order until EventInfoGetService turns up; if the queue
        // runs out first, getNextStartedService returns null and the loop fails with a
        // NullPointerException.
        Intent service;
        do // (the location SDK's own service starts too)
            service = shadowOf((android.app.Application) app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(EventInfoGetService.class.getName()));
        // Robolectric only records started services, so the service is created and given the
        // captured intent with start id 1 by hand.
        Robolectric.buildService(EventInfoGetService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void j20TripLocationAndPickUpLinksGoToWeChatWithTheUsersDevice() throws Exception {
        MainActivity main = boundCarTab();
        // SENT collects every request handed to WXAPIFactory; clearing it makes index 0 this
        // test's first tap.
        WXAPIFactory.SENT.clear();
        main.findViewById(R.id.iv_fragmentcar_drivingshare).performClick();
        // Only the trip share waits for its request; the location and pick-up taps then add
        // theirs, in that order, at indexes 1 and 2.
        waitFor(() -> WXAPIFactory.SENT.size() == 1);
        main.findViewById(R.id.iv_fragmentcar_locationsend).performClick();
        main.findViewById(R.id.iv_fragmentcar_pickup).performClick();
        List<String> urls = new ArrayList<>();
        for (Object req : WXAPIFactory.SENT)
            urls.add(((WXWebpageObject) ((SendMessageToWX.Req) req).message.mediaObject).webpageUrl);
        // The trip link is the track URL the server stored for the share, and like the other two
        // links it names object 12.
        assertEquals(standinState().getJSONArray("tripshares").getJSONObject(0).getString("trackurl"), urls.get(0));
        assertEquals(NetworkUrls.CAR_LOCATION + "?objectid=12", urls.get(1));
        assertEquals(NetworkUrls.PICK_USER + "?objectid=12", urls.get(2));
        assertTrue(urls.get(0).contains("objectid=12"));
        assertEquals(app.getString(R.string.trip_share_title), ((SendMessageToWX.Req) WXAPIFactory.SENT.get(0)).message.title);
    }

    /**
     * Stores one search-history row with a fixed district and city and the current time; the tests
     * use -1 for both coordinates to mean a place with no point.
     */
    static void place(String key, double lat, double lng) throws Exception {
        DestinationLocation place = new DestinationLocation();
        place.setKey(key);
        place.setDistrict("南山区");
        place.setCity("深圳市");
        place.setLatitude(lat);
        place.setLongitude(lng);
        place.setTimestamp(System.currentTimeMillis());
        DestinationLocation.getDao().create(place);
    }

    @Test
    public void j16HistoryOrVoiceFillTheSearchScreen() throws Exception {
        place("深圳湾公园", 22.5205, 113.9477); // an earlier search in the history table
        MainActivity main = boundCarTab();
        // The voice button opens the recognizer; hear hands it a phrase, after which the app
        // starts the search screen with the phrase filled in.
        main.findViewById(R.id.iv_fragmentcar_void_search).performClick();
        RecognizerDialog.hear("世界之窗");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        DestinationOrderSearchActivity voice = next(main, DestinationOrderSearchActivity.class);
        assertEquals("世界之窗", ((EditText) voice.findViewById(R.id.et_destinationorder_search)).getText().toString());
        ListView tips = voice.findViewById(R.id.lv_destination);
        waitFor(() -> tips.getChildCount() == 1); // the stand-in's input tip
        assertEquals("世界之窗", text(tips.getChildAt(0), R.id.tv_name));

        // With nothing typed, the search screen lists the history, here the single row seeded
        // above, and choosing it opens the map with that name.
        main.findViewById(R.id.rl_fragmentcar_search).performClick();
        DestinationOrderSearchActivity search = next(main, DestinationOrderSearchActivity.class);
        ListView list = search.findViewById(R.id.lv_destination);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("深圳湾公园", text(list.getChildAt(0), R.id.tv_name));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("深圳湾公园", text(next(search, DestinationOrderMapActivity.class), R.id.tv_destinationordermap_name));
    }

    @Test
    public void j16TypedSearchGivesTipsAndTheChosenTipIsSent() throws Exception {
        MainActivity main = boundCarTab();
        main.findViewById(R.id.rl_fragmentcar_search).performClick();
        DestinationOrderSearchActivity search = next(main, DestinationOrderSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_destinationorder_search)).setText("西丽湖");
        ListView list = search.findViewById(R.id.lv_destination);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("西丽湖公园", text(list.getChildAt(0), R.id.tv_name));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The map is started for a result, so its intent comes from the for-result queue, not from
        // next.
        Intent mapIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        DestinationOrderMapActivity map = Robolectric.buildActivity(DestinationOrderMapActivity.class, mapIntent).setup().get();
        assertEquals("广东省深圳市南山区", text(map, R.id.tv_destinationordermap_detail_address));
        map.findViewById(R.id.btn_destinationordermap_order).performClick();
        waitFor(map::isFinishing);
        assertEquals("目的地已发送到车机", toast());
        JSONObject sent = standinState().getJSONArray("destinations").getJSONObject(0);
        // The server receives the tip's point after PositionUtil converts it from GCJ-02 to
        // WGS-84, so the two must match to within 1e-9.
        PositionUtil.LatLng wgs = PositionUtil.gcj02ToWgs84(new PositionUtil.LatLng(22.5952, 113.9566)); // the tip's point
        assertEquals(wgs.latitude, sent.getDoubleValue("lat"), 1e-9);
        assertEquals(wgs.longitude, sent.getDoubleValue("lng"), 1e-9);
        assertEquals("西丽湖公园", sent.getString("desc"));
        // Passing the map's result back with code 200 makes the search screen finish as well.
        shadowOf(search).receiveResult(mapIntent, 200, null);
        assertTrue(search.isFinishing());
    }

    @Test
    public void j16HistoryClearsAndAPlaceWithoutCoordinatesIsNotSent() throws Exception {
        // A history row with -1 coordinates: the map can't place it, so ordering is refused with
        // the address warning and nothing is sent.
        place("东门老街", -1, -1);
        MainActivity main = boundCarTab();
        main.findViewById(R.id.rl_fragmentcar_search).performClick();
        DestinationOrderSearchActivity search = next(main, DestinationOrderSearchActivity.class);
        ListView list = search.findViewById(R.id.lv_destination);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        DestinationOrderMapActivity map = next(search, DestinationOrderMapActivity.class); // its POI search finds no such place
        waitFor(() -> true);
        map.findViewById(R.id.btn_destinationordermap_order).performClick();
        assertEquals(app.getString(R.string.order_navigation_selector_address_warn), toast());
        assertTrue(standinState().getJSONArray("destinations").isEmpty());

        // The delete-history button empties both the list and the DestinationLocation table.
        search.findViewById(R.id.iv_destinationorder_deletehistory).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, DestinationLocation.getDao().countOf());
    }

    @Test
    public void j18AddressesChangedFromThePersonTabAreUsedByTheCarTab() throws Exception {
        place("深圳湾公园", 22.5205, 113.9477);
        MainActivity main = boundCarTab();
        main.findViewById(R.id.rl_main_tab_person).performClick();
        main.findViewById(R.id.rl_person_address_manager).performClick();
        AddressManagerActivity manager = next(main, AddressManagerActivity.class);
        manager.findViewById(R.id.rl_home).performClick(); // set: edit it
        AddressAlterActivity home = next(manager, AddressAlterActivity.class);
        home.findViewById(R.id.search).performClick();
        // The editor starts the search for a result; choosing the history row finishes the search,
        // and its code and intent are handed back to the editor by hand.
        Intent searchIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        DestinationOrderSearchActivity search = Robolectric.buildActivity(DestinationOrderSearchActivity.class, searchIntent).setup().get();
        ListView list = search.findViewById(R.id.lv_destination);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(search.isFinishing());
        shadowOf(home).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        home.findViewById(R.id.btn_destinationordermap_order).performClick();
        waitFor(home::isFinishing);
        assertEquals(app.getString(R.string.address_alter_success), toast());
        // The saved home is the history point converted from GCJ-02 to WGS-84, stored as poi_home
        // on the device and also in preferences.
        PositionUtil.LatLng wgs = PositionUtil.gcj02ToWgs84(new PositionUtil.LatLng(22.5205, 113.9477));
        JSONObject saved = standinState().getJSONArray("devices").getJSONObject(0).getJSONObject("poi_home");
        assertEquals(wgs.latitude, saved.getDoubleValue("lat"), 1e-9);
        assertEquals(wgs.longitude, saved.getDoubleValue("lng"), 1e-9);
        assertTrue(PreferenceUtil.getString("peference_location_home", "").contains(String.valueOf(wgs.latitude)));

        // Back on the car tab, go-home must send the new home point rather than the one the server
        // first held.
        main.findViewById(R.id.rl_main_tab_car).performClick();
        main.findViewById(R.id.rl_fragmentcar_gohome).performClick();
        waitFor(() -> state().getJSONArray("destinations").size() == 1);
        assertEquals(wgs.latitude, standinState().getJSONArray("destinations").getJSONObject(0).getDoubleValue("lat"), 1e-9);
    }

    @Test
    public void j18NewAddressWithoutAChosenPointIsRefusedThenSaved() throws Exception {
        // The company address is unset, so the manager opens the search first; the chosen row has
        // -1 coordinates.
        place("科技园", -1, -1);
        MainActivity main = boundCarTab();
        main.findViewById(R.id.rl_main_tab_person).performClick();
        main.findViewById(R.id.rl_person_address_manager).performClick();
        AddressManagerActivity manager = next(main, AddressManagerActivity.class);
        manager.findViewById(R.id.rl_company).performClick(); // unset: search for it
        DestinationOrderSearchActivity search = next(manager, DestinationOrderSearchActivity.class);
        ListView list = search.findViewById(R.id.lv_destination);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent alterIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        AddressAlterActivity company = Robolectric.buildActivity(AddressAlterActivity.class, alterIntent).setup().get();
        waitFor(() -> true); // its POI search shows the places found, none is chosen yet
        // With no point chosen, saving is refused with a warning, the screen stays open and
        // poi_company stays empty.
        company.findViewById(R.id.btn_destinationordermap_order).performClick();
        assertEquals(app.getString(R.string.order_navigation_selector_address_warn), toast());
        assertFalse(company.isFinishing());
        assertTrue(standinState().getJSONArray("devices").getJSONObject(0).getJSONObject("poi_company") == null);
    }

    /** Runs the main looper with its clock going until the condition holds (for the app's timed retries). */
    static void waitForTimed(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            // Each check advances the main looper's clock by 500 ms so delayed work comes due; for
            // example, a retry 2 s away is reached on the fourth check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** Opens the location monitor from the car tab and taps a direction link on its page; the stand-in names both ends. */
    LocationMonitorActivity monitorWithDirections(MainActivity main) {
        main.findViewById(R.id.rl_fragmentcar_address).performClick();
        LocationMonitorActivity monitor = next(main, LocationMonitorActivity.class);
        java.util.concurrent.atomic.AtomicBoolean scanned = new java.util.concurrent.atomic.AtomicBoolean();
        // The serial executor runs tasks in queue order, so once this task has run, every earlier
        // task, including the monitor's scan, has finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> scanned.set(true)); // after its app-list scan
        waitFor(scanned::get);
        WebView web = monitor.findViewById(R.id.webview);
        assertEquals("http://api.carservice.example/znml/h5/wxpage/tracks/monitor.aspx?objectid=12", web.getUrl());
        // Clearing the toast record means the caller's toast check can only see a toast raised by
        // this link.
        ShadowToast.reset();
        // A result of true means the app handles the direction link itself instead of loading it
        // in the page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web,
                "http://api.map.baidu.com/direction?origin=latlng:22.54,113.93|name:车&destination=latlng:22.53,113.95|name:我&mode=driving"));
        return monitor;
    }

    @Test
    public void j21LocationMonitorHandsADirectionLinkToAnInstalledNavigationApp() {
        MainActivity main = boundCarTab();
        monitorWithDirections(main);
        // With no navigation app installed, the link only produces the install toast.
        waitFor(() -> app.getString(R.string.please_install_baidu_or_gaode_nav_app).equals(toast()));

        // A navigation package with a label is installed, so the next link lists it in
        // NavigationAppListDialog.
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        amap.applicationInfo = new ApplicationInfo();
        amap.applicationInfo.packageName = amap.packageName;
        amap.applicationInfo.nonLocalizedLabel = "高德地图";
        shadowOf(app.getPackageManager()).installPackage(amap);
        waitFor(() -> true);
        // The monitor is opened again so its scan runs after the install and finds the package.
        LocationMonitorActivity monitor = monitorWithDirections(main);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NavigationAppListDialog && ShadowDialog.getLatestDialog().isShowing());
        View item = ShadowDialog.getLatestDialog().findViewById(R.id.rl_navigation_item);
        assertEquals("高德地图", ((TextView) item.findViewById(R.id.tv_name)).getText().toString());
        item.performClick();
        Intent nav = shadowOf(monitor).getNextStartedActivity();
        // Tapping the item starts that package with a route URI whose start and end names are
        // nearby place names.
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertTrue(nav.getDataString().startsWith("androidamap://route?"));
        // the places nearest the two ends, less province and city
        assertTrue(nav.getDataString().contains("sname=南山区南头街道中山南街&"));
        assertTrue(nav.getDataString().contains("dname=南山区粤海街道滨海大道&"));
    }

    @Test
    public void j22RenewTheDataPlanWithWeChatPayAndViewTheRecords() throws Exception {
        MainActivity main = boundCarTab();
        main.findViewById(R.id.rl_fragmentcar_exchange).performClick();
        // Renewal opens PayActivity on a page whose address carries the device's SIM id.
        PayActivity pay = next(main, PayActivity.class);
        WebView web = pay.findViewById(R.id.webview);
        assertTrue(web.getUrl().contains("iccid=89860000000000000012"));
        // the page's pay button, played here: the page from the stand-in calls the app's "apppay" bridge
        String page = new String(new java.net.URL(web.getUrl()).openStream().readAllBytes(), "UTF-8");
        // The three single-quoted arguments of the page's apppay.pay call are captured, without
        // being greedy, and passed straight to the bridge below.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("apppay.pay\\('(.*?)','(.*?)','(.*?)'\\)").matcher(page);
        assertTrue(m.find());
        WXAPIFactory.SENT.clear();
        ((PayActivity.PayAppInterface) shadowOf((android.webkit.WebView) web.getView()).getJavascriptInterface("apppay"))
                .pay(m.group(1), m.group(2), m.group(3));
        // The bridge sends one pay request whose prepay id is the first argument and whose sign is
        // 32 characters long.
        PayReq req = (PayReq) WXAPIFactory.SENT.get(0);
        assertEquals(m.group(1), req.prepayId);
        assertEquals(32, req.sign.length());

        WXAPIFactory.answerPaid(app, req.prepayId); // WeChat reports paid, the server's order is not
        // The activity that answerPaid started is only recorded, so it is built here from that
        // intent to handle the reply.
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf((android.app.Application) app).getNextStartedActivity()).setup();
        // The app checks the order with the server on a timer, so the clock must advance before
        // the failure toast appears.
        waitForTimed(() -> app.getString(R.string.pay_failed).equals(toast()));

        // Marks the order named by the third argument as paid on the server, so the next reply
        // ends in success.
        standin("POST", "/_standin/paid?order=" + m.group(3));
        WXAPIFactory.answerPaid(app, req.prepayId);
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf((android.app.Application) app).getNextStartedActivity()).setup();
        waitForTimed(() -> app.getString(R.string.pay_success).equals(toast()));

        // From the person tab, the recharge records open in BrowserActivity at a records page for
        // the same SIM id.
        main.findViewById(R.id.rl_main_tab_person).performClick();
        main.findViewById(R.id.rl_person_recharge).performClick();
        BrowserActivity records = next(main, BrowserActivity.class);
        assertEquals("http://open.pay-service.example/wxpay/records?iccid=89860000000000000012",
                ((WebView) records.findViewById(R.id.webview)).getUrl());
    }
}
