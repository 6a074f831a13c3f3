/*
 * Shows the JPEG bytes passed in the "bitmap" extra in a zoomable PhotoView. The action-bar back
 * button closes the screen.
 */
package com.prilalio.cartools.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.prilalio.cartools.R;
import com.prilalio.cartools.widget.CustomActionBar;

import uk.co.senab.photoview.PhotoView;

/**
 * 点击头像裁剪后的图片预览Activity
 */
public class AvatarCropPreviewActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    private PhotoView mPhoto;
    private Bitmap mCropedBitmap;//裁减后的文件
    private byte[] mBis; //接收的图片数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_crop_preview);

        mPhoto = (PhotoView) findViewById(R.id.iv_photo);
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("头像预览");
        mCustomActionBar.setHomeButtonEnabled(true);

        // If the extra is absent, mBis.length throws and the catch leaves the view empty. Bytes
        // that do not decode give a null bitmap, which also leaves the view empty.
        try {
            mBis = getIntent().getByteArrayExtra("bitmap");

            mCropedBitmap = BitmapFactory.decodeByteArray(mBis, 0, mBis.length);
            mPhoto.setImageBitmap(mCropedBitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;

            default:
                break;
        }
    }
}
