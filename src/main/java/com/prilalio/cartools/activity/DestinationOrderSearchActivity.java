/*
 * Lets the user pick a destination from a newest-first history list or from live place
 * suggestions, then passes the choice on. Typing into the search box switches the shared list
 * between history and suggestions. mCurrentType decides which list the adapter shows and which
 * list a tap reads from. Voice input fills the same box, which starts the same search. A picked
 * place is moved to, or added at, the front of history. History is saved in the database on a
 * background task, and the place goes to a map screen, an address screen or back to the caller, as
 * the intent extras decide.
 */
package com.prilalio.cartools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.prilalio.cartools.R;
import com.prilalio.cartools.adapter.Adapter;
import com.prilalio.cartools.adapter.AdapterHelper;
import com.prilalio.cartools.bean.DestinationLocation;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.JsonParser;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.widget.EditTextView;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:目的地预约-地点查询
 */

public class DestinationOrderSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, Inputtips.InputtipsListener
{
    private static final String TAG = DestinationOrderSearchActivity.class.getSimpleName();

    /** 查询框 */
    private EditTextView mEtSearch;
    /** 删除历史记录 */
    private ImageView mIvHistoryDelete;
    /** 历史记录或搜索结果的列表 */
    private ListView mListView;
    /** 历史 */
    private RelativeLayout mRlHistory;

    /** 目的地历史记录 */
    private List<DestinationLocation> mHistoryLocations;
    /** 关键字搜索获得的列表 */
    private List<DestinationLocation> mDestinationLocations;

    /**
     * Mode flags for mCurrentType: HISTORY_LIST shows the stored history, REMIND_LIST shows the
     * current input suggestions.
     */
    private static final int HISTORY_LIST = 0;
    private static final int REMIND_LIST = 1;
    private int mCurrentType = HISTORY_LIST;

