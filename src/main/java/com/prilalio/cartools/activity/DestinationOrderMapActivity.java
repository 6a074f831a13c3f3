/*
 * Shows one destination chosen on the search screen as a map marker and lets the user send it to
 * the car. If the location passed in already has coordinates, it is drawn at once. Otherwise a
 * keyword POI search in its city fills in the coordinates and address from the first hit and then
 * draws it. Sending converts the GCJ-02 coordinates to WGS-84 and posts them through ApiClient.
 * OrderSendListener drives the progress dialog and, when the reply's error is 0, closes the screen
 * with result code 200. The MapView receives the activity's create, resume, pause, save and
 * destroy calls.
 */
package com.prilalio.cartools.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.android.volley.VolleyError;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.DestinationLocation;
import com.prilalio.cartools.util.PositionUtil;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目的地预约-地图：在地图上显示所选地点，并发送到车机
 */
public class DestinationOrderMapActivity extends BaseActivity implements
        CustomActionBar.OnMenuClickListener, PoiSearch.OnPoiSearchListener {

    /**
     * Must be given every lifecycle callback forwarded below, or the map view can misbehave.
     */
    private MapView mapView;
    private AMap aMap;
    private TextView mTvName;
    private TextView mTvDetailAddress;
    /**
     * Kept so onPoiSearched can ignore results that belong to some other query.
     */
    private PoiSearch.Query query;
    private OrderSendListener mOrderSendListener;
    /** 搜索界面传入的地点，经纬度为高德坐标（GCJ-02），-1 表示未知 */
    private DestinationLocation mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_order_map);
        // One listener is reused for every send request.
        mOrderSendListener = new OrderSendListener();
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle("目的地预约");
        mTvName = (TextView) findViewById(R.id.tv_destinationordermap_name);
        mTvDetailAddress = (TextView) findViewById(R.id.tv_destinationordermap_detail_address);
        // The activity itself handles this button, in onClick below.
        findViewById(R.id.btn_destinationordermap_order).setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.bmapView);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        aMap = mapView.getMap();
        // The extra is read without a null check, so the caller must always pass a "location"
        // parcel, or the next line throws NullPointerException.
        mLocation = getIntent().getParcelableExtra("location");
        mTvName.setText(mLocation.getKey());
        mTvDetailAddress.setText(mLocation.getDistrict());
        // -1 marks unknown coordinates. Only latitude is tested, so latitude and longitude must be
        // set together.
        if (mLocation.getLatitude() != -1) {
            showLocation();
        } else {
            // 没有经纬度的提示词：按名称在所在城市内搜索，取第一个结果
            query = new PoiSearch.Query(mLocation.getKey(), "", mLocation.getCity());
            // Asks for the first page of up to 10 results, and onPoiSearched reads only item 0 of
            // it.
            query.setPageSize(10);
            query.setPageNum(0);
            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            // The search is asynchronous. Until its callback sets coordinates, latitude stays -1
            // and the order button only shows the warning toast.
            poiSearch.searchPOIAsyn();
        }
    }

    private void showLocation() {
        // The coordinates are used unconverted, because the map and the stored location both use
        // GCJ-02.
        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        // An anchor of 0.5, 0.5 centres the icon on the point.
        aMap.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_destination_point_fence)));
        // Jumps without animation to zoom level 16, centred on the point.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back id is handled here as well as in onMenuClick, so whichever path delivers the
        // click closes the screen.
        switch (v.getId()) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
            case R.id.btn_destinationordermap_order:
                // Latitude is still -1 if the POI search found nothing or has not returned yet, so
                // nothing is sent.
                if (mLocation.getLatitude() == -1) {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.order_navigation_selector_address_warn));
                } else {
                    // 车机使用 WGS-84 坐标，与家、公司地址相同
                    PositionUtil.LatLng latlng = PositionUtil.gcj02ToWgs84(new PositionUtil.LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                    // Latitude goes before longitude, matching addrLocation's (lat, lng, desc)
                    // order, and the place name is sent as the description.
                    ApiClient.addrLocation(latlng.latitude, latlng.longitude, mLocation.getKey(), mOrderSendListener);
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map keep its own state across recreation.
        mapView.onSaveInstanceState(outState);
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

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // rCode 1000 is the only code treated as success, and comparing the query drops results
        // from any other search.
        if (rCode == 1000 && result != null && query.equals(result.getQuery())) {
            List<PoiItem> poiItems = result.getPois();
            if (poiItems != null && poiItems.size() > 0) {
                PoiItem item = poiItems.get(0);
                LatLonPoint point = item.getLatLonPoint();
                // Filling in the coordinates here is what later allows the order button to send.
                mLocation.setLatitude(point.getLatitude());
                mLocation.setLongitude(point.getLongitude());
                // The address line changes from the district to the POI's snippet.
                mTvDetailAddress.setText(item.getSnippet());
                showLocation();
            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * Callback set for addrLocation: onReqStart shows the progress dialog, and the no-network,
     * error and response paths each dismiss it. mProgressDialog comes from BaseActivity.
     */
    private class OrderSendListener extends BaseListener {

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
            mProgressDialog.dismiss();
            try {
                // A missing "error" or "reason" key throws JSONException, which is handled below
                // with the generic error toast.
                int error = response.getInt("error");
                // The server's reason is shown for success and failure alike.
                ToastUtils.showMsg(mContext, response.getString("reason"));
                if (error == 0) {
                    // 200 tells the search screen to close as well.
                    setResult(200);
                    DestinationOrderMapActivity.this.finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onReqStart() {
            // The message is set before show, so the dialog opens with the sending text.
            mProgressDialog.setMessage(getResources().getString(R.string.order_sending));
            mProgressDialog.show();
        }
    }
}
