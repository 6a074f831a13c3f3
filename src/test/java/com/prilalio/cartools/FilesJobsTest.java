/*
 * Drives the Event tab's file manager end to end under Robolectric. It signs in through
 * LoginActivity, opens FileManagerActivity2 from MainActivity and fakes joining the dashcam's
 * Wi-Fi, then taps through the cloud and local video and photo lists. Downloads are checked by
 * comparing the server's media files byte for byte with the phone's copies, and by counting
 * database rows through the VideoFileInfo and PhotoInfo DAOs. The field fm is set by
 * openFileManager or dashcamVideos, and tab and the action-bar taps read it, so one of those must
 * run first. waitFor, logIn, joinCarWifi, control and app are inherited.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilalio.cartools.activity.FileManagerActivity2;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.PictureBrowsersActivity;
import com.prilalio.cartools.activity.VideoPlayerActivity;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.fragment.FragmentCloudPhotoManager;
import com.prilalio.cartools.fragment.FragmentCloudVideoManager;
import com.prilalio.cartools.fragment.FragmentLocalPhotoManager;
import com.prilalio.cartools.fragment.FragmentLocalVideoManager;
import com.prilalio.cartools.fragment.FragmentPictureBrowser;
import com.prilalio.cartools.util.PreferenceUtil;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.DashcamServer;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/** J32-J37: the dashcam's and the phone's files in the Event tab's file manager (FileManagerActivity2). */
public class FilesJobsTest extends AppTestBase {

    /**
     * The file manager under test. localVideosShowStateAndDelete replaces it with a freshly built,
     * recreated activity.
     */
    FileManagerActivity2 fm;

    /** Signs in as user 1 (bound to device 12) through LoginActivity. */
    static void signIn() {
        // a phone's shared storage is mounted (the app keeps its downloads and cuts there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a finger on the screen: lists don't scroll to a focused footer
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Signs in with user 1's phone number and password.
        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13800000001", "123456");
        // Waits for both sign-in and device binding, because the file manager's device lists
        // depend on a bound device.
        waitFor(() -> GlobalUserInfo.islogin() && GlobalUserInfo.isBindDevice());
    }

    /** Signs in, then the Event tab's file manager icon: FileManagerActivity2 (MainActivity stays behind it). */
    static FileManagerActivity2 openFileManager() {
        signIn();
        // Set before MainActivity is built, because setup() runs its creation and resume at once.
        PreferenceUtil.commitBoolean("peference_first_use_app", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_main_tab_yinji).performClick();
        // The condition is true at once, so this call only gives waitFor one turn to run queued
        // work before the next tap.
        waitFor(() -> true);
        main.findViewById(R.id.rl_filemanager).performClick();
        // The tap must start FileManagerActivity2. That same intent then builds the activity, so
        // any extras it carries arrive as the app sent them.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FileManagerActivity2.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FileManagerActivity2.class, next).setup().get();
    }

    /** The phone joins the dashcam's Wi-Fi: the system's broadcast reaches FragmentCar's receiver. */
    void wifiConnected() {
        // Marks the shadow Wi-Fi as joined first, so receivers that check the connection on this
        // broadcast find the car network.
        joinCarWifi();
        // A connected Wi-Fi NetworkInfo, the extra that NETWORK_STATE_CHANGED_ACTION receivers
        // read.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        // Searches only one level down: the child fragments of each top-level fragment, never the
        // top-level fragments themselves.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            for (Fragment g : f.getChildFragmentManager().getFragments())
                if (c.isInstance(g))
                    return (T) g;
        // Fails the test with the name of the fragment type that was not found.
        throw new AssertionError(c.getSimpleName());
    }