    /**
     * One adapter serves both lists; switchListShow refills it from whichever list mCurrentType
     * selects.
     */
    private Adapter<DestinationLocation> mAdapter;
    /**
     * Holds the application context from init(), so it is null until init() has run.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_order_search);
        // init() must run before initView(), because initView() uses mContext and the list fields.
        init();
        initView();
        // Voice setup comes last; it only prepares the recognizer and dialog, which the voice
        // button needs later.
        initSpeech();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void initView()
    {
        mEtSearch = (EditTextView) findViewById(R.id.et_destinationorder_search);
        mEtSearch.addTextChangedListener(searchTextWatcher);
        mListView = (ListView) findViewById(R.id.lv_destination);
        mAdapter = new Adapter<DestinationLocation>(mContext, new int[]{R.layout.destinationorder_list_item})
        {
            @Override
            protected void convert(AdapterHelper helper, DestinationLocation item)
            {
                // The district line is hidden when empty, so name-only entries take a single row.
                helper.setText(R.id.tv_name, item.getKey()).setText(R.id.tv_address, item.getDistrict());
                if (TextUtils.isEmpty(item.getDistrict())) {
                    helper.getView(R.id.tv_address).setVisibility(View.GONE);
                } else {
                    helper.getView(R.id.tv_address).setVisibility(View.VISIBLE);
                }
                // The icon follows the current mode at bind time, not the item, so the same place
                // gets the search icon in history and the location icon in suggestions.
                if (mCurrentType == HISTORY_LIST) {
                    helper.setImageDrawable(R.id.iv_icon, mContext.getResources().getDrawable(R.drawable.ic_destinationorder_search));
                } else {
                    helper.setImageDrawable(R.id.iv_icon, mContext.getResources().getDrawable(R.drawable.ic_destinationorder_location));
                }
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mRlHistory = (RelativeLayout) findViewById(R.id.rl_destination_history);
        mIvHistoryDelete = (ImageView) findViewById(R.id.iv_destinationorder_deletehistory);
        mIvHistoryDelete.setOnClickListener(this);
        findViewById(R.id.iv_customactionbar_back).setOnClickListener(this);
        findViewById(R.id.iv_voice_search).setOnClickListener(this);

        // 读取历史记录
        try
        {
            // The boolean false makes the ORMLite order descending, so the newest timestamp comes
            // first. If the query fails, the empty list from init() stays in place.
            mHistoryLocations = DestinationLocation.getDao().queryBuilder().orderBy("timestamp", false).query();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        switchListShow();
        // Setting a preset "key" triggers searchTextWatcher, so the screen opens straight into
        // suggestion mode for that text.
        String key = getIntent().getStringExtra("key");
        if (!TextUtils.isEmpty(key)) {
            mEtSearch.setText(key);
            mEtSearch.setSelection(key.length());
        }
    }

    private void init()
    {
        mContext = getApplicationContext();
        mHistoryLocations = new ArrayList<DestinationLocation>();
        mDestinationLocations = new ArrayList<DestinationLocation>();
    }

    private void initSpeech()
    {
        // The recognizer and its dialog share mInitListener, so a failed init of either shows the
        // same toast.
        mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
        mIatDialog = new RecognizerDialog(this, mInitListener);
        setParam();
    }

    public void setParam()
    {
        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "mandarin");
        // 设置语音前端点:
        mIat.setParameter("vad_bos", "4000");
        // 设置语音后端点:
        mIat.setParameter("vad_eos", "1000");
        // 设置标点符号,"0"为无标点
        mIat.setParameter("asr_ptt", "0");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The bounds checks guard against a position outside the list that is currently backing
        // the adapter.
        if (mCurrentType == HISTORY_LIST)
        {
            if (position >= 0 && position < mHistoryLocations.size())
            {
                DestinationLocation info = mHistoryLocations.get(position);
                // starts() may call finish(), but finish() does not stop this method, so the
                // history update below still runs.
                starts(info);
                updataHistory(info);
                // The history order has just changed, so the adapter is refilled to show the moved
                // entry at the top.
                switchListShow();
            }
        }
        else
        {
            if (position >= 0 && position < mDestinationLocations.size())
            {
                DestinationLocation info = mDestinationLocations.get(position);
                starts(info);
                DestinationLocation temp = null;
                // Looks for an existing history entry using DestinationLocation.equals. When one
                // matches, that stored object is refreshed, so the same place is not added to
                // history twice.
                for (DestinationLocation location : mHistoryLocations)
                {
                    if (location.equals(info))
                    {
                        temp = location;
                        break;
                    }
                }
                if (temp != null)
                {
                    updataHistory(temp);
                }
                else
                {
                    // A new place gets the current time and goes to index 0, which keeps the
                    // in-memory list newest-first like the database query. The displayed
                    // suggestions are left as they are.
                    info.setTimestamp(System.currentTimeMillis());
                    mHistoryLocations.add(0, info);
                    new AsyncTask<DestinationLocation, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(DestinationLocation... params)
                        {
                            if (params != null && params.length > 0)
                            {
                                try
                                {
                                    // Runs off the UI thread; createIfNotExists skips the insert
                                    // when a row with the same id already exists.
                                    DestinationLocation.getDao().createIfNotExists(params[0]);
                                }
                                catch (SQLException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }
                    }.execute(info);
                }
            }
        }
    }

    /**
     * Routes the chosen place by the "type" extra, which defaults to 0. With type 0, both latitude
     * branches open the map screen with request code 100. With type 1, an actiontype of 1 returns
     * the place to the caller with result code 100 and finishes. Any other actiontype opens the
     * address screen with request code 200. Any other type does nothing.
     */
    private void starts(DestinationLocation info)
    {
        if (getIntent().getIntExtra("type", 0) == 0)
        {
            Intent intent;
            if (info.getLatitude() != -1)
            {
                // 有经纬度
                intent = new Intent(mContext, DestinationOrderMapActivity.class);
                intent.putExtra("location", info);
                startActivityForResult(intent, 100);
            }
            else
            {
                // 经纬度为默认值
                intent = new Intent(mContext, DestinationOrderMapActivity.class);
                intent.putExtra("location", info);
                startActivityForResult(intent, 100);
            }
        }
        else if (getIntent().getIntExtra("type", 0) == 1)
        {
            if (getIntent().getIntExtra("actiontype", 0) == 1)
            {   // 直接返回所选地点
                Intent intent = new Intent();
                intent.putExtra("location", info);
                setResult(100, intent);
                finish();
            }
            else
            {
                Intent intent = new Intent(mContext, AddressAlterActivity.class);
                intent.putExtra("location", info);
                intent.putExtra("addresstype", getIntent().getIntExtra("addresstype", 0));
                intent.putExtra("actiontype", getIntent().getIntExtra("actiontype", 0));
                startActivityForResult(intent, 200);
            }
        }
    }

