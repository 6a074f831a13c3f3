/*
 * Watches pages loaded in the inherited browser for Baidu Maps direction URLs, takes the start and
 * end coordinates from them, and hands the trip to a navigation app. interceptUrlLoading parses
 * both points, converts them to AMap coordinates and sends two asynchronous reverse-geocode
 * requests. onRegeocodeSearched works out which point each answer belongs to and fills in its name
 * and city. Once both names are set, the app chooser dialog opens. Its listener builds either a
 * Baidu intent URI from the original coordinates or an AMap route URI from the converted ones.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.prilalio.cartools.R;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.NavigationAppListDialog;

import java.net.URISyntaxException;

/**
 * 拦截百度地图路线url，解析起终点后选择导航应用进行导航
 */
public class LocationMonitorActivity extends BrowserActivity implements GeocodeSearch.OnGeocodeSearchListener {
    private static final String TAG = "shouldOverrideUrlLoading";
    //经纬度差小于该值时视为两点很近
    private static final double LOCATIONPOINT_LIMIT = 0.0005;

    /**
     * Both points are cleared on each intercepted URL, so a failed parse cannot reuse points from
     * an earlier one.
     */
    private LocationPoint mStartPoint;
    private LocationPoint mDestinationPoint;
    private NavigationAppListDialog mNavigationAppListDialog;
    private GeocodeSearch geocoderSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        mNavigationAppListDialog = new NavigationAppListDialog(this);
        mNavigationAppListDialog.setNavigationAppListDialogListener(mNavigationAppListener);
    }

    @Override
    protected boolean interceptUrlLoading(String url) {
        // Matches by substring, so any URL containing the Baidu direction prefix is taken. It
        // returns true for each such URL, even when parsing fails and nothing further happens.
        if (!TextUtils.isEmpty(url) && url.contains("http://api.map.baidu.com/direction")) {
            mStartPoint = null;
            mDestinationPoint = null;
            parseLocationPoint(url);
            // The two requests are issued back to back and may answer in either order, which is
            // why onRegeocodeSearched matches each result to its point by coordinates.
            if (mStartPoint != null && mDestinationPoint != null) {
                mProgressDialog.setMessage(getResources().getString(R.string.locating));
                mProgressDialog.show();
                //使用高德进行逆向地址编码
                geoAddressName(mStartPoint);
                geoAddressName(mDestinationPoint);
            }
            return true;
        } else
            return false;
    }

    /**
     * 这里先将百度的坐标系转化为高德坐标系，再进行解析
     *
     * @param point 要进行解析的位置点
     */
    private void geoAddressName(LocationPoint point) {
        LatLonPoint startLatLonPoint = Tools.fromBaiDuToAmap(point.lat, point.lng, mContext);
        // The query uses a radius of 200 and the AMap coordinate type, which matches the converted
        // point rather than the Baidu one.
        RegeocodeQuery query = new RegeocodeQuery(startLatLonPoint, 200, "autonavi");
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 解析从百度地图传递出来的位置
     *
     * @param url 路线url
     */
    private void parseLocationPoint(String url) {
        try {
            // Takes the query string after the first question mark and expects origin and
            // destination as its first two parameters; any later parameters are ignored.
            String[] splits = url.substring(url.indexOf("?") + 1).split("&");
            mStartPoint = new LocationPoint(getLatLng(splits[0]));
            mDestinationPoint = new LocationPoint(getLatLng(splits[1]));
            GlobalLog.V(TAG, "start:" + mStartPoint.toString());
            GlobalLog.V(TAG, mDestinationPoint.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从url参数中提取经纬度
     *
     * @param split url中的一个参数
     * @return 纬度和经度的字符串数组
     */
    private String[] getLatLng(String split) {
        // Example: origin=latlng:39.915,116.404|name:A gives 39.915,116.404|name:A after the first
        // colon, then 39.915,116.404 before the bar, which is split into latitude and longitude
        // strings. A parameter without a bar makes indexOf return -1, and substring throws.
        String temp = split.substring(split.indexOf(":") + 1);
        return temp.substring(0, temp.indexOf("|")).split(",");
    }

    /**
     * 导航起点和终点的位置实体。保存从百度路线url解析出的经纬度和逆向编码得到的地址名。
     * !!!两个LocationPoint对象使用时需要进行区分。
     */
    public static class LocationPoint {
        public double lat;
        public double lng;
        public String name;
        public String city;

        /**
         * Expects latitude at index 0 and longitude at index 1. A non-numeric value throws
         * NumberFormatException, which parseLocationPoint catches.
         */
        public LocationPoint(String[] points) {
            lat = Double.valueOf(points[0]);
            lng = Double.valueOf(points[1]);
        }

        @Override
        public String toString() {
            return "LocationPoint{" +
                    "lat=" + lat +
                    ", lng=" + lng +
                    ", name='" + name + '\'' +
                    ", city='" + city + '\'' +
                    '}';
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only rCode 1000 is treated as success. Other codes show the failure toast only while the
        // progress dialog is still up, so a second failure does not show it twice.
        if (rCode == 1000) {
            RegeocodeAddress regeocodeaddress = result != null ? result.getRegeocodeAddress() : null;
            if (result != null && regeocodeaddress != null && regeocodeaddress.getFormatAddress() != null) {
                // The start point is converted again exactly as in geoAddressName, so an exact
                // match with the query point marks the start answer; anything else is taken as the
                // destination.
                LatLonPoint startLatLonPoint = Tools.fromBaiDuToAmap(mStartPoint.lat, mStartPoint.lng, mContext);
                LatLonPoint tempPoint = result.getRegeocodeQuery().getPoint();
                if (startLatLonPoint.getLatitude() == tempPoint.getLatitude() && startLatLonPoint.getLongitude() == tempPoint.getLongitude())
                    setLocationPointAddress(regeocodeaddress, mStartPoint);
                else
                    setLocationPointAddress(regeocodeaddress, mDestinationPoint);
            }
        } else {
            if (mProgressDialog.isShowing())
                ToastUtils.showMsg(mContext, getResources().getString(R.string.location_failed));
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    /**
     * 设置保存到LocationPoint对象中的城市和地址。去除地址中的省份和城市部分。
     *
     * @param regeocodeaddress 逆向编码的地址对象
     * @param point            要设置的位置对象
     */
    private void setLocationPointAddress(RegeocodeAddress regeocodeaddress, LocationPoint point) {
        String address = regeocodeaddress.getFormatAddress();
        // Strips the province and city text from the formatted address. For example, 广东省深圳市南山区科技园
        // with province 广东省 and city 深圳市 becomes 南山区科技园.
        address = address.replace(regeocodeaddress.getProvince(), "");
        address = address.replace(regeocodeaddress.getCity(), "");
        point.name = address;
        point.city = regeocodeaddress.getCity();
        // Called after each answer. The first answer only closes the progress dialog, and the
        // chooser opens once the second has filled in the other name.
        startNavApp();
        GlobalLog.V(TAG, "start:" + mStartPoint.toString());
        GlobalLog.V(TAG, mDestinationPoint.toString());
    }

    /**
     * 启动导航应用
     */
    private void startNavApp() {
        mProgressDialog.dismiss();
        // TextUtils.isEmpty also covers the null name a point has before its answer arrives.
        if (!TextUtils.isEmpty(mStartPoint.name) && !TextUtils.isEmpty(mDestinationPoint.name)) {
            mNavigationAppListDialog.show();
        }
    }

    /**
     * 选择导航应用对话框监听器
     */
    private NavigationAppListDialog.NavigationAppListDialogListener mNavigationAppListener = new NavigationAppListDialog.NavigationAppListDialogListener() {
        @Override
        public void noNavigationApp() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.please_install_baidu_or_gaode_nav_app));
        }

        @Override
        public void onBaiduNav() {
            try {
                if (mStartPoint != null && mDestinationPoint != null) {
                    // The Baidu string is an intent URI, so it is parsed straight into an Intent
                    // that targets the Baidu Maps package.
                    Intent intent = Intent.getIntent(getBaiduNaviData(mStartPoint, mDestinationPoint));
                    startActivity(intent);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGaodeNav() {
            // 获取高德坐标系的导航坐标
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            String gaodeRoute = getGaodeNaviData(mStartPoint, mDestinationPoint);
            intent.setData(Uri.parse(gaodeRoute));
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);
        }
    };

    /**
     * 获取跳转到高德地图的导航数据
     *
     * @param startPoint       起始点
     * @param destinationPoint 终点
     * @return 指定格式的url
     */
    private String getGaodeNaviData(LocationPoint startPoint, LocationPoint destinationPoint) {
        LatLonPoint tempStartPoint = Tools.fromBaiDuToAmap(startPoint.lat, startPoint.lng, mContext);
        LatLonPoint tempDestinationPoint = Tools.fromBaiDuToAmap(destinationPoint.lat, destinationPoint.lng, mContext);
        int travelMode = 2;
        // Example: converted points 39.9000,116.4000 and 39.9003,116.4004 differ by 0.0003 and
        // 0.0004, both under 0.0005, so t becomes 4; otherwise t stays 2.
        if (Math.abs(tempStartPoint.getLatitude() - tempDestinationPoint.getLatitude()) < LocationMonitorActivity.LOCATIONPOINT_LIMIT && Math.abs(tempStartPoint.getLongitude() - tempDestinationPoint.getLongitude()) < LocationMonitorActivity.LOCATIONPOINT_LIMIT) {
            travelMode = 4;
        }
        return String.format("androidamap://route?sourceApplication=%s&slat=%f&slon=%f&sname=%s&dlat=%f&dlon=%f&dname=%s&dev=0&m=0&t=%d", getResources().getString(R.string.app_name), tempStartPoint.getLatitude(), tempStartPoint.getLongitude(), startPoint.name, tempDestinationPoint.getLatitude(), tempDestinationPoint.getLongitude(), destinationPoint.name, travelMode);
    }

    /**
     * 获取跳到百度地图的url,直接调用得到意图
     *
     * @param startPoint       起始点
     * @param destinationPoint 终点
     * @return url
     */
    private String getBaiduNaviData(LocationPoint startPoint, LocationPoint destinationPoint) {
        String baiduDirection;
        // Uses the unconverted Baidu coordinates because the target is Baidu Maps. Whether the
        // geocoded cities match decides between one region and separate origin and destination
        // regions.
        if (startPoint.city.equals(destinationPoint.city)) {
            String mode = "driving";
            // Within one city, points closer than 0.0005 on both axes switch the mode to walking;
            // cross-city routes always use driving.
            if (Math.abs(startPoint.lat - destinationPoint.lat) < LocationMonitorActivity.LOCATIONPOINT_LIMIT && Math.abs(startPoint.lng - destinationPoint.lng) < LocationMonitorActivity.LOCATIONPOINT_LIMIT) {
                mode = "walking";
            }
            baiduDirection = String.format("intent://map/direction?origin=latlng:%f,%f|name:%s&destination=latlng:%f,%f|name:%s&mode=%s&region=%s&referer='示例公司'|'示例应用'#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end", startPoint.lat, startPoint.lng, startPoint.name, destinationPoint.lat, destinationPoint.lng, destinationPoint.name, mode, startPoint.city);
        } else {
            //跨城市使用驾车
            baiduDirection = String.format("intent://map/direction?origin=latlng:%f,%f|name:%s&destination=latlng:%f,%f|name:%s&mode=driving&origin_region=%s&destination_region=%s&referer='示例公司'|'示例应用'#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end", startPoint.lat, startPoint.lng, startPoint.name, destinationPoint.lat, destinationPoint.lng, destinationPoint.name, startPoint.city, destinationPoint.city);
        }
        return baiduDirection;
    }
}
