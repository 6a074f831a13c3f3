/*
 * Drives MainActivity's Event tab and the screens it opens, checking results in the views, the
 * local database and the standinState() JSON. Every test starts from startMain or loggedIn,
 * reaches the tab through events() and waits for the list to fill. It then works on rows via
 * row(), which scrolls a position into view first. On the Event tab the adapter count is always
 * the number of events plus two; in the collection list it is plus one. The SDK classes for
 * WeChat, QQ and Weibo keep the requests they are given in static lists that the sharing test
 * reads.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.prilalio.cartools.activity.CollectionActivity;
import com.prilalio.cartools.activity.DeviceBindActivity;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.VideoDetailActivity3;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.PositionMapInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.fragment.FragmentEvent;
import com.prilalio.cartools.fragment.FragmentSquare;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.wbapi.WBShareActivity;
import com.prilalio.cartools.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import standin.DashcamServer;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/** J23-J26: the Event tab's events, their collection, sharing and details. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventJobsTest extends AppTestBase {

    /**
     * Commits the first-use flag as false before the activity is built, so MainActivity reads it
     * as already set; setup() then takes the activity through its lifecycle to resumed.
     */
    static MainActivity startMain() {
        PreferenceUtil.commitBoolean("peference_first_use_app", false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logs in on the LoginActivity the intent opens (the Event tab's empty view, for one). */
    static void login(Intent intent, String phone, String password) {
        // The LoginActivity is built from the given intent, so the same helper serves a login
        // started by the app and one started by the test.
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), phone, password);
        // && binds tighter than ||, so the wait ends when the login finishes, or when the latest
        // dialog has a cancel button, as the bind prompt for an unbound user does.
        waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel) != null);
    }

    /**
     * Returns the first fragment of that class among the support fragment manager's fragments, and
     * fails the test with the class's simple name if there is none.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f))
                return (T) f;
        throw new AssertionError(c.getSimpleName());
    }

    static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.listview);
    }

    /** Scrolls the list to its end and lets it rest there, as a user's fling does. */
    static void scrollToEnd(ListView list) {
        // Selecting the last index does not scroll at once, so the wait runs until that index is
        // the last visible one.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // The idle state is handed straight to the listener registered on the list, as the end of
        // a real fling would report it.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Taps an item of the popup window shown last. */
    static void popup(int id) {
        // The popup is found on the application's shadow, so this works whichever activity opened
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /**
     * Brings the position into view and returns its child view, offset by the first visible
     * position; for position 7 with position 4 first visible, that is child 3.
     */
    static View row(ListView list, int position) {
        list.setSelection(position);
        waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Looks up the cached address rows for one address string, rethrowing the checked SQLException
     * so it can be used in lambdas.
     */
    static List<PositionMapInfo> cached(String address) {
        try {
            return PositionMapInfo.getDao().queryForEq("address", address);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the Event tab first so the FragmentEvent list is showing before it is returned.
     */
    private ListView events(MainActivity main) {
        main.findViewById(R.id.rl_main_tab_yinji).performClick();
        return list(fragment(main, FragmentEvent.class));
    }

    @Test
    public void eventsPageFilterPlayAndShowCachedAddresses() throws Exception {
        // The address for this point is cached before the app starts, so the oldest event can show
        // it.
        PositionMapInfo.getDao().create(new PositionMapInfo(22.54, 113.93, "南山区科技园南路"));
        MainActivity main = startMain();
        ListView list = events(main);
        View empty = fragment(main, FragmentEvent.class).getView().findViewById(R.id.iv_emptyview_icon);
        // As a guest, tapping the empty view must start LoginActivity.
        empty.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        login(next, "13800000001", "123456");
        // Eight events plus the two extra adapter entries.
        waitFor(() -> list.getAdapter().getCount() == 8 + 2);
        TextView footer = list.findViewById(R.id.tv_footerview_content);
        assertEquals(app.getString(R.string.footerview_loadingmore), footer.getText().toString());
        scrollToEnd(list);
        // Scrolling to the end asks for more, the footer then says there is no more, and the count
        // below stays the same.
        waitFor(() -> app.getString(R.string.footerview_nomore).equals(footer.getText().toString()));
        assertEquals(8 + 2, list.getAdapter().getCount());
        // 101 (the oldest) has its address in the cache
        assertEquals("南山区科技园南路", text(row(list, 7), R.id.tv_location));

        String address = "广东省深圳市南山区桃源街道龙珠大道"; // 108's: the place nearest it in the stand-in's table
        // The newest event's address is resolved after the list shows, and is then saved to the
        // cache with the event's latitude of 22.568.
        waitFor(() -> address.equals(text(row(list, 0), R.id.tv_location)));
        waitFor(() -> cached(address).size() == 1);
        assertEquals(22.568, cached(address).get(0).getLat(), 1e-9);
        View play = row(list, 0).findViewById(R.id.fl_play);
        play.performClick();
        // Tapping play hides the play overlay of that row and starts its video view.
        assertEquals(View.GONE, play.getVisibility());
        IjkVideoView player = row(list, 0).findViewById(R.id.videoview);
        waitFor(player::isPlaying);

        View bar = fragment(main, FragmentEvent.class).getView().findViewById(R.id.customactionbarfragmentevent);
        TextView title = bar.findViewById(R.id.tv_title);
        int[] types = {R.id.rl_startcar, R.id.rl_stopcar, R.id.rl_brake, R.id.rl_lockvideo, R.id.rl_speedfast, R.id.rl_speedslow, R.id.rl_all};
        // Expected event counts for each filter in types, in the same order; for example, brake
        // gives 2 + 2 = 4 adapter entries, and the last filter, rl_all, brings back all eight.
        int[] counts = {1, 1, 2, 2, 1, 0, 8};
        String[] titles = {"全部", "全部", "急刹车", "锁定视频", "急加速", "急减速", "全部"};  // 1 and 2 have no title of their own
        for (int i = 0; i < types.length; i++) {
            // Copied into a local so the lambda below can capture it.
            int n = counts[i] + 2;
            title.performClick();
            popup(types[i]);
            waitFor(() -> list.getAdapter().getCount() == n);
            assertEquals(titles[i], title.getText().toString());
        }
        assertTrue(!player.isPlaying());  // a new list stops the player
    }

    @Test
    public void guestsAndUnboundUsersAreLedToLoginOrBinding() {
        MainActivity main = startMain();
        FragmentEvent fragment = fragment(main, FragmentEvent.class);
        events(main);
        View bar = fragment.getView().findViewById(R.id.customactionbarfragmentevent);
        // The collection, file manager and filter title must each show the not-logged-in toast for
        // a guest.
        for (int id : new int[]{R.id.rl_collection, R.id.rl_filemanager, R.id.tv_title}) {
            bar.findViewById(id).performClick();
            assertEquals(app.getString(R.string.unlogin), ShadowToast.getTextOfLatestToast());
        }
        fragment.getView().findViewById(R.id.iv_emptyview_icon).performClick();
        login(shadowOf(main).getNextStartedActivity(), "13800000002", "654321");
        // Cancels the bind prompt that user 2, who has no device, gets after logging in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        waitFor(() -> true);
        // Logged in but unbound, the same three controls show the unbound toast and start no
        // activity.
        for (int id : new int[]{R.id.rl_collection, R.id.rl_filemanager, R.id.tv_title}) {
            bar.findViewById(id).performClick();
            assertEquals(app.getString(R.string.unbind_device), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        fragment.getView().findViewById(R.id.iv_emptyview_icon).performClick();
        // The empty view now leads to binding a device instead of to login, and the list holds no
        // events.
        assertEquals(DeviceBindActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, list(fragment).getAdapter().getCount() - 2);
    }

    static MainActivity loggedIn(String phone, String password) {
        // Logs in before MainActivity exists, so the tab starts already logged in.
        login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), phone, password);
        return startMain();
    }

    private static int icon(View row) {
        // Compares by the resource id the drawable was created from, which tells the collected
        // icon from the uncollected one.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_collection)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Finds the event by eventid in the JSON state and returns the ids of users who collected it;
     * null if no event has that id.
     */
    private static List<Object> lovedBy(int eventid) throws Exception {
        for (Object e : standinState().getJSONArray("events"))
            if (((JSONObject) e).getIntValue("eventid") == eventid)
                return ((JSONObject) e).getJSONArray("lovedBy");
        return null;
    }

    @Test
    public void collectUncollectAndTheCollectionList() throws Exception {
        MainActivity main = loggedIn("13800000001", "123456");
        ListView list = events(main);
        waitFor(() -> list.getAdapter().getCount() == 8 + 2);
        // Event 105 starts out collected by user 1.
        assertEquals(R.drawable.ic_fragmentevent_collection, icon(row(list, 3)));  // 105
        row(list, 7).findViewById(R.id.fl_collection).performClick();  // 101
        // Each tap toggles the collection, and the JSON state and the icon must both follow.
        waitFor(() -> icon(row(list, 7)) == R.drawable.ic_fragmentevent_collection);
        assertEquals(List.of(1), lovedBy(101));
        row(list, 7).findViewById(R.id.fl_collection).performClick();
        waitFor(() -> icon(row(list, 7)) == R.drawable.ic_fragmentevent_uncollection);
        assertTrue(lovedBy(101).isEmpty());

        // Opens the collection screen from the intent the tab's collection button starts.
        fragment(main, FragmentEvent.class).getView().findViewById(R.id.rl_collection).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        FragmentEvent loved = fragment(collection, FragmentEvent.class);
        ListView lovedList = list(loved);
        // Two collected events, 105 and 102, plus one extra entry; this FragmentEvent hides the
        // action bar.
        waitFor(() -> lovedList.getAdapter().getCount() == 2 + 1);
        assertEquals(View.GONE, loved.getView().findViewById(R.id.customactionbarfragmentevent).getVisibility());
        // In the collection list, uncollecting first asks for confirmation, and cancelling must
        // leave the event collected.
        row(lovedList, 0).findViewById(R.id.fl_collection).performClick();  // 105
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cancel_collection_event_confirm),
                text(confirm.getWindow().getDecorView(), R.id.tv_dialog_content));
        confirm.findViewById(R.id.btn_dialog_cancel).performClick();
        row(lovedList, 0).findViewById(R.id.fl_collection).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // Confirming removes 105 from the list and from the JSON state, while 102 stays collected.
        waitFor(() -> lovedList.getAdapter().getCount() == 1 + 1);
        assertTrue(lovedBy(105).isEmpty());
        assertEquals(List.of(1), lovedBy(102));
        // the Event tab's row follows
        assertEquals(R.drawable.ic_fragmentevent_uncollection, icon(row(list, 3)));
    }

    /** Taps the row's share button and then the platform in the share popup. */
    static void share(View shareButton, int platform) {
        // The share button opens the popup, and popup() then taps the platform in it.
        shareButton.performClick();
        popup(platform);
    }

    /**
     * Base URL of the event videos; media() URL-encodes a full video URL as it appears in a share
     * link's query.
     */
    static final String MEDIA = "http://media.vehicle-service.example/media/";

    static String media(String name) throws Exception {
        // For example, media("ev108.mp4") encodes MEDIA + "ev108.mp4", turning ":" into %3A and
        // "/" into %2F.
        return URLEncoder.encode(MEDIA + name, "UTF-8");
    }

    @Test
    public void shareEventsThenTheyArePostedToTheSquare() throws Exception {
        // The SDKs' static request lists keep entries between tests, so they are emptied first.
        WXAPIFactory.SENT.clear();
        Tencent.SHARES.clear();
        WeiboShareSDK.SENT.clear();
        MainActivity main = loggedIn("13800000001", "123456");
        ListView list = events(main);
        waitFor(() -> list.getAdapter().getCount() == 8 + 2);
        // Clears the activities started while loading, so the next started activity is the one
        // opened by sharing.
        shadowOf(main).clearNextStartedActivities();

        share(row(list, 0).findViewById(R.id.tv_share), R.id.share_weixin_friends);  // 108
        waitFor(() -> WXAPIFactory.SENT.size() == 1);
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
        // Scene 1 is what sharing to WeChat friends must set.
        assertEquals(1, wx.scene);
        String url = ((WXWebpageObject) wx.message.mediaObject).webpageUrl;
        // The shared page is SHARE_EVENT_VIDEO with a query whose videoURL parameter is the
        // encoded video URL.
        assertTrue(url, url.startsWith(NetworkUrls.SHARE_EVENT_VIDEO + "?") && url.contains("videoURL=" + media("ev108.mp4")));
        // Building WXEntryActivity from the started intent completes the share, after which event
        // 108 must appear in the square.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> squareHas(108));

        share(row(list, 1).findViewById(R.id.tv_share), R.id.share_qq);  // 107
        share(row(list, 2).findViewById(R.id.tv_share), R.id.share_qq_qzone);  // 106
        waitFor(() -> Tencent.SHARES.size() == 2 && squareHas(107) && squareHas(106));
        // The second QQ share, 106, targets qzone and links to its encoded video.
        assertEquals("qzone", Tencent.SHARES.get(1).getString("target"));
        assertTrue(Tencent.SHARES.get(1).getString("targetUrl").contains(media("ev106.mp4")));

        share(row(list, 3).findViewById(R.id.tv_share), R.id.share_weibo);  // 105
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Weibo sharing opens WBShareActivity, which sends the message whose action URL holds the
        // encoded video.
        ActivityController<WBShareActivity> wb = Robolectric.buildActivity(WBShareActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(WeiboShareSDK.SENT.get(0).multiMessage.mediaObject.actionUrl.contains(media("ev105.mp4")));
        // Delivers the activity WBShareActivity started back to it as a new intent; event 105 then
        // reaches the square and the share activity finishes.
        wb.newIntent(shadowOf(wb.get()).getNextStartedActivity());
        waitFor(() -> squareHas(105));
        assertTrue(wb.get().isFinishing());

        main.findViewById(R.id.rl_main_tab_square).performClick();
        // Refreshes the square by hand so it reloads after the four shares, then expects seven
        // posts plus two extra entries.
        fragment(main, FragmentSquare.class).onRefresh();
        ListView square = list(fragment(main, FragmentSquare.class));
        waitFor(() -> square.getAdapter().getCount() == 7 + 2);
    }

    /**
     * True if any post in the JSON state's square array has that eventid; any failure to read the
     * state fails the test.
     */
    private static boolean squareHas(int eventid) {
        try {
            for (Object v : standinState().getJSONArray("square"))
                if (((JSONObject) v).getIntValue("eventid") == eventid)
                    return true;
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField searches only c itself, so c must be the class that declares the field;
     * access is forced for private fields.
     */
    static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private VideoDetailActivity3 detail(MainActivity main, ListView list) {
        // Clears started activities so the one built below comes from the tap on the detail
        // button.
        shadowOf(main).clearNextStartedActivities();
        row(list, 0).findViewById(R.id.tv_detail).performClick();  // 108, clip video/20160614_081000.mp4
        return Robolectric.buildActivity(VideoDetailActivity3.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void eventDetailShowsThePointStreamsOnTheCarWifiAndDownloads() throws Exception {
        MainActivity main = loggedIn("13800000001", "123456");
        ListView list = events(main);
        waitFor(() -> list.getAdapter().getCount() == 8 + 2);
        VideoDetailActivity3 detail = detail(main, list);
        // The marker must sit at the event's GPS point as converted by Tools.fromGpsToAmap, to
        // within 1e-9 degrees.
        LatLonPoint point = Tools.fromGpsToAmap(22.568, 113.965, app);
        LatLng marker = ((Marker) field(detail, VideoDetailActivity3.class, "regeoMarker")).getPosition();
        assertEquals(point.getLatitude(), marker.latitude, 1e-9);
        assertEquals(point.getLongitude(), marker.longitude, 1e-9);
        // Before the car's Wi-Fi is joined, the screen shows its not-connected panel.
        waitFor(() -> detail.findViewById(R.id.rl_unconnect_to_car).getVisibility() == View.VISIBLE);

        joinCarWifi();
        // Sends the connected Wi-Fi broadcast by hand; the screen must then hide the not-connected
        // panel and stream the clip.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        View video = detail.findViewById(R.id.video_view);
        String clip = "video/20160614_081000.mp4";
        waitFor(() -> detail.findViewById(R.id.rl_unconnect_to_car).getVisibility() == View.GONE);
        // On the car's Wi-Fi the clip streams from the dashcam's HTTP address on port 2016.
        waitFor(() -> ("http://127.0.0.1:2016/" + clip).equals(path(video)));
        video.findViewById(R.id.control_start).performClick();
        // Once playback starts, the total time shows the clip's four-second length.
        waitFor(() -> "00:04".equals(text(video, R.id.control_total)));

        detail.findViewById(R.id.fl_download).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_download_notify).getVisibility());
        ImageView status = detail.findViewById(R.id.iv_download_status);
        // Waits until the status icon's drawable reaches level 3, then compares the cached copy
        // with the device's file byte for byte.
        waitFor(() -> status.getDrawable().getLevel() == 3);
        File local = new File(VideoFileInfo.getCachFileName(app, clip));
        assertArrayEquals(Files.readAllBytes(new File(DashcamServer.getMediaRoot(), clip).toPath()), Files.readAllBytes(local.toPath()));

        VideoDetailActivity3 again = detail(main, list);
        View localVideo = again.findViewById(R.id.video_view);
        // Opened again, the same event plays the downloaded local file instead of the car's URL.
        waitFor(() -> local.getPath().equals(path(localVideo)));
        localVideo.findViewById(R.id.control_start).performClick();
        waitFor(() -> "00:04".equals(text(localVideo, R.id.control_total)));
    }

    /**
     * Reads the private mPath field of IjkVideoView, rethrowing any reflection failure so it can
     * run inside waitFor lambdas.
     */
    private static String path(View video) {
        try {
            return (String) field(video, IjkVideoView.class, "mPath");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