    /**
     * 更新时间戳
     */
    private void updataHistory(DestinationLocation temp)
    {
        // remove() matches by equals, then the same object is stamped and put back at index 0. For
        // example, history [A(t=5), B(t=3)] becomes [B(now), A(5)] when B is picked.
        mHistoryLocations.remove(temp);
        temp.setTimestamp(System.currentTimeMillis());
        mHistoryLocations.add(0, temp);
        new AsyncTask<DestinationLocation, Void, Void>()
        {
            @Override
            protected Void doInBackground(DestinationLocation... params)
            {
                if (params != null && params.length > 0)
                {
                    try
                    {
                        // Only the timestamp is new, so an update of the existing row is enough;
                        // it runs on a background task.
                        DestinationLocation.getDao().update(params[0]);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute(temp);
    }

    private void switchListShow()
    {
        if (mCurrentType == HISTORY_LIST)
        {
            // History mode shows the history header. Suggestion mode leaves the header as it is;
            // afterTextChanged has already hidden it.
            mAdapter.clear();
            mAdapter.addAll(mHistoryLocations);
            mRlHistory.setVisibility(View.VISIBLE);
            setListViewSelectFirst();
        }
        else
        {
            mAdapter.clear();
            mAdapter.addAll(mDestinationLocations);
            setListViewSelectFirst();
        }
    }

    private void setListViewSelectFirst()
    {
        // 跳回列表第一位
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mListView.setSelection(0);
            }
        }, 100);
    }

    private TextWatcher searchTextWatcher = new TextWatcher()
    {
        /**
         * @param s 变化前字串
         * @param start 改变的起始位置
         * @param count 改变字串的长度
         * @param after 改变后字串长度
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        /**
         * @param s 变化后的字串
         * @param start 起始位置
         * @param before 变化前的长度
         * @param count 被改变的长度
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        /**
         * @param cs 编辑后的字串
         */
        @Override
        public void afterTextChanged(Editable cs)
        {
            // An empty box returns to history, so deleting all the text, including setText(""),
            // shows history again.
            if (cs.length() <= 0)
            {
                mCurrentType = HISTORY_LIST;
                switchListShow();
            }
            else
            {
                mCurrentType = REMIND_LIST;
                mRlHistory.setVisibility(View.GONE);
                // The old rows are cleared right away, so the list stays empty until the
                // suggestion callback fills it.
                mAdapter.clear();
                /*
                 * 查询输入提示
                 */
                InputtipsQuery inputquery = new InputtipsQuery(cs.toString(), PreferenceUtil.getString("peference_location_city",""));
                Inputtips inputTips = new Inputtips(DestinationOrderSearchActivity.this, inputquery);
                inputTips.setInputtipsListener(DestinationOrderSearchActivity.this);

                // The request runs asynchronously, and its results arrive in onGetInputtips.
                inputTips.requestInputtipsAsyn();
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        // The base class handles the click first. The ids below add this screen's own actions.
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.iv_customactionbar_back: // 返回
                finish();
                break;
            case R.id.iv_voice_search: // 语音输入
                // Earlier voice fragments are dropped, so a new dictation does not add to the last
                // one.
                mIatResults.clear();
                mIatDialog.setListener(mRecognizerDialogListener);
                mIatDialog.show();
                MobclickAgent.onEvent(mContext, "book_navigation_voice_search");
                break;
            case R.id.iv_destinationorder_deletehistory: // 清除历史记录
                try
                {
                    // A delete builder with no where clause removes every history row. The
                    // in-memory list is cleared only when that succeeds.
                    DestinationLocation.getDao().deleteBuilder().delete();
                    mHistoryLocations.clear();
                    switchListShow();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen when the address screen (request 200) answers with 300, or the map
        // screen (request 100) answers with 200.
        if (requestCode == 200 && resultCode == 300)
        {
            finish();
        }
        if (requestCode == 100 && resultCode == 200)
        {
            finish();
        }
    }

    /**
     * 输入提示查询回调方法
     */
    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode)
    {
        // Only code 1000 rebuilds the list. For any other code the adapter stays empty, because
        // afterTextChanged already cleared it.
        if (rCode == 1000)
        {// 正确返回
            ArrayList<String> mList = new ArrayList<String>();
            String city = PreferenceUtil.getString("peference_location_city", "");
            mDestinationLocations.clear();
            for (int i = 0; i < tipList.size(); i++)
            {
                DestinationLocation location = new DestinationLocation();
                Tip tip = tipList.get(i);
                location.setKey(tip.getName());
                LatLonPoint point = tip.getPoint();
                // A tip without a point gets -1 for both coordinates, the value starts() tests
                // for.
                if (point != null)
                {
                    location.setLatitude(point.getLatitude());
                    location.setLongitude(point.getLongitude());
                }
                else
                {
                    location.setLatitude(-1.0);
                    location.setLongitude(-1.0);
                }
                location.setDistrict(tip.getDistrict());
                // The city comes from the saved preference, not from the tip, so every suggestion
                // carries the city that was searched.
                location.setCity(city);
                mDestinationLocations.add(location);
            }
            switchListShow();
        }
    }

    /**
     * 语音识别 BEGIN
     */
    private SpeechRecognizer mIat;
    // 语音听写UI
    private RecognizerDialog mIatDialog;
    // 用HashMap存储解析结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    /**
     * 语音识别初始化 InitListener
     */
    private InitListener mInitListener = new InitListener()
    {
        @Override
        public void onInit(int code)
        {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            // Any non-zero init code counts as a failure and shows a short toast; a zero code only
            // logs.
            if (code != 0)
            {
                Toast.makeText(mContext, "初始化失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * 语音识别结果 RecognizerDialogListener
     */
    private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener()
    {
        @Override
        public void onResult(RecognizerResult results, boolean isLast)
        {
            printResult(results, isLast);
        }

        @Override
        public void onError(SpeechError error)
        {
            Toast.makeText(mContext, "识别有误，请重试", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Stores each recognition fragment under its "sn" value, then joins all stored fragments in
     * order. The joined text goes into the search box only on the last callback, which starts a
     * search there. A repeated sn replaces the earlier text. If the JSON cannot be parsed, the
     * fragment is stored under a null key.
     */
    private void printResult(RecognizerResult results, boolean isLast)
    {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try
        {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet())
        {
            resultBuffer.append(mIatResults.get(key));
            GlobalLog.V(TAG, mIatResults.get(key));
        }
        if (isLast)
        {
            String str = resultBuffer.toString();
            mEtSearch.setText(str);
            // The cursor goes to the end, so further typing continues after the dictated text.
            mEtSearch.setSelection(str.length());
        }
    }

    /**
     * 语音识别 END
     */
}
