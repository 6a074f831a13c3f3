/*
 * Tests device binding and unbinding through the activities, checking each result in the
 * standinState() JSON, the local UserInfo row, GlobalUserInfo and the preferences. j12 logs in
 * user 2 and tries three bad device numbers. It then feeds the QR scanner a built camera frame and
 * binds the number the scanner reads. j13 decodes the QR image written for the bound IMEI, then
 * unbinds and checks what is cleared and what is kept.
 */
package com.prilalio.cartools;

import static com.prilalio.cartools.AccountJobsTest.dialog;
import static com.prilalio.cartools.AccountJobsTest.login;
import static com.prilalio.cartools.AccountJobsTest.loggedIn;
import static com.prilalio.cartools.AccountJobsTest.next;
import static com.prilalio.cartools.AccountJobsTest.person;
import static com.prilalio.cartools.AccountJobsTest.s;
import static com.prilalio.cartools.AccountJobsTest.tap;
import static com.prilalio.cartools.AccountJobsTest.toast;
import static com.prilalio.cartools.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prilalio.cartools.activity.DeviceBindActivity;
import com.prilalio.cartools.activity.DeviceUnbindActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.zxing.activity.CaptureActivity;

import org.junit.Test;

import java.io.File;

/** J12-J13: binding the dashcam by number or QR code, its IMEI's QR code and unbinding. */
public class DeviceJobsTest extends AppTestBase {

    /**
     * Returns the userid string of the device at that index in the devices array of
     * standinState(); after j13 unbinds device 0 it reads "0".
     */
    static String owner(int device) throws Exception {
        return standinState().getJSONArray("devices").getJSONObject(device).getString("userid");
    }

    @Test
    public void j12BindByNumberOrScan() throws Exception {
        MainActivity main = person();
        login(main, "13800000002", "654321");
        // Cancels the prompt to bind a device that appears after user 2 logs in.
        dialog(s(R.string.bind_device_content)).findViewById(R.id.btn_dialog_cancel).performClick();
        DeviceBindActivity bind = tap(main, R.id.rl_person_equipment_manager, DeviceBindActivity.class);
        // Each pair is an input and the toast it must produce: empty input shows the bind hint,
        // and the other two show their error texts.
        String[][] cases = {{"", s(R.string.bind_device_hint)}, {"99", "设备不存在"}, {"12", "该设备已被其他用户绑定"}};
        for (String[] c : cases) {
            type(bind, R.id.et_device_number, c[0]);
            bind.findViewById(R.id.btn_add).performClick();
            waitFor(() -> c[1].equals(toast()));
        }
        // the scanner is handed a camera frame (its luminance plane) holding the device's QR code
        CaptureActivity scan = tap(bind, R.id.iv_san, CaptureActivity.class);
        BitMatrix m = new QRCodeWriter().encode("862107030000013", com.google.zxing.BarcodeFormat.QR_CODE, 240, 240,
                java.util.Map.of(EncodeHintType.MARGIN, 4));
        // Sized as a 4:2:0 YUV frame, 240 * 240 * 3 / 2 = 86400 bytes; only the first 57600, the
        // luminance plane, are filled and the chroma bytes stay zero.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int i = 0; i < 240 * 240; i++)
            frame[i] = (byte) (m.get(i % 240, i / 240) ? 0 : 255);
        assertEquals("862107030000013", CaptureActivity.onFrame(frame, 240, 240));
        assertTrue(scan.isFinishing());
        // Delivers the finished scanner's result back to the bind activity, which fills the device
        // number field from it.
        shadowOf(bind).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("862107030000013", text(bind, R.id.et_device_number));
        bind.findViewById(R.id.btn_add).performClick();
        waitFor(bind::isFinishing);
        next(MainActivity.class);
        // Device index 1 is now owned by user 2, and the local row's objectid holds the bound id
        // as a JSON array string.
        assertEquals("2", owner(1));
        assertEquals("[\"13\"]", UserInfo.getDao().queryForEq("userid", 2).get(0).getObjectid());
        assertTrue(GlobalUserInfo.isBindDevice());
    }

    @Test
    public void j13ImeiQrCodeAndUnbind() throws Exception {
        MainActivity main = loggedIn();
        // The IMEI preference is set some time after login, so the unbind screen is opened only
        // once it is non-empty.
        waitFor(() -> !PreferenceUtil.getString("peference_location_imei", "").isEmpty());
        DeviceUnbindActivity unbind = tap(main, R.id.rl_person_equipment_manager, DeviceUnbindActivity.class);
        assertEquals("862107030000012", text(unbind, R.id.tv_imei));
        File qr = new File(FileUtils.getTempFilePath(app, "qrcode.jpg"));
        // Waits until the QR image file has content before decoding it.
        waitFor(() -> qr.length() > 0);
        Bitmap b = BitmapFactory.decodeFile(qr.getPath());
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Turns the saved bitmap's ARGB pixels into luminance, binarizes them and reads them as a
        // QR code, which must give back the shown IMEI.
        assertEquals("862107030000012", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());

        unbind.findViewById(R.id.btn_unbind).performClick();
        dialog(s(R.string.bind_new_device_content)).findViewById(R.id.btn_dialog_confirm).performClick();
        next(DeviceBindActivity.class);
        // Device 0 loses its owner, and the local user's objectid becomes an empty JSON array.
        assertEquals("0", owner(0));
        assertEquals("[]", UserInfo.getDao().queryForEq("userid", 1).get(0).getObjectid());
        assertFalse(GlobalUserInfo.isBindDevice());
        assertEquals("", PreferenceUtil.getString("peference_location_imei", ""));
        // Unbinding clears the binding and the IMEI preference but keeps the current user uid of 1
        // and the first-use flag as false.
        assertEquals(1, PreferenceUtil.getInt("peference_current_user_uid", -1));
        assertFalse(PreferenceUtil.getBoolean("peference_first_use_app", true));
    }
}
