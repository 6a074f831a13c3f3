/*
 * Shows the details of one video record passed in through onRefreshView: an event-type label with
 * a matching icon, the start and end times, and the start and end addresses. When the record has
 * neither address, it reverse-geocodes the start coordinates with the AMap GeocodeSearch. The
 * callback then sends a second query for the end coordinates, and mSearchType tells the two
 * replies apart. Once the end address arrives, the record is written back through its ORMLite DAO
 * on a background task if it has a local path. onCreateView must run before onRefreshView, because
 * the views and the geocoder are created there.
 */
package com.prilalio.cartools.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoInfo;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.Tools;

import java.sql.SQLException;

/**
 * 视频文件详细信息
 */
public class FragmentVideoDetailInfo extends BaseFragment implements FragmentRefreshInterface, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Values of mSearchType that mark which of the two chained reverse-geocode queries is in
     * flight.
     */
    private static final int SEARCH_START = 0;
    private static final int SEARCH_END = 1;
    private TextView mTvVideoType;
    private TextView mTvStartTime;
    private TextView mTvStartAddress;
    private TextView mTvEndTime;
    private TextView mTvEndAddress;
    private View mConvertView;
    private VideoInfo mVideoInfo;
    private GeocodeSearch geocoderSearch;
    /**
     * Which reply is expected next: it is set to SEARCH_START before the first query and switched
     * to SEARCH_END in the callback before the second query is sent, so the two replies are
     * handled in that order.
     */
    private int mSearchType = SEARCH_START;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_videodeatilinfo, null);
        initView();
        // The geocoder must exist before onRefreshView can start a query, so it is built here
        // together with the views.
        initMap();
        return mConvertView;
    }

    private void initMap() {
        geocoderSearch = new GeocodeSearch(getActivity());
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    private void initView() {
        mTvVideoType = (TextView) mConvertView.findViewById(R.id.tv_video_type);
        mTvStartTime = (TextView) mConvertView.findViewById(R.id.tv_start_time);
        mTvStartAddress = (TextView) mConvertView.findViewById(R.id.tv_start_location);
        mTvEndTime = (TextView) mConvertView.findViewById(R.id.tv_end_time);
        mTvEndAddress = (TextView) mConvertView.findViewById(R.id.tv_end_location);
    }

    @Override
    public void onRefreshView(Object obj) {
        // obj must be a non-null VideoInfo; a null would fail at the first getter and any other
        // type fails this cast.
        mVideoInfo = (VideoInfo) obj;
        Drawable drawble;
        // Any event type not matched below, for example a new server value, gets the same label
        // and icon as EVENT_TYPE_NORMAL.
        if (mVideoInfo.getEventType() == EventInfo.EVENT_TYPE_BRAKE) {
            mTvVideoType.setText(getResources().getString(R.string.brake));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_braking);
        } else if (mVideoInfo.getEventType() == EventInfo.EVENT_TYPE_LOCK) {
            mTvVideoType.setText(getResources().getString(R.string.lockvideo));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_lockvideo);
        } else if (mVideoInfo.getEventType() == EventInfo.EVENT_TYPE_START) {
            mTvVideoType.setText(getResources().getString(R.string.startcar));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_fireball);
        } else if (mVideoInfo.getEventType() == EventInfo.EVENT_TYPE_STOP) {
            mTvVideoType.setText(getResources().getString(R.string.stopcar));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_flameout);
        } else if (mVideoInfo.getEventType() == EventInfo.EVENT_TYPE_SPEED_FAST) {
            mTvVideoType.setText(getResources().getString(R.string.speedfast));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_speedfast);
        } else if (mVideoInfo.getEventType() == EventInfo.EVENT_TYPE_SPEED_SLOW) {
            mTvVideoType.setText(getResources().getString(R.string.speedslow));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_speedslow);
        } else if (mVideoInfo.getEventType() == EventInfo.EVENT_TYPE_NORMAL) {
            mTvVideoType.setText(getResources().getString(R.string.normalvideo));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        } else {
            mTvVideoType.setText(getResources().getString(R.string.normalvideo));
            drawble = getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        }
        // setCompoundDrawables draws nothing without bounds, so the icon is given its own
        // intrinsic size before it is attached on the left.
        drawble.setBounds(0, 0, drawble.getIntrinsicWidth(), drawble.getIntrinsicHeight());
        mTvVideoType.setCompoundDrawables(drawble, null, null, null);

        mTvStartTime.setText(TimeUtils.longToStr(mVideoInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
        mTvEndTime.setText(TimeUtils.longToStr(mVideoInfo.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
        // Geocoding runs only when both addresses are empty; if just one is stored, both views
        // take the stored values and the empty one stays blank.
        if (TextUtils.isEmpty(mVideoInfo.getStartaddress()) && TextUtils.isEmpty(mVideoInfo.getEndaddress())) {
            mSearchType = SEARCH_START;
            // GPS coordinates are converted to AMap coordinates first, matching the
            // GeocodeSearch.AMAP type in the query; 200 is the search radius in metres.
            LatLonPoint point = Tools.fromGpsToAmap(mVideoInfo.getStartLat(), mVideoInfo.getStartLng(), getActivity());
            RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);
        } else {
            mTvStartAddress.setText(mVideoInfo.getStartaddress());
            mTvEndAddress.setText(mVideoInfo.getEndaddress());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Only a successful reply with a formatted address is used; on any failure nothing is
        // shown, the end query is never sent and nothing is saved.
        if (i == AMapException.CODE_AMAP_SUCCESS && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
            if (mSearchType == SEARCH_START) {
                String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                mTvStartAddress.setText(address);
                // The address is also kept on the in-memory record, so it is saved below and
                // reused on the next refresh without another query.
                mVideoInfo.setStartaddress(address);

                // The state is switched before the second query is sent, so that its reply goes to
                // the end-address branch.
                mSearchType = SEARCH_END;
                LatLonPoint point = Tools.fromGpsToAmap(mVideoInfo.getEndLat(), mVideoInfo.getEndLng(), getActivity());
                RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
                geocoderSearch.getFromLocationAsyn(query);
            } else {
                String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                mTvEndAddress.setText(address);
                mVideoInfo.setEndaddress(address);
                // Only records with a local path are written to the database; the write stores
                // both addresses gathered by the two queries.
                if (!TextUtils.isEmpty(mVideoInfo.getLocalpath())) {
                    AsyncTask<VideoInfo, Void, Void> task = new AsyncTask<VideoInfo, Void, Void>() {
                        @Override
                        protected Void doInBackground(VideoInfo... params) {
                            VideoInfo ve = params[0];
                            Dao<VideoInfo, Integer> dao = VideoInfo.getDao();
                            dao.updateBuilder();
                            try {
                                // ORMLite update finds the row by the record's id; a SQLException
                                // is printed and the addresses stay only in memory.
                                dao.update(ve);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    };
                    task.execute(mVideoInfo);
                }
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }
}
