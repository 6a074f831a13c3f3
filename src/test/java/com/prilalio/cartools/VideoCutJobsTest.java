/*
 * Follows a dashcam clip from download into the video menu with Robolectric and checks three jobs
 * on it: grabbing a frame, trimming a range and sharing the trimmed file. openClip reuses
 * FilesJobsTest helpers on a new instance given this test's app, and leaves the file manager in fm
 * so tests can later inspect its local photo and video lists. trimTo15s builds on openClip and
 * leaves the menu activity in menu for the failure test. The trim test needs an ffprobe executable
 * on the path, and the share test opens the returned link over the network to compare it with the
 * local file.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalio.cartools.activity.FileManagerActivity2;
import com.prilalio.cartools.activity.PictureBrowserActivity;
import com.prilalio.cartools.activity.VideoCutActivity;
import com.prilalio.cartools.activity.VideoCutMenuActivity;
import com.prilalio.cartools.activity.VideoCutShareActivity;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.fragment.FragmentLocalPhotoManager;
import com.prilalio.cartools.fragment.FragmentLocalVideoManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/** J38-J40: from a downloaded clip in the local videos, VideoCutMenuActivity: grab a frame, trim, share. */
public class VideoCutJobsTest extends AppTestBase {

    /**
     * Set by openClip; later steps look up the local video and photo fragments in it.
     */
    FileManagerActivity2 fm;
    /**
     * Set only by trimTo15s; grabFrameJoinsLocalPhotosAndOpensViewer keeps its menu in a local
     * variable instead.
     */
    VideoCutMenuActivity menu;

    /** Downloads the dashcam's 30 s clip (2016-06-12 08:00:00) and opens it from the local videos. */
    VideoCutMenuActivity openClip() {
        // A new FilesJobsTest given this test's app, so its dashcamVideos helper runs against the
        // same application and its fm can be kept.
        FilesJobsTest files = new FilesJobsTest();
        files.app = app;
        View v = files.dashcamVideos();
        fm = files.fm;
        ListView list = ((StickyListHeadersListView) v.findViewById(R.id.expendlist)).getWrappedList();
        // Scrolls to adapter position 5; the wait makes sure the list has moved before child
        // indexes are worked out from the first visible position.
        list.setSelection(5);
        waitFor(() -> list.getFirstVisiblePosition() > 0);
        fm.findViewById(R.id.tv_edit).performClick();
        // ListView keeps children only for rows on screen, so the child index is the adapter
        // position minus the first visible one; for example, a first visible position of 3 gives
        // child 2.
        View last = list.getChildAt(5 - list.getFirstVisiblePosition());
        // Confirms that position 5 is the 08:00:00 clip before it is checked for download.
        assertTrue(((TextView) last.findViewById(R.id.tv_left_time)).getText().toString().endsWith("08:00:00"));
        last.findViewById(R.id.iv_left_check).performClick();
        v.findViewById(R.id.iv_download).performClick();
        // The prompt names one file, matching the single checked row.
        FilesJobsTest.confirm("确定要下载选定的1个后视镜上的文件吗？");
        // Waits for exactly one row with status 3; the trim test later waits for two once the cut
        // is added.
        waitFor(() -> FilesJobsTest.rows("status", 3) == 1);
        fm.findViewById(R.id.btn_actionbar_1).performClick();
        View l = FilesJobsTest.fragment(fm, FragmentLocalVideoManager.class).getView();
        FilesJobsTest.loaded(l);
        // Row 0 is the downloaded clip; its play view starts VideoCutMenuActivity, which is
        // captured below.
        FilesJobsTest.row(l, 0).findViewById(R.id.iv_left_play).performClick();
        Intent menu = shadowOf(fm).getNextStartedActivity();
        assertEquals(VideoCutMenuActivity.class.getName(), menu.getComponent().getClassName());
        // Built from the captured intent so the menu receives the clip's extras.
        return Robolectric.buildActivity(VideoCutMenuActivity.class, menu).setup().get();
    }

