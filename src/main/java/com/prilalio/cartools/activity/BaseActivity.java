/*
 * Common base for the app's activities. On create it makes the status bar translucent on API 20
 * and up, except for five listed activity classes; it also builds the shared progress dialog,
 * stores the application context and registers the activity with CartoolsApplication. onDestroy
 * unregisters the activity. onResume and onPause report page start and end to Umeng analytics,
 * keyed by the simple class name.
 */
package com.prilalio.cartools.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prilalio.cartools.CartoolsApplication;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.MGProgressDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    protected CustomActionBar mCustomActionBar;
    protected Context mContext;

    public MGProgressDialog mProgressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getClass() is compared exactly, so a subclass of one of the excluded activities still
        // gets the translucent status bar.
        if (Build.VERSION.SDK_INT >= 20 && getClass() != DestinationOrderSearchActivity.class &&
                getClass() != DestinationOrderMapActivity.class &&
                getClass() != PictureBrowserActivity.class &&
                getClass() != PictureBrowsersActivity.class &&
                getClass() != VideoPlayerActivity.class) {
            Window window = getWindow();
            // Translucent status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mProgressDialog = new MGProgressDialog(this);
        // Holds the application context, not the activity.
        mContext = getApplicationContext();
        ((CartoolsApplication) getApplication()).putActivity(this);
    }

    /**
     * Empty default so that subclasses can call super.onClick without side effects.
     */
    public void onClick(View v) {

    }

    /**
     * Removes the activity from the application's registry, pairing with putActivity in onCreate.
     */
    protected void onDestroy() {
        ((CartoolsApplication) getApplication()).removeActivity(this);
        super.onDestroy();
    }

    /**
     * 执行网络请求
     * 
     */
    protected void executeRequest() {

    }



    protected void onResume() {
        super.onResume();
        // onResume and onPause must stay paired so that each analytics page start has a matching
        // end.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

}
