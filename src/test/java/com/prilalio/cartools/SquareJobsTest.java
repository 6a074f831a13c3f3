/*
 * Exercises the Square tab's list of posts and its details, report and share screens, first as a
 * guest and then signed in. Each test starts MainActivity through the static helpers of
 * EventJobsTest, taps views and reads the server's JSON state through standinState() to confirm
 * that counts, comments and reports were stored. Shares are verified through the send records of
 * the share SDK classes, which the share test clears before its first share. The tests run with
 * native graphics mode.
 */
package com.prilalio.cartools;

import static com.prilalio.cartools.EventJobsTest.MEDIA;
import static com.prilalio.cartools.EventJobsTest.fragment;
import static com.prilalio.cartools.EventJobsTest.list;
import static com.prilalio.cartools.EventJobsTest.loggedIn;
import static com.prilalio.cartools.EventJobsTest.popup;
import static com.prilalio.cartools.EventJobsTest.row;
import static com.prilalio.cartools.EventJobsTest.scrollToEnd;
import static com.prilalio.cartools.EventJobsTest.share;
import static com.prilalio.cartools.EventJobsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.ReportActivity;
import com.prilalio.cartools.activity.SquareDetailsActivity;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.fragment.FragmentSquare;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/** J27-J31: the Square tab's videos, likes, comments, details, reports and shares. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareJobsTest extends AppTestBase {

    static JSONObject video(int vedioid) throws Exception {
        // Scans the server's square array for the post. Returns null when none matches, so a
        // caller's getIntValue would then throw.
        for (Object v : standinState().getJSONArray("square"))
            if (((JSONObject) v).getIntValue("vedioid") == vedioid)
                return (JSONObject) v;
        return null;
    }

    private static ListView square(MainActivity main) {
        ListView list = list(fragment(main, FragmentSquare.class));
        // 3 posts plus 2 entries that are not posts, one of which is the footer view.
        waitFor(() -> list.getAdapter().getCount() == 3 + 2);
        return list;
    }

    @Test
    public void squareVideosPageByPageAndPlayingRaisesThePlayCount() throws Exception {
        ListView list = square(startMain());
        TextView footer = list.findViewById(R.id.tv_footerview_content);
        // Scrolling to the end asks for the next page. The footer then reports no more, and the
        // count is unchanged because all three posts fit on one page.
        scrollToEnd(list);
        waitFor(() -> app.getString(R.string.footerview_nomore).equals(footer.getText().toString()));
        assertEquals(3 + 2, list.getAdapter().getCount());
        // newest first: 203, 202, 201
        View first = row(list, 0);
        assertEquals("周末自驾去海边", text(first, R.id.tv_title));
        assertEquals("小李", text(first, R.id.tv_name));
        // The comment count and the latest comment shown under the title.
        assertEquals("1", text(first, R.id.tv_comment));
        assertEquals("阿强:风景不错", text(first, R.id.square_comment));
        // A reply is shown as "replier回复author:text".
        assertEquals("小李回复老王:是啊，只能早点出门", text(row(list, 2), R.id.square_comment));

        row(list, 0).findViewById(R.id.fl_play).performClick();
        // Playing raises the view count from 300 to 301, both on screen and on the server.
        waitFor(() -> "301".equals(text(row(list, 0), R.id.tv_watch)));
        assertEquals(301, video(203).getIntValue("viewcount"));
        IjkVideoView player = row(list, 0).findViewById(R.id.videoview);
        // Waits until the row's inline player is actually playing.
        waitFor(player::isPlaying);
    }

    static JSONObject lastComment() throws Exception {
        JSONArray all = standinState().getJSONArray("comments");
        // Takes the newest stored comment. It throws if the array is empty.
        return all.getJSONObject(all.size() - 1);
    }

    @Test
    public void likeAndReplyInTheListNeedLoginRefuseBlankTextAndCutAt140() throws Exception {
        MainActivity main = startMain();
        ListView list = square(main);
        row(list, 0).findViewById(R.id.tv_zan).performClick();
        // A guest's like is refused with the unlogin toast.
        assertEquals(app.getString(R.string.unlogin), ShadowToast.getTextOfLatestToast());
        // Clears the toast so the next check sees only the reply tap's toast.
        ShadowToast.reset();
        row(list, 2).findViewById(R.id.square_comment).performClick();
        assertEquals(app.getString(R.string.unlogin), ShadowToast.getTextOfLatestToast());
        View input = main.findViewById(R.id.rl_submit_modle);
        // The comment input stays hidden for a guest.
        assertEquals(View.GONE, input.getVisibility());
        main.finish();

        // User 1, shown as 老王 in the reply text below.
        main = loggedIn("13800000001", "123456");
        list = square(main);
        row(list, 0).findViewById(R.id.tv_zan).performClick();  // 203
        // An effectively final copy of list for the lambdas, because list was reassigned.
        ListView l = list;
        // The like raises the count from 3 to 4, on screen and on the server.
        waitFor(() -> "4".equals(text(row(l, 0), R.id.tv_zan)));
        assertEquals(app.getString(R.string.zan_square_success), ShadowToast.getTextOfLatestToast());
        assertEquals(4, video(203).getIntValue("lovedcount"));

        row(list, 2).findViewById(R.id.square_comment).performClick();  // 302 by 小李, on 201
        input = main.findViewById(R.id.rl_submit_modle);
        assertEquals(View.VISIBLE, input.getVisibility());
        // The bottom menu hides while the comment input is shown.
        assertEquals(View.GONE, main.findViewById(R.id.ll_bottom_menu).getVisibility());
        TextView box = main.findViewById(R.id.et_comment);
        // The hint names the person being replied to.
        assertEquals("回复小李:", box.getHint().toString());
        // Robolectric's activity reports no focus unless told; the platform would name the box
        shadowOf(main).setCurrentFocus(box);
        View submit = main.findViewById(R.id.rl_submit_btn);
        assertTrue(!submit.hasOnClickListeners());
        box.setText("   ");
        submit.performClick();
        // Whitespace-only text is refused with a toast.
        assertEquals(app.getString(R.string.comment_context_is_all_blank), ShadowToast.getTextOfLatestToast());
        String text = "好".repeat(150);
        box.setText(text);
        // The box keeps 140 of the 150 characters, and only those are sent.
        assertEquals(140, box.getText().length());
        submit.performClick();
        waitFor(() -> "3".equals(text(row(l, 2), R.id.tv_comment)));
        assertEquals(app.getString(R.string.comment_square_success), ShadowToast.getTextOfLatestToast());
        JSONObject sent = lastComment();
        assertEquals(text.substring(0, 140), sent.getString("commentcontent"));
        // The sent comment is stored as a reply to 302 on post 201, by user 1.
        assertEquals(302, sent.getIntValue("replycommentid"));
        assertEquals(201, sent.getIntValue("vedioid"));
        assertEquals(1, sent.getIntValue("userid"));
        assertEquals("老王回复小李:" + text.substring(0, 140), text(row(list, 2), R.id.square_comment));
        // Sending closes the input.
        assertEquals(View.GONE, input.getVisibility());
    }

    /** Opens the post at the list position as a tap on its row does. */
    static SquareDetailsActivity details(MainActivity main, ListView list, int position) {
        View r = row(list, position);
        // Clicks the row with its position and item id, as a real tap would.
        list.performItemClick(r, position, list.getItemIdAtPosition(position));
        // the platform parcels the intent, so the post reaches the screen as a copy
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Lets the SquareInfo extra be unparcelled from the copied intent.
        intent.setExtrasClassLoader(SquareInfo.class.getClassLoader());
        SquareDetailsActivity details = Robolectric.buildActivity(SquareDetailsActivity.class, intent).setup().get();
        // Robolectric's activity reports no focus unless told; the platform would name the comment box
        shadowOf(details).setCurrentFocus(details.findViewById(R.id.et_comment));
        return details;
    }

    private static String hint(SquareDetailsActivity details) {
        // The comment box's hint shows who a comment will reply to.
        return ((TextView) details.findViewById(R.id.et_comment)).getHint().toString();
    }

    private static void comment(SquareDetailsActivity details, String text) {
        // Fills the details screen's comment box and taps send.
        TextView box = details.findViewById(R.id.et_comment);
        box.setText(text);
        details.findViewById(R.id.rl_submit_btn).performClick();
    }

    @Test
    public void postDetailsListCommentsByPageAndLikesCommentsRepliesPlaysShowInTheList() throws Exception {
        MainActivity main = startMain();
        SquareDetailsActivity guest = details(main, square(main), 2);  // 201
        guest.findViewById(R.id.tv_zan).performClick();
        // A guest can neither like nor comment on the details screen.
        assertEquals(app.getString(R.string.unlogin), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        comment(guest, "路况不错");
        assertEquals(app.getString(R.string.unlogin), ShadowToast.getTextOfLatestToast());
        guest.finish();
        main.finish();

        main = loggedIn("13800000001", "123456");
        ListView list = square(main);
        SquareDetailsActivity details = details(main, list, 2);
        ListView comments = details.findViewById(R.id.listview);
        // The header row, the post's 2 comments and 2 more entries.
        waitFor(() -> comments.getAdapter().getCount() == 1 + 2 + 2);
        assertEquals("回复老王:是啊，只能早点出门", text(row(comments, 1), R.id.tv_comment_content));
        View header = row(comments, 0);
        header.findViewById(R.id.tv_zan).performClick();
        // The like raises 8 to 9 on the details header and on the list row behind it.
        waitFor(() -> "9".equals(text(header, R.id.tv_zan)));
        assertEquals("9", text(row(list, 2), R.id.tv_zan));
        header.findViewById(R.id.fl_play).performClick();
        // Playing in the details raises the view count from 120 to 121 in both places and on the
        // server.
        waitFor(() -> "121".equals(text(header, R.id.tv_watch)));
        assertEquals("121", text(row(list, 2), R.id.tv_watch));
        assertEquals(121, video(201).getIntValue("viewcount"));

        for (int i = 1; i <= 9; i++) {
            // A final copy of i for the lambda.
            int n = i;
            header.findViewById(R.id.tv_comment).performClick();
            assertEquals(app.getString(R.string.my_comment), hint(details));
            comment(details, "评论" + i);
            // Each comment raises the count: for example, n = 9 gives 2 + 9 = 11.
            waitFor(() -> String.valueOf(2 + n).equals(text(header, R.id.tv_comment)));
        }
        // A plain comment is stored with replycommentid 0.
        assertEquals(0, lastComment().getIntValue("replycommentid"));
        assertEquals("11", text(row(list, 2), R.id.tv_comment));
        assertEquals("老王:评论9", text(row(list, 2), R.id.square_comment));
        // The nine new comments take rows 1 to 9, newest first, which pushes comment 302 from row
        // 1 down to row 10.
        comments.performItemClick(row(comments, 10), 10, comments.getItemIdAtPosition(10));  // 302 by 小李
        assertEquals("回复小李:", hint(details));
        comment(details, "谢谢");
        waitFor(() -> "12".equals(text(header, R.id.tv_comment)));
        assertEquals(302, lastComment().getIntValue("replycommentid"));
        // The reply is now the newest comment, at row 1.
        assertEquals("回复小李:谢谢", text(row(comments, 1), R.id.tv_comment_content));
        assertEquals("12", text(row(list, 2), R.id.tv_comment));

        details.finish();
        SquareDetailsActivity again = details(main, list, 2);
        ListView paged = again.findViewById(R.id.listview);
        TextView footer = paged.findViewById(R.id.tv_footerview_content);
        // Reopened, the details load 10 comments on the first page.
        waitFor(() -> paged.getAdapter().getCount() == 1 + 10 + 2);
        scrollToEnd(paged);
        // The first scroll loads the remaining 2 comments, for 12 in all.
        waitFor(() -> paged.getAdapter().getCount() == 1 + 12 + 2);
        scrollToEnd(paged);
        waitFor(() -> app.getString(R.string.footerview_nomore).equals(footer.getText().toString()));
        // The oldest comment is last, at row 12.
        assertEquals("这个路段每天都堵", text(row(paged, 12), R.id.tv_comment_content));
    }

    private static ReportActivity report(SquareDetailsActivity details) {
        details.findViewById(R.id.square_report).performClick();
        // Chooses report in the post's popup, which starts ReportActivity.
        popup(R.id.tv_report);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        report.findViewById(R.id.tv_yaoyin).performClick();
        // Only the chosen reason shows its tag.
        assertEquals(View.VISIBLE, report.findViewById(R.id.iv_yaoyin_tag).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.iv_zhapian_tag).getVisibility());
        report.findViewById(R.id.btn_submit).performClick();
        return report;
    }

    @Test
    public void reportAPostIsRecordedAndAGuestsReportFails() throws Exception {
        MainActivity main = startMain();
        ReportActivity guest = report(details(main, square(main), 0));
        // A guest's report fails with the request-error toast, the screen stays open and no report
        // is stored.
        waitFor(() -> app.getString(R.string.req_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!guest.isFinishing());
        assertTrue(standinState().getJSONArray("reports").isEmpty());
        main.finish();

        // User 2 sends the report.
        main = loggedIn("13800000002", "654321");
        ReportActivity report = report(details(main, square(main), 0));  // 203
        waitFor(report::isFinishing);
        assertEquals(app.getString(R.string.report_square_video_success), ShadowToast.getTextOfLatestToast());
        JSONObject r = standinState().getJSONArray("reports").getJSONObject(0);
        assertEquals(203, r.getIntValue("vedioid"));
        assertEquals(2, r.getIntValue("userid"));
        assertEquals(3, r.getIntValue("reporttype"));  // 谣言, the fourth reason
        // The post's report count rises to 1.
        assertEquals(1, video(203).getIntValue("reportcount"));
    }

    private static String enc(String s) throws Exception {
        // URL-encodes each value that is put into a share link.
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void shareASquareVideoFromTheListAndTheDetails() throws Exception {
        // Clears each SDK's record of sends, so the counts below start at zero.
        WXAPIFactory.SENT.clear();
        Tencent.SHARES.clear();
        WeiboShareSDK.SENT.clear();
        MainActivity main = startMain();
        ListView list = square(main);
        String video = enc(MEDIA + "sq203.mp4"), avatar = enc(MEDIA + "avatar2.jpg"), time = enc("2024-06-01 10:05:00");
        // Post 203's link with 300 views, 3 likes and 1 comment, its starting counts.
        String link = String.format(NetworkUrls.SHARE_SQUARE_VIDEO, video, enc(MEDIA + "sq203.jpg"), avatar,
                enc("周末自驾去海边"), time, 300, 3, 1, enc("小李"), 203);
        share(row(list, 0).findViewById(R.id.tv_share), R.id.share_weixin);
        waitFor(() -> WXAPIFactory.SENT.size() == 1);
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
        // The message is sent with scene 0.
        assertEquals(0, wx.scene);
        assertEquals(link, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        assertEquals(app.getString(R.string.square_video_share_name), wx.message.title);
        share(row(list, 0).findViewById(R.id.tv_share), R.id.share_qq);
        share(row(list, 0).findViewById(R.id.tv_share), R.id.share_qq_qzone);
        // QQ and Qzone both go through Tencent.SHARES and carry the same link.
        waitFor(() -> Tencent.SHARES.size() == 2);
        assertEquals(link, Tencent.SHARES.get(0).getString("targetUrl"));
        assertEquals(link, Tencent.SHARES.get(1).getString("targetUrl"));

        SquareDetailsActivity details = details(main, list, 0);
        details.findViewById(R.id.tv_share).performClick();
        popup(R.id.share_weibo);
        waitFor(() -> WeiboShareSDK.SENT.size() == 1);
        // The Weibo link uses the second format, built from the video, avatar, time, counts, name
        // and id.
        assertEquals(String.format(NetworkUrls.SHARE_SQUARE_VIDEO2, video, avatar, time, 300, 3, 1, enc("小李"), 203),
                WeiboShareSDK.SENT.get(0).multiMessage.mediaObject.actionUrl);
        // Sharing adds no posts: the server still has 3.
        assertEquals(3, standinState().getJSONArray("square").size());
    }
}