    @Test
    public void grabFrameJoinsLocalPhotosAndOpensViewer() throws Exception {
        VideoCutMenuActivity menu = openClip();
        IjkVideoView video = menu.findViewById(R.id.custom_videoplayer_standard);
        menu.findViewById(R.id.control_start).performClick();
        // Waits for player state 3 before the clock is moved.
        waitFor(() -> video.getCurrentState() == 3);
        // Advances the main looper clock by 5 s, which shows up below in the frame's time as
        // starttime + 5000.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        menu.findViewById(R.id.iv_cut_pic).performClick();
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent pic = shadowOf(menu).getNextStartedActivity();
        assertEquals(PictureBrowserActivity.class.getName(), pic.getComponent().getClassName());
        File jpg = new File(pic.getStringExtra("path"));
        byte[] b = Files.readAllBytes(jpg.toPath());
        // The file must be over 1000 bytes and start with 0xFF 0xD8, the JPEG start-of-image
        // marker; & 0xff turns the signed bytes into 0-255 before comparing.
        assertTrue(b.length > 1000 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8);
        // Waits until photos(2) counts one row, which may be written after the viewer intent is
        // sent.
        waitFor(() -> FilesJobsTest.photos(2) == 1);
        PhotoInfo row = PhotoInfo.getDao().queryForAll().get(0);
        assertEquals(jpg.getPath(), row.getLocalpath());
        // The frame's time is the clip's start plus the 5000 ms idled above; for example, a start
        // of 1000000 gives 1005000.
        assertEquals(VideoFileInfo.getDao().queryForAll().get(0).getStarttime() + 5000, row.getTime());

        PictureBrowserActivity viewer = Robolectric.buildActivity(PictureBrowserActivity.class, pic).setup().get();
        // The share view being shown is taken as the sign that the viewer is ready.
        waitFor(() -> viewer.findViewById(R.id.iv_share).isShown());
        // the file manager's local photos list it
        View photos = FilesJobsTest.fragment(fm, FragmentLocalPhotoManager.class).getView();
        assertEquals(1, FilesJobsTest.count(photos));
    }

