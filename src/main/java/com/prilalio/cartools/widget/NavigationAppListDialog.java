/*
 * Shows a centered dialog listing the installed apps whose package name matches one of two fixed
 * navigation packages, and reports the user's pick through NavigationAppListDialogListener. The
 * constructor starts a background scan; its result reaches addNavigationItem on the main thread,
 * which stores it in mAppInfos and adds one row per app. show() depends on that list. Before the
 * list exists, a show() call is only remembered in mShowPending and replayed when the scan ends.
 * An empty result fires noNavigationApp instead of opening the dialog.
 */
package com.prilalio.cartools.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.DimenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航APP列表dialog
 */
public class NavigationAppListDialog extends Dialog implements View.OnClickListener
{
    private static final String TAG = NavigationAppListDialog.class.getSimpleName();

    private static final String PACKAGENAME_BAIDU = "com.baidu.BaiduMap";
    private static final String PACKAGENAME_GAODE = "com.autonavi.minimap";

    private View mContentView;

    /**
     * 已安装的导航APP信息
     */
    private List<AppInfo> mAppInfos;

    private Context mContext;

    /**
     * 导航APP列表容器view
     */
    private LinearLayout mApplistLayout;

    private NavigationAppListDialogListener mNavigationAppListDialogListener;

    /**
     * show() was called before the scan result arrived
     */
    private boolean mShowPending;

    /**
     * Holds one matched package's label, package name, version and icon, built during the scan and
     * attached to its row as the view tag.
     */
    public static class AppInfo
    {
        /**
         * 应用名
         */
        public String appName;

        /**
         * 包名
         */
        public String packageName;

        /**
         * 版本名
         */
        public String versionName;

        /**
         * 版本号
         */
        public int versionCode;

        /**
         * 应用icon
         */
        public Drawable appIcon;

        @Override
        public String toString()
        {
            return "AppInfo{" +
                    "appName='" + appName + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionCode=" + versionCode +
                    ", appIcon=" + appIcon +
                    '}';
        }
    }

    public NavigationAppListDialog(Context context)
    {
        super(context, R.style.loading_dialog);
        // The application context serves the package scan and the dip conversion when rows are
        // built.
        mContext = context.getApplicationContext();
        mContentView = getLayoutInflater().inflate(R.layout.dialog_navigation_app_list_layout, null);
        setContentView(mContentView);
        LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        mApplistLayout = (LinearLayout) mContentView.findViewById(R.id.ll_list);

        // The scan starts here, so its result may land before or after the first show() call; both
        // orders end in the same visible state.
        getAppInfos();
    }

    @Override
    public void show()
    {
        // Relies on mAppInfos set by addNavigationItem; it stays null until the background scan
        // delivers its result, so a call before then is deferred until it arrives. With an empty
        // list the dialog is not shown and noNavigationApp is reported instead.
        if (mAppInfos == null)
        {
            mShowPending = true;
            return;
        }
        if (mAppInfos.size() > 0)
        {
            super.show();
        } else
        {
            if (mNavigationAppListDialogListener != null)
            {
                mNavigationAppListDialogListener.noNavigationApp();
            }
        }
    }

    @Override
    public void hide()
    {
        super.hide();
    }

    /**
     * Each call starts a new scan whose result replaces mAppInfos and adds rows to mApplistLayout
     * without removing earlier ones.
     */
    public void getAppInfos()
    {
        new AsyncTask<Void, Void, List<AppInfo>>()
        {
            @Override
            protected List<AppInfo> doInBackground(Void... params)
            {
                List<AppInfo> appInfos = new ArrayList<AppInfo>();
                PackageManager packageManager = mContext.getPackageManager();
                // Flags 0 asks only for basic package data; labels and icons are loaded below for
                // matches alone, off the main thread.
                List<PackageInfo> packages = packageManager.getInstalledPackages(0);
                for (int i = 0; i < packages.size(); i++)
                {
                    PackageInfo packageInfo = packages.get(i);
                    // Every package other than the two constants is skipped, so the result holds
                    // zero, one or two entries.
                    if (!packageInfo.packageName.equals(PACKAGENAME_BAIDU) && !packageInfo.packageName.equals(PACKAGENAME_GAODE))
                    {
                        continue;
                    }

                    AppInfo tmpInfo = new AppInfo();
                    tmpInfo.appName = packageInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                    tmpInfo.packageName = packageInfo.packageName;
                    tmpInfo.versionName = packageInfo.versionName;
                    tmpInfo.versionCode = packageInfo.versionCode;
                    tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(mContext.getPackageManager());
                    appInfos.add(tmpInfo);
                }
                return appInfos;
            }

            // AsyncTask runs onPostExecute on the main thread, where views may be added to the
            // dialog.
            @Override
            protected void onPostExecute(List<AppInfo> appInfos)
            {
                addNavigationItem(appInfos);
            }
        }.execute();
    }

    private void addNavigationItem(List<AppInfo> appInfos)
    {
        mAppInfos = appInfos;
        if (mAppInfos.size() > 0)
        {
            for (int i = 0; i < mAppInfos.size(); i++)
            {
                AppInfo info = mAppInfos.get(i);
                View itemView = getLayoutInflater().inflate(R.layout.dialog_navigation_app_list_item_layout, null);
                // Adding the row first gives it default layout params from mApplistLayout. Because
                // that is a LinearLayout, the cast below holds.
                mApplistLayout.addView(itemView);
                ImageView icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                icon.setImageDrawable(info.appIcon);
                TextView name = (TextView) itemView.findViewById(R.id.tv_name);
                name.setText(info.appName);
                itemView.setTag(info);
                itemView.setOnClickListener(this);
                // Rows after the first get a 0.5 dp top margin, leaving a thin gap between
                // neighbours; a single row gets none.
                if (i > 0)
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                    params.topMargin = DimenUtils.dip2px(mContext, 0.5f);
                }
            }
        }
        // Replays a show() that arrived while mAppInfos was null; the flag is cleared first.
        // Example: show() is called before the scan, and the scan finds nothing, so
        // noNavigationApp fires here and the dialog stays closed.
        if (mShowPending)
        {
            mShowPending = false;
            show();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // Acts only when the tapped row's id is rl_navigation_item, which the row layout must give
        // its root view. The AppInfo comes from the tag set in addNavigationItem.
        case R.id.rl_navigation_item:
            AppInfo info = (AppInfo) v.getTag();
            if (info.packageName.equals(PACKAGENAME_BAIDU))
            {
                if (mNavigationAppListDialogListener != null)
                {
                    mNavigationAppListDialogListener.onBaiduNav();
                }
            } else if (info.packageName.equals(PACKAGENAME_GAODE))
            {
                if (mNavigationAppListDialogListener != null)
                {
                    mNavigationAppListDialogListener.onGaodeNav();
                }
            }

            // Dismisses after any matching row tap, even when no listener is set.
            dismiss();
            break;
        default:
            break;
        }
    }

    public void setNavigationAppListDialogListener(NavigationAppListDialogListener listener)
    {
        mNavigationAppListDialogListener = listener;
    }

    public static interface NavigationAppListDialogListener
    {
        /**
         * 无导航APP
         */
        void noNavigationApp();

        /**
         * 调起百度
         */
        void onBaiduNav();

        /**
         * 调起高德
         */
        void onGaodeNav();
    }
}