    /** Taps the tab of that title on the file manager's cloud (0) or local (1) page. */
    void tab(int page, int title) {
        // page indexes the activity's top-level fragment list: 0 is the cloud page and 1 is the
        // local page.
        View v = fm.getSupportFragmentManager().getFragments().get(page).getView();
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the title, ignoring case. get(0) throws if nothing
        // matches.
        v.findViewsWithText(found, app.getString(title), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Waits until the page's list shows rows. */
    static void loaded(View page) {
        // Row 0 must also hold an rl_left cell, so a child view of some other layout does not
        // count as loaded.
        waitFor(() -> row(page, 0) != null && row(page, 0).findViewById(R.id.rl_left) != null);
    }

    static int count(View page) {
        // The adapter counts rows of two items each, not single files: 9 clips padded per day make
        // 6 rows.
        return ((StickyListHeadersListView) page.findViewById(R.id.expendlist)).getAdapter().getCount();
    }

    static View row(View page, int i) {
        // getChildAt takes a position among the child views currently laid out, not an adapter
        // position.
        return ((StickyListHeadersListView) page.findViewById(R.id.expendlist)).getWrappedList().getChildAt(i);
    }

    static void confirm(String content) {
        // Takes the newest dialog and requires its message to match exactly before tapping
        // confirm.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(content, ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
        d.findViewById(R.id.btn_dialog_confirm).performClick();
    }

    /** File manager open on the car's Wi-Fi, its video list loaded. */
    View dashcamVideos() {
        fm = openFileManager();
        // The page's view is taken before the Wi-Fi broadcast, so the list loads in response to
        // the join.
        View v = fragment(fm, FragmentCloudVideoManager.class).getView();
        wifiConnected();
        loaded(v);
        return v;
    }

    File local(String srcPath) {
        // The path the app computes for its local copy of a dashcam file. Tests watch its length
        // to follow a download.
        return new File(VideoFileInfo.getCachFileName(app, srcPath));
    }

    static int rows(String column, Object value) {
        try {
            // SQLException is rethrown unchecked so the waitFor lambdas can call this method.
            return VideoFileInfo.getDao().queryForEq(column, value).size();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static int photos(int status) {
        try {
            // Counts photos in the given status. Two downloaded photos bring status 2 to a count
            // of 2.
            return PhotoInfo.getDao().queryForEq("status", status).size();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void dashcamVideosListByDayAndPlay() {
        fm = openFileManager();
        View v = fragment(fm, FragmentCloudVideoManager.class).getView();
        // Before the Wi-Fi join, the page shows its "not connected to car" notice.
        assertEquals(View.VISIBLE, v.findViewById(R.id.unconnecttocar).getVisibility());

        wifiConnected();
        loaded(v);
        assertEquals(View.GONE, v.findViewById(R.id.unconnecttocar).getVisibility());
        // 9 clips over 3 days, each day padded to an even count: 6 rows of two, newest day first
        StickyListHeadersListView list = v.findViewById(R.id.expendlist);
        assertEquals(6, count(v));
        // Row i belongs to day 14 - i/2. For example, i = 3 gives 3/2 = 1 and the header
        // "2016-06-13". Rows 0 and 1 share day 14.
        for (int i = 0; i < 6; i++)
            assertEquals("2016-06-1" + (4 - i / 2), ((TextView) list.getAdapter().getHeaderView(i, null, list)
                    .findViewById(R.id.tv_time)).getText());
        ImageView thumb = row(v, 0).findViewById(R.id.iv_left_photo);
        // Thumbnails load asynchronously, so the test waits for a bitmap.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // Day 14 has three clips, so row 1's right cell is the padding and stays invisible.
        assertEquals(View.INVISIBLE, row(v, 1).findViewById(R.id.rl_right).getVisibility());

        thumb.performClick();
        // opened off the car's Wi-Fi, the player waits for it and plays once it joins
        WifiInfo home = ShadowWifiInfo.newInstance();
        // The phone is on another network when the player is built, so the player starts with its
        // "not connected" notice.
        shadowOf(home).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        // The thumbnail tap started VideoPlayerActivity. It is built from that intent.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(fm).getNextStartedActivity()).setup().get();
        View notice = player.findViewById(R.id.rl_unconnect_to_car);
        assertEquals(View.VISIBLE, notice.getVisibility());
        wifiConnected();
        waitFor(() -> notice.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, player.findViewById(R.id.control_start).getVisibility());
        IjkVideoView video = player.findViewById(R.id.video_view);
        player.findViewById(R.id.control_start).performClick();
        waitFor(() -> video.getCurrentState() == 3);
        // Duration is in milliseconds, so the clip is about two seconds, within 100.
        assertEquals(2000, video.getDuration(), 100);
    }

    @Test
    public void batchDownloadPausesResumesByRangeAndAfterReconnect() throws Exception {
        View v = dashcamVideos();
        // Edit mode shows the check boxes and the download and delete bar.
        fm.findViewById(R.id.tv_edit).performClick();
        View download = v.findViewById(R.id.iv_download);
        download.performClick();
        // With nothing selected, download only shows a toast.
        assertEquals("请先选择要下载的文件", ShadowToast.getTextOfLatestToast());
        // Row 0 holds the two newest clips of day 14, in the order of src.
        row(v, 0).findViewById(R.id.iv_left_check).performClick();
        row(v, 0).findViewById(R.id.iv_right_check).performClick();
        // the car's Wi-Fi stalls the transfers after their first bytes
        control(2016, "POST", "/_standin/hold?on=true");
        download.performClick();
        // The count in the message matches the two checked cells.
        confirm("确定要下载选定的2个后视镜上的文件吗？");
        String[] src = {"video/20160614_190000.mp4", "video/20160614_081000.mp4"};
        // Both files have bytes, so both transfers started before the hold stalled them.
        waitFor(() -> local(src[0]).length() > 0 && local(src[1]).length() > 0);

        // the local list shows both downloading; the first one's controller pauses it
        fm.findViewById(R.id.btn_actionbar_1).performClick();
        View l = fragment(fm, FragmentLocalVideoManager.class).getView();
        loaded(l);
        View pause = row(l, 0).findViewById(R.id.left_controller);
        // The tap changes the status icon's drawable level from 1 to 2.
        assertEquals(1, ((ImageView) pause.findViewById(R.id.iv_download_status)).getDrawable().getLevel());
        pause.performClick();
        assertEquals(2, ((ImageView) pause.findViewById(R.id.iv_download_status)).getDrawable().getLevel());

        // the Wi-Fi comes back: the unfinished (not paused) one resumes from its length
        wifiConnected();
        control(2016, "POST", "/_standin/hold?on=false");
        // The server's copy, the reference for the finished download.
        File car1 = new File(DashcamServer.getMediaRoot(), src[1]);
        waitFor(() -> local(src[1]).length() == car1.length());
        assertArrayEquals(bytes(car1), bytes(local(src[1])));
        // The paused file stays shorter than the server's, so the pause held while the other file
        // resumed.
        long paused = local(src[0]).length();
        File car0 = new File(DashcamServer.getMediaRoot(), src[0]);
        assertTrue(paused < car0.length());

        // A second tap on the same controller resumes the paused download.
        pause.performClick();
        waitFor(() -> local(src[0]).length() == car0.length());
        assertArrayEquals(bytes(car0), bytes(local(src[0])));
        // Waits until the database also records both files at status 3.
        waitFor(() -> rows("status", 3) == 2);

        // both are listed already: the warning
        fm.findViewById(R.id.btn_actionbar_0).performClick();
        // The cloud list must finish refreshing before its rows are reused.
        waitFor(() -> !((SwipeRefreshLayout) v.findViewById(R.id.swiprefresh)).isRefreshing());
        fm.findViewById(R.id.tv_edit).performClick();
        fm.findViewById(R.id.tv_edit).performClick();
        row(v, 0).findViewById(R.id.iv_left_check).performClick();
        row(v, 0).findViewById(R.id.iv_right_check).performClick();
        download.performClick();
        // Both selected clips are already in the download list, so download is refused with this
        // toast.
        assertEquals("您选中的文件已经全部在下载列表中或者已经下载完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batchDeleteOnDashcamRemovesClipsAndTheirDownloads() throws Exception {
        View v = dashcamVideos();
        fm.findViewById(R.id.tv_edit).performClick();
        View delete = v.findViewById(R.id.iv_delete);
        delete.performClick();
        // Delete with nothing selected only shows a toast.
        assertEquals("请先选择要删除的文件", ShadowToast.getTextOfLatestToast());
        // one clip is downloading (stalled) when both are deleted
        control(2016, "POST", "/_standin/hold?on=true");
        row(v, 0).findViewById(R.id.iv_left_check).performClick();
        v.findViewById(R.id.iv_download).performClick();
        // Starts one download (src[0]), which the hold keeps unfinished.
        confirm("确定要下载选定的1个后视镜上的文件吗？");
        String[] src = {"video/20160614_190000.mp4", "video/20160614_081000.mp4"};
        waitFor(() -> local(src[0]).length() > 0);
        // The second selection makes two clips, one of which has a local task.
        row(v, 0).findViewById(R.id.iv_right_check).performClick();
        delete.performClick();
        // The message counts both the dashcam files and the one local download task they take with
        // them.
        confirm("确定要删除选定的2个后视镜上的文件吗？确定删除则会同时删除本地的1个下载任务");
        // Deleting removes the task's database row and its partial file.
        waitFor(() -> rows("uid", 1) == 0 && !local(src[0]).exists());
        control(2016, "POST", "/_standin/hold?on=false");
        for (String s : src)
            assertTrue(!new File(DashcamServer.getMediaRoot(), s).exists());
        // Day 14 drops from 3 clips to 1, padded to one row, while days 13 and 12 keep two rows
        // each: 1 + 2 + 2 = 5.
        assertEquals(5, count(v));
        // substring(6) drops the label's first six characters and keeps the clock time of the
        // newest remaining clip.
        assertEquals("07:50:30", ((TextView) row(v, 0).findViewById(R.id.tv_left_time)).getText().toString().substring(6));

        // a clip another phone deleted meanwhile: the car's reason, and the clip stays listed
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:2016/prilalio.api/deletevideo")
                .openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write("[{\"videoId\":7}]".getBytes());
        assertEquals(200, c.getResponseCode());
        row(v, 0).findViewById(R.id.iv_left_check).performClick();
        delete.performClick();
        confirm("确定要删除选定的1个后视镜上的文件吗？");
        // The app shows the server's reason as a toast.
        waitFor(() -> "file not exist".equals(ShadowToast.getTextOfLatestToast()));
        // The list keeps the clip after the failed delete.
        assertEquals("07:50:30", ((TextView) row(v, 0).findViewById(R.id.tv_left_time)).getText().toString().substring(6));
    }

    @Test
    public void dashcamPhotosBrowseShareDownloadDelete() throws Exception {
        dashcamVideos();
        // Switches the cloud page, page 0, to its photo tab.
        tab(0, R.string.photo);
        View v = fragment(fm, FragmentCloudPhotoManager.class).getView();
        loaded(v);
        // 5 photos over 3 days: rows 14 (2), 13 (2), 12 (1 and a blank)
        assertEquals(3, count(v));

        row(v, 0).findViewById(R.id.iv_left_photo).performClick();
        PictureBrowsersActivity browser = Robolectric.buildActivity(PictureBrowsersActivity.class,
                shadowOf(fm).getNextStartedActivity()).setup().get();
        // Tapping the first photo opens the browser at the first of all 5 photos.
        assertEquals("1/5", ((TextView) browser.findViewById(R.id.tv_index)).getText().toString());
        ((ViewPager) browser.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("2/5", ((TextView) browser.findViewById(R.id.tv_index)).getText().toString());
        // The browser's fragment at index 1 is the second page, the one now shown.
        View share = ((FragmentPictureBrowser) browser.getSupportFragmentManager().getFragments().get(1))
                .getView().findViewById(R.id.iv_share);
        // The share icon appears only after the photo has loaded.
        waitFor(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        // A tap on the QQ entry in the popup adds exactly one record to Tencent.SHARES.
        int shares = Tencent.SHARES.size();
        shadowOf((Application) app).getLatestPopupWindow().getContentView().findViewById(R.id.share_qq).performClick();
        assertEquals(shares + 1, Tencent.SHARES.size());

        fm.findViewById(R.id.tv_edit).performClick();
        v.findViewById(R.id.iv_delete).performClick();
        // Delete and download each refuse an empty selection with their own toast.
        assertEquals(app.getString(R.string.notify_first_select_photo_for_delete), ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.iv_download).performClick();
        assertEquals("请先选择要下载的图片", ShadowToast.getTextOfLatestToast());
        row(v, 0).findViewById(R.id.iv_left_check).performClick();
        row(v, 0).findViewById(R.id.iv_right_check).performClick();
        v.findViewById(R.id.iv_download).performClick();
        confirm("确定要下载选定的2张后视镜上的图片吗？");
        // This toast comes at once, before the files arrive.
        assertEquals("下载开始，下载完成之后，您可以在本地照片中查看", ShadowToast.getTextOfLatestToast());
        View local = fragment(fm, FragmentLocalPhotoManager.class).getView();
        waitFor(() -> photos(2) == 2);
        loaded(local);
        // Each downloaded photo must match the server's file byte for byte.
        for (String s : new String[]{"20160614_200500.jpg", "20160614_092000.jpg"})
            assertArrayEquals(bytes(new File(DashcamServer.getMediaRoot(), "image/" + s)),
                    bytes(new File(PhotoInfo.getLocalPath(app), s)));

        // Row 1's left cell is the first photo of day 13.
        row(v, 1).findViewById(R.id.iv_left_check).performClick();
        v.findViewById(R.id.iv_delete).performClick();
        confirm(app.getString(R.string.batch_delete_photo_content, 1));
        waitFor(() -> app.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!new File(DashcamServer.getMediaRoot(), "image/20160613_153000.jpg").exists());
        // 5 - 1 = 4 photos: day 14 keeps one row of 2, and days 13 and 12 keep one padded row
        // each, so there are still 3 rows.
        assertEquals(3, count(v));
    }

    @Test
    public void localVideosShowStateAndDelete() throws Exception {
        View v = dashcamVideos();
        fm.findViewById(R.id.tv_edit).performClick();
        row(v, 0).findViewById(R.id.iv_left_check).performClick();
        row(v, 0).findViewById(R.id.iv_right_check).performClick();
        v.findViewById(R.id.iv_download).performClick();
        confirm("确定要下载选定的2个后视镜上的文件吗？");
        // Both downloads finish before a file is removed.
        waitFor(() -> rows("status", 3) == 2);
        // one download is removed from its folder; the file manager opened again shows it as deleted
        File gone = local("video/20160614_190000.mp4"), kept = local("video/20160614_081000.mp4");
        // Removes one download from disk while its database row stays.
        assertTrue(gone.delete());
        // and turned sideways, its edit still reaches the list shown
        fm = Robolectric.buildActivity(FileManagerActivity2.class).setup().recreate().get();
        fm.findViewById(R.id.btn_actionbar_1).performClick();
        View l = fragment(fm, FragmentLocalVideoManager.class).getView();
        loaded(l);
        View left = row(l, 0).findViewById(R.id.left_controller);
        assertEquals(View.VISIBLE, left.getVisibility());
        // The missing file's controller shows status level 4.
        assertEquals(4, ((ImageView) left.findViewById(R.id.iv_download_status)).getDrawable().getLevel());
        // The other cell's controller is hidden.
        assertEquals(View.GONE, row(l, 0).findViewById(R.id.right_controller).getVisibility());
        // Tapping the missing file's controller asks to delete its entry with this warning.
        left.performClick();
        confirm(app.getString(R.string.delete_local_video_deleted_file_warm));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Only the kept file's row remains.
        waitFor(() -> rows("uid", 1) == 1);

        fm.findViewById(R.id.tv_edit).performClick();
        // In edit mode the local page shows its own delete bar.
        assertTrue(l.findViewById(R.id.iv_delete).isShown());
        l.findViewById(R.id.iv_delete).performClick();
        assertEquals("请先选择要删除的文件", ShadowToast.getTextOfLatestToast());
        row(l, 0).findViewById(R.id.iv_left_check).performClick();
        l.findViewById(R.id.iv_delete).performClick();
        confirm("确定要删除选定的1个本地文件吗？");
        // A local delete removes both the row and the file on disk.
        waitFor(() -> rows("uid", 1) == 0 && !kept.exists());
        // No rows are left, so the list is empty.
        assertEquals(0, count(l));
    }

    @Test
    public void localPhotosListViewAndDelete() throws Exception {
        dashcamVideos();
        tab(0, R.string.photo);
        View v = fragment(fm, FragmentCloudPhotoManager.class).getView();
        loaded(v);
        fm.findViewById(R.id.tv_edit).performClick();
        row(v, 0).findViewById(R.id.iv_left_check).performClick();
        row(v, 0).findViewById(R.id.iv_right_check).performClick();
        v.findViewById(R.id.iv_download).performClick();
        confirm("确定要下载选定的2张后视镜上的图片吗？");
        // Both photos are stored as downloaded before the server's copies go.
        waitFor(() -> photos(2) == 2);
        // the car's copies gone, the viewer shows the phone's
        for (String s : new String[]{"20160614_200500.jpg", "20160614_092000.jpg"})
            assertTrue(new File(DashcamServer.getMediaRoot(), "image/" + s).delete());
        fm.findViewById(R.id.btn_actionbar_1).performClick();
        // Switches the local page, page 1, to its photo tab.
        tab(1, R.string.photo);
        View l = fragment(fm, FragmentLocalPhotoManager.class).getView();
        loaded(l);
        // Two photos from one day fill one row.
        assertEquals(1, count(l));
        // The right photo is the second of two.
        row(l, 0).findViewById(R.id.iv_right_photo).performClick();
        PictureBrowsersActivity browser = Robolectric.buildActivity(PictureBrowsersActivity.class,
                shadowOf(fm).getNextStartedActivity()).setup().get();
        assertEquals("2/2", ((TextView) browser.findViewById(R.id.tv_index)).getText().toString());
        View share = browser.findViewById(R.id.iv_share);
        waitFor(() -> share.isShown());

        fm.findViewById(R.id.tv_edit).performClick();
        l.findViewById(R.id.iv_delete).performClick();
        assertEquals("请先选择要删除的图片", ShadowToast.getTextOfLatestToast());
        row(l, 0).findViewById(R.id.iv_left_check).performClick();
        l.findViewById(R.id.iv_delete).performClick();
        confirm("确定要删除选定的1张本地图片吗？");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> photos(2) == 1);
        // One photo left is one padded row.
        assertEquals(1, count(l));
        // the phone's file goes with it
        waitFor(() -> Arrays.stream(new File(PhotoInfo.getLocalPath(app)).list()).filter(s -> s.startsWith("20160614_")).count() == 1);
    }
}