    /**
     * Fakes a drag at y 10: a down at fromX, one move straight to toX and an up there, all with
     * time 0, so the view sees a single jump.
     */
    static void drag(View v, int fromX, int toX) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /** In VideoCutActivity: the right end of the range dragged to the middle (0-15 s of the 30 s clip). */
    VideoCutActivity trimTo15s() {
        // Stored in the field so aClipGoneFromThePhoneGivesNoCutAndNoFrame can still grab a frame
        // from this menu.
        menu = openClip();
        menu.findViewById(R.id.iv_cut_video).performClick();
        VideoCutActivity cut = Robolectric.buildActivity(VideoCutActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView selected = cut.findViewById(R.id.tv_cut_duration);
        assertEquals("已选择30秒", selected.getText().toString());
        // With the full 30 s still selected, the cut button gives the rule toast instead of
        // cutting, so a narrower range is needed.
        cut.findViewById(R.id.btn_cut_video).performClick();
        assertEquals(app.getString(R.string.video_cut_rule_notify), ShadowToast.getTextOfLatestToast());

        View slide = cut.findViewById(R.id.videocut_duration_select_slide);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        // Moving from 5 px inside the right edge to 5 px left of the middle halves the range; for
        // example, with w = 1000 the handle moves from 995 to 495, and 30 s becomes 15 s.
        drag(slide, w - 5, w / 2 - 5);
        assertEquals("已选择15秒", selected.getText().toString());
        // under 10 s is not taken
        drag(slide, w / 2 - 5, w / 4);
        // A quarter of the width would leave about 7.5 of the 30 s, so the selection stays at 15
        // s.
        assertEquals("已选择15秒", selected.getText().toString());
        return cut;
    }

    @Test
    public void trimCutsTheRangeWhichJoinsLocalVideosAndOpensShare() throws Exception {
        VideoCutActivity cut = trimTo15s();
        cut.findViewById(R.id.btn_cut_video).performClick();
        // The cut runs in the background; the activity finishing is the sign that it has ended.
        waitFor(() -> cut.isFinishing());
        Intent next = shadowOf(cut).getNextStartedActivity();
        assertEquals(VideoCutShareActivity.class.getName(), next.getComponent().getClassName());
        // The cut's VideoFileInfo comes as the "info" extra; its times must span 15000 ms, the 15
        // s chosen above.
        VideoFileInfo clip = next.getParcelableExtra("info");
        assertEquals(15000, clip.getEndtime() - clip.getStarttime());
        // ffprobe prints the file's container duration in seconds as a bare number, because
        // csv=p=0 drops the key name.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                clip.getLocalpath()).start();
        // Allows 0.2 s either side of 15 s.
        assertEquals(15.0, Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim()), 0.2);

        Robolectric.buildActivity(VideoCutShareActivity.class, next).setup();
        // After the share screen is set up, the number of rows with status 3 must go from one to
        // two.
        waitFor(() -> FilesJobsTest.rows("status", 3) == 2);
        View l = FilesJobsTest.fragment(fm, FragmentLocalVideoManager.class).getView();
        // the cut (08:00:00-08:00:15) joins the download on the same day's row
        waitFor(() -> FilesJobsTest.row(l, 0).findViewById(R.id.rl_right).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aClipGoneFromThePhoneGivesNoCutAndNoFrame() throws Exception {
        VideoCutActivity cut = trimTo15s();
        // At this point the only VideoFileInfo row is the download, so its file is the source;
        // assertTrue makes sure the file was really removed.
        assertTrue(new File(VideoFileInfo.getDao().queryForAll().get(0).getLocalpath()).delete());
        cut.findViewById(R.id.btn_cut_video).performClick();
        // The progress dialog closing marks the end of the failed cut, after which no share screen
        // may have been started.
        waitFor(() -> !cut.mProgressDialog.isShowing());
        assertNull(shadowOf(cut).getNextStartedActivity());
        // The menu from trimTo15s is still open, and a frame grab from the missing file must end
        // in the cut_thumb_failed toast.
        menu.findViewById(R.id.iv_cut_pic).performClick();
        waitFor(() -> app.getString(R.string.cut_thumb_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(menu).getNextStartedActivity());
        // No photo row was written for the failed grab.
        assertEquals(0, FilesJobsTest.photos(2));
    }

    @Test
    public void shareUploadsTheCutAndSendsItsLink() throws Exception {
        VideoCutActivity cut = trimTo15s();
        cut.findViewById(R.id.btn_cut_video).performClick();
        waitFor(() -> cut.isFinishing());
        Intent next = shadowOf(cut).getNextStartedActivity();
        VideoCutShareActivity share = Robolectric.buildActivity(VideoCutShareActivity.class, next).setup().get();
        share.findViewById(R.id.btn_share).performClick();
        // Counted before the click so the new request is read at index sent, whatever earlier
        // tests left in the static list.
        int sent = WXAPIFactory.SENT.size();
        // The share choices come as a popup window, and the WeChat entry is clicked in its content
        // view.
        shadowOf((Application) app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_weixin).performClick();
        // The progress dialog is already showing right after the choice is clicked.
        assertTrue(share.mProgressDialog.isShowing());
        // token from the backend, zone query and upload at the storage service, then the WeChat share of the link
        waitFor(() -> WXAPIFactory.SENT.size() > sent);
        // The request's media object is a web page whose URL carries the uploaded file's link in
        // the videoURL query parameter.
        String page = ((WXWebpageObject) ((SendMessageToWX.Req) WXAPIFactory.SENT.get(sent)).message.mediaObject).webpageUrl;
        String link = Uri.parse(page).getQueryParameter("videoURL");
        assertTrue(link.startsWith("http://media.vehicle-service.example/media/znml/"));
        // Downloads the link and compares it byte for byte with the local cut, whose path is read
        // again from the intent.
        try (InputStream in = new URL(link).openStream()) {
            String path = ((VideoFileInfo) next.getParcelableExtra("info")).getLocalpath();
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
        }
    }
}
