/*
 * Lets the user pick a home or company address on an AMap map and save it to the server. On start,
 * refreshView either centres the map on a known coordinate, or runs an async keyword POI search
 * when latitude is -1. The search screen opened from the menu can return a new location, which
 * reruns refreshView. In coordinate mode each finished camera move becomes the selected point and
 * is reverse geocoded into the address text. The order button converts that point back to WGS-84
 * and sends it through ApiClient, and on success AddressLocationListener stores the address in
 * preferences and finishes.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.android.volley.VolleyError;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.DestinationLocation;
import com.prilalio.cartools.bean.NavigationInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.PositionUtil;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加和修改地址地图
 *
 */
@SuppressWarnings("all")
public class AddressAlterActivity extends BaseActivity implements
        CustomActionBar.OnMenuClickListener,
        GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, AMap.OnMarkerClickListener,
        AMap.OnCameraChangeListener, AMap.OnMapLoadedListener {

    /**
     * Lifecycle calls are forwarded to this view in onCreate, onResume, onPause,
     * onSaveInstanceState and onDestroy, as the map requires.
     */
    private MapView mapView;
    private GeocodeSearch geocoderSearch;
    private TextView mTvDetailAddress;

    /**
     * The point the order button will send, in GCJ-02 as shown on the map. Null means nothing is
     * selected yet, which blocks saving; it is set by camera moves, marker clicks or a POI
     * entrance.
     */
    private LatLonPoint latLonPoint;
    private int currentPage;// 当前页面，从0开始计数
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;// POI搜索
    private PoiResult poiResult; // poi返回的结果

    private AMap aMap;
    /**
     * Fence marker created once in initView and moved to the coordinate in refreshView;
     * aMap.clear() in onPoiSearched also removes it from the map.
     */
    private Marker regeoMarker;
    private AddressLocationListener mAddressLocationListener;
    /**
     * 0为经纬度搜索，1位text搜索
     */
    private int mType;
    /**
     * Address handed in by the caller or returned by the search screen. refreshView dereferences
     * it, so it must be non-null, and a latitude of -1 marks an entry that has only a keyword and
     * city.
     */
    private DestinationLocation mLocation;

    private static final int TYPE_LOCATION = 0;
    private static final int TYPE_POI = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressalter);
        initView(savedInstanceState);
        initListener();
    }

    private void initListener() {
        mAddressLocationListener = new AddressLocationListener();
    }

    private void initView(Bundle savedInstanceState) {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        // actiontype 0 means adding and any other value means editing; only edit mode gets the
        // search menu item.
        if (getIntent().getIntExtra("actiontype", 0) == 0) {
            mCustomActionBar.setTitle("添加地址");
        } else {
            mCustomActionBar.setTitle("修改地址");
            mCustomActionBar.addCustomActionBarImageMenu(R.id.search, R.drawable.ic_destination_search_white);
        }
        mTvDetailAddress = (TextView) findViewById(R.id.tv_destinationordermap_detail_address);
        findViewById(R.id.iv_customactionbar_back).setOnClickListener(this);
        findViewById(R.id.btn_destinationordermap_order).setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.bmapView);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        aMap = mapView.getMap();
        aMap.setOnMarkerClickListener(this);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapLoadedListener(this);
        // Added before any location is known; refreshView gives it a position.
        regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.ic_destination_point_fence)));
        mLocation = getIntent().getParcelableExtra("location");
        // In edit mode the stored coordinates are WGS-84, so they are converted to GCJ-02 for the
        // map, and onClick converts back before saving. In add mode the coordinates are used as
        // given.
        if (mLocation != null && getIntent().getIntExtra("actiontype", 0) != 0) {
            PositionUtil.LatLng latLng = PositionUtil.wgs84ToGcj02(new PositionUtil.LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            mLocation.setLatitude(latLng.getLatitude());
            mLocation.setLongitude(latLng.getLongitude());
        }
        refreshView();
    }

    private void refreshView() {
        mTvDetailAddress.setText("");
        // Latitude -1 selects keyword mode. There the POI search uses the location's key and city,
        // and latLonPoint is cleared so saving stays blocked until a point is picked.
        if (mLocation.getLatitude() != -1) {
            mType = TYPE_LOCATION;
            latLonPoint = new LatLonPoint(mLocation.getLatitude(), mLocation.getLongitude());
            // Zoom 18 centres closely on the point, and when the camera settles
            // onCameraChangeFinish reverse geocodes it into the address text.
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLonPoint.getLatitude(),
                    latLonPoint.getLongitude()), 18));
            regeoMarker.setPosition(new LatLng(latLonPoint.getLatitude(),
                    latLonPoint.getLongitude()));
        } else {
            mType = TYPE_POI;
            latLonPoint = null;
            currentPage = 0;
            // A new query object is built each time so that onPoiSearched can recognise results of
            // this search by equality.
            query = new PoiSearch.Query(mLocation.getKey(), "", mLocation.getCity());
            query.setPageSize(10);// 设置每页最多返回多少条poiitem
            query.setPageNum(currentPage);// 设置查第一页
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        }
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.search:
                // Request code 200 pairs with onActivityResult, which accepts only result code 100
                // for it.
                Intent intent = new Intent(mContext, DestinationOrderSearchActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("addresstype", getIntent().getIntExtra("addresstype", 0));
                intent.putExtra("actiontype", getIntent().getIntExtra("actiontype", 0));
                startActivityForResult(intent, 200);
                break;
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
            case R.id.btn_destinationordermap_order:
                // With no point chosen nothing is sent, and a warning is shown instead.
                if (latLonPoint == null) {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.order_navigation_selector_address_warn));
                } else {
                    // Map coordinates are GCJ-02, while the server and preferences receive WGS-84.
                    PositionUtil.LatLng latlng = PositionUtil.gcj02ToWgs84(new PositionUtil.LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
                    // addresstype 0 saves the address as home and any other value as company; the
                    // name also picks the preference key in onResponse.
                    if (getIntent().getIntExtra("addresstype", 0) == 0) {
                        //家
                        NavigationInfo info = new NavigationInfo("家", latlng.longitude, latlng.latitude, mTvDetailAddress.getText().toString());
                        // This must be set before the request so that onResponse knows which
                        // address was saved.
                        mAddressLocationListener.setNavigationInfo(info);
                        ApiClient.setCommonAddress("家", latlng.longitude, latlng.latitude, mTvDetailAddress.getText().toString(), mAddressLocationListener);
                    } else {
                        //公司
                        NavigationInfo info = new NavigationInfo("公司", latlng.longitude, latlng.latitude, mTvDetailAddress.getText().toString());
                        mAddressLocationListener.setNavigationInfo(info);
                        ApiClient.setCommonAddress("公司", latlng.longitude, latlng.latitude, mTvDetailAddress.getText().toString(), mAddressLocationListener);
                    }
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /*****************************************地理编码与逆地理编码 S********************************************/
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // 1000 is the AMap success code, and other codes are ignored.
        if (rCode == 1000) {
            if (result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
            }
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Fills the address text for the point requested by onMarkerClick or onCameraChangeFinish.
        // A failed or empty result leaves the text unchanged, so it stays as refreshView blanked
        // it.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                mTvDetailAddress.setText(result.getRegeocodeAddress().getFormatAddress());
            }
        }
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Drops results from an earlier query that arrive after refreshView has started a
                // new one.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    poiResult.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
                    if (poiItems != null && poiItems.size() > 0) {
                        // Clears every overlay, the regeoMarker included, before drawing this page
                        // of up to 10 POIs and zooming to fit them.
                        aMap.clear();// 清理之前的图标
                        PoiOverlay poiOverlay = new PoiOverlay(aMap, poiItems);
                        poiOverlay.removeFromMap();
                        poiOverlay.addToMap();
                        poiOverlay.zoomToSpan();
                    }
                }
            }
        }
    }

    /**
     * POI详情查询回调方法
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
        if (poiItem != null) {
            // The POI's entrance point becomes the save target.
            latLonPoint = poiItem.getEnter();
            mTvDetailAddress.setText(poiItem.getAdName());
        }
    }

    /*****************************************地理编码与逆地理编码 E********************************************/

      /*****************************************地图界面准备完成之后 S********************************************/
    @Override
    public void onMapLoaded() {
        // Only in coordinate mode, a draggable pin is placed at the pixel centre of the map view,
        // marking where the camera target will select.
        if (mType == TYPE_LOCATION) {
            Marker marker = aMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_destinationorder_pin))
                    .draggable(true));
            marker.setPositionByPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
            marker.showInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null) {
            // Clicking any marker, such as a POI from the overlay, makes its position the save
            // target and reverse geocodes it within 200 m. Returning false keeps AMap's default
            // click handling.
            latLonPoint = new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
        }
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Only coordinate mode follows the camera, so in POI mode the moves caused by zoomToSpan
        // do not change the selection.
        if (mType == TYPE_LOCATION) {
            latLonPoint = new LatLonPoint(cameraPosition.target.latitude,
                    cameraPosition.target.longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                    GeocodeSearch.AMAP); // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
            geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200 && resultCode == 100) {
            // The returned location replaces mLocation and is passed to refreshView as given, with
            // no WGS-84 conversion step here.
            mLocation = data.getParcelableExtra("location");
            refreshView();
        }
    }
    /*****************************************地图界面准备完成之后 E********************************************/


    private class AddressLocationListener extends BaseListener {
        /**
         * Set from onClick just before each request; onResponse reads its name.
         */
        private NavigationInfo mNavigationInfo;

        public void setNavigationInfo(NavigationInfo info) {
            mNavigationInfo = info;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mProgressDialog.dismiss();
        }


        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mProgressDialog.dismiss();
        }


        @Override
        public void onResponse(JSONObject response) {
            try {
                // error 0 means the address was saved. Any other value shows the server's reason
                // and leaves the activity open.
                int error = response.getInt("error");
                String reason = response.getString("reason");
                mProgressDialog.dismiss();
                switch (error) {
                    case 0:
                        ToastUtils.showMsg(mContext, getResources().getString(R.string.address_alter_success));
                        // The name "家" writes the home key and anything else writes the company
                        // key; AddressManagerActivity reads these same keys.
                        if (mNavigationInfo.getName().equals("家")) {
                            //Home地址变更
                            PreferenceUtil.commitString("peference_location_home", mNavigationInfo.getJson());
                        } else {
                            //公司地址变更
                            PreferenceUtil.commitString("peference_location_COMPANY", mNavigationInfo.getJson());
                        }
                        // Tells the main page to reload its locations, then returns result 300 to
                        // the caller before closing.
                        EventBus.getDefault().post(new MessageEvent("event_message_refresh_mainpage_location"));
                        setResult(300);
                        AddressAlterActivity.this.finish();
                        break;
                    default:
                        ToastUtils.showMsg(mContext, reason);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onReqStart() {
            // Shown at the start of the request; the callbacks above dismiss it.
            mProgressDialog.setMessage(getResources().getString(R.string.uploading));
            mProgressDialog.show();
        }

    }

}
