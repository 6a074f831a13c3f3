/*
 * Full-screen QR scanner: a SurfaceView shows the camera preview, and ZXing's QRCodeReader decodes
 * each frame using only its luminance plane. The camera opens only once the surface exists, and
 * closes on pause or when the surface is lost. The static sCurrent points at the resumed instance,
 * so the static onFrame, whether fed by the camera or directly by a caller, can finish that
 * instance with the decoded text.
 */
package com.prilalio.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 二维码扫描：解码相机预览帧（YUV），识别成功后以 resultCode 100 返回，extra "result" 为二维码内容。
 * 没有相机时（如测试环境）可通过 onFrame 直接送入一帧。
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** 当前在前台的扫描界面，onFrame 识别成功后由它返回结果 */
    private static CaptureActivity sCurrent;

    private SurfaceHolder mHolder;
    /**
     * surfaceCreated sets this and surfaceDestroyed clears it; openCamera will not run without it
     * because the preview needs a display holder.
     */
    private boolean mSurfaceReady;
    private Camera mCamera;
    /**
     * Read after the parameters are applied, so it matches the frames the camera delivers;
     * onPreviewFrame depends on it.
     */
    private Camera.Size mPreviewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(this);
        hint.setText("将二维码放入框内，即可自动扫描");
        hint.setTextColor(Color.WHITE);
        hint.setPadding(0, 0, 0, 80);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
        // Below API 23 the install-time grant is used; the result callback does not check request
        // code 1.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sCurrent = this;
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if it still points here, so a scanner that resumed before this one paused
        // keeps its slot.
        if (sCurrent == this) {
            sCurrent = null;
        }
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries whatever the grant result, and relies on openCamera's guards and its catch block
        // to handle the cases where opening is not possible.
        openCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        closeCamera();
    }

    private void openCamera() {
        // openCamera is called from onResume, surfaceCreated and the permission result. These
        // guards let only a call that finds the surface ready and no camera open do the work.
        if (mCamera != null || !mSurfaceReady || Camera.getNumberOfCameras() == 0) {
            return;
        }
        try {
            mCamera = Camera.open();
            if (mCamera == null) {
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // Rotates only the on-screen preview for portrait; the frame bytes keep the sensor's
            // orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            closeCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Clearing the callback first stops frames from arriving for a camera that is being
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        onFrame(data, mPreviewSize.width, mPreviewSize.height);
    }

    /**
     * 解码一帧 YUV（NV21 等 Y 平面在前的格式，只用亮度），识别成功时当前扫描界面返回结果
     *
     * @return 二维码内容，未识别到为 null
     */
    public static String onFrame(byte[] yuv, int width, int height) {
        String text;
        try {
            // Reads the first width*height bytes of the array as luminance; the chroma data after
            // them is ignored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
        // With no resumed scanner the text is still returned, but nothing is finished.
        if (sCurrent != null) {
            sCurrent.onResult(text);
        }
        return text;
    }

    private void onResult(String text) {
        // Several frames can decode before finish takes effect; this check lets only the first one
        // set the result.
        if (isFinishing()) {
            return;
        }
        closeCamera();
        Intent data = new Intent();
        data.putExtra("result", text);
        setResult(100, data);
        finish();
    }
}
