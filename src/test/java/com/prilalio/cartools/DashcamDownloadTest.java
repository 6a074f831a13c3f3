/*
 * Tests the download queue in FileDownloadUtils against the dashcam's media over its Wi-Fi,
 * comparing each local copy byte for byte with the file under DashcamServer's media root. clip()
 * first saves every clip as a database row, then the clip goes to addTask and the test waits on
 * its status. Three clips must finish, and one whose device file is removed must end up flagged as
 * deleted in its saved row.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.util.WifiUtils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Downloads from the dashcam stand-in over its Wi-Fi: whole, resumed by Range, and a clip gone from the device. */
public class DashcamDownloadTest extends AppTestBase {

    /**
     * Saves the row before it is queued. Its uid of 1 matches the user set in the test, and its
     * local path comes from getCachFileName, so the downloader and the assertions read the same
     * file.
     */
    private VideoFileInfo clip(String orgpath) throws Exception {
        VideoFileInfo info = new VideoFileInfo();
        info.setOrgpath(orgpath);
        info.setFilename(new File(orgpath).getName());
        info.setLocalpath(VideoFileInfo.getCachFileName(app, orgpath));
        info.setUid(1);
        info.setStatus(1);
        VideoFileInfo.getDao().create(info);
        return info;
    }

    /**
     * Reads the status back from the database rather than the in-memory object, rethrowing the
     * checked SQLException so this can run inside a waitFor lambda.
     */
    private static int savedStatus(VideoFileInfo info) {
        try {
            return VideoFileInfo.getDao().queryForId(info.getId()).getStatus();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void clipsDownloadWholeResumeByRangeAndAreMarkedDeletedWhenGone() throws Exception {
        UserInfo user = new UserInfo();
        user.setUserid(1);
        GlobalUserInfo.setUserInfo(user);
        joinCarWifi();
        // Must come after joinCarWifi, because the car's host is taken from the gateway address of
        // the network just joined.
        WifiUtils.setCarHostAddress(WifiUtils.getGatewayIP((WifiManager) app.getSystemService(Context.WIFI_SERVICE)));
        FileDownloadUtils downloads = FileDownloadUtils.getInstance(app);
        File root = standin.DashcamServer.getMediaRoot();

        VideoFileInfo whole = clip("video/20160612_080000.mp4");
        downloads.addTask(whole);
        waitFor(() -> whole.getStatus() == VideoFileInfo.DOWLOAD_STATUS_FINISHED);
        assertArrayEquals(Files.readAllBytes(new File(root, whole.getOrgpath()).toPath()),
                Files.readAllBytes(new File(whole.getLocalpath()).toPath()));

        VideoFileInfo partial = clip("video/20160613_172245.mp4");
        byte[] device = Files.readAllBytes(new File(root, partial.getOrgpath()).toPath());
        try (FileOutputStream out = new FileOutputStream(partial.getLocalpath())) {
            // Keeps only the first third on disk; for a 3000-byte clip that is 1000 bytes, and
            // with the full size saved below the remaining 2000 must be fetched and appended.
            out.write(Arrays.copyOf(device, device.length / 3));
        }
        partial.setSize(device.length);
        downloads.addTask(partial);
        waitFor(() -> partial.getStatus() == VideoFileInfo.DOWLOAD_STATUS_FINISHED);
        assertArrayEquals(device, Files.readAllBytes(new File(partial.getLocalpath()).toPath()));

        // a partial file whose total size was never saved: downloaded whole, not appended to
        VideoFileInfo sizeLost = clip("video/20160614_081000.mp4");
        byte[] car = Files.readAllBytes(new File(root, sizeLost.getOrgpath()).toPath());
        try (FileOutputStream out = new FileOutputStream(sizeLost.getLocalpath())) {
            out.write(Arrays.copyOf(car, car.length / 3));
        }
        downloads.addTask(sizeLost);
        waitFor(() -> sizeLost.getStatus() == VideoFileInfo.DOWLOAD_STATUS_FINISHED);
        assertArrayEquals(car, Files.readAllBytes(new File(sizeLost.getLocalpath()).toPath()));

        VideoFileInfo gone = clip("video/20160614_190000.mp4");
        new File(root, gone.getOrgpath()).delete();
        downloads.addTask(gone);
        // Polls the saved row rather than the object passed to addTask.
        waitFor(() -> savedStatus(gone) == VideoFileInfo.DOWLOAD_STATUS_FILE_DELETED);
    }
}
