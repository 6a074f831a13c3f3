/*
 * Shows the home and company address rows and routes each tap by whether that address is already
 * saved in preferences. A parsed, non-empty saved address opens AddressAlterActivity in edit mode
 * with its stored coordinates. Otherwise DestinationOrderSearchActivity opens in add mode so the
 * user can find one.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.DestinationLocation;
import com.prilalio.cartools.bean.NavigationInfo;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.widget.CustomActionBar;

/**
 * 地址管理设置界面
 *
 */
@SuppressWarnings("all")
public class AddressManagerActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressmanager);
        initView();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("地址管理");
        mCustomActionBar.setHomeButtonEnabled(true);
        findViewById(R.id.rl_home).setOnClickListener(this);
        findViewById(R.id.rl_company).setOnClickListener(this);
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
        switch (v.getId()){
            case R.id.rl_home:
                // Reads the key that AddressAlterActivity writes after a successful save.
                NavigationInfo navigationinfohome = NavigationInfo.parse(PreferenceUtil.getString("peference_location_home",""));
                if (navigationinfohome != null && !navigationinfohome.isEmpty()){
                    Intent intent = new Intent(mContext,AddressAlterActivity.class);
                    intent.putExtra("addresstype",0);//家
                    // actiontype 1 makes AddressAlterActivity convert these stored WGS-84
                    // coordinates to GCJ-02 and show its search menu.
                    intent.putExtra("actiontype",1);
                    // Only latitude and longitude are passed on, and the address text is rebuilt
                    // on the map screen by reverse geocoding.
                    DestinationLocation location = new DestinationLocation();
                    location.setLongitude(navigationinfohome.getLng());
                    location.setLatitude(navigationinfohome.getLat());
                    intent.putExtra("location", location);
                    // Started without a request code, so the result code that AddressAlterActivity
                    // sets is not read here.
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(mContext,DestinationOrderSearchActivity.class);
                    // type 1 with actiontype 0 asks the search screen to pick an address in add
                    // mode, with the same type and addresstype extras that AddressAlterActivity
                    // passes from its search menu.
                    intent.putExtra("type", 1);
                    intent.putExtra("addresstype",0);
                    intent.putExtra("actiontype",0);
                    startActivity(intent);
                }
                break;
            case R.id.rl_company:
                // Same flow as home, using the company preference key and addresstype 1.
                NavigationInfo navigationinfocompany = NavigationInfo.parse(PreferenceUtil.getString("peference_location_COMPANY",""));
                if (navigationinfocompany != null && !navigationinfocompany.isEmpty()){
                    Intent intent = new Intent(mContext,AddressAlterActivity.class);
                    intent.putExtra("addresstype",1);//公司
                    intent.putExtra("actiontype",1);
                    DestinationLocation location = new DestinationLocation();
                    location.setLongitude(navigationinfocompany.getLng());
                    location.setLatitude(navigationinfocompany.getLat());
                    intent.putExtra("location", location);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(mContext,DestinationOrderSearchActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("addresstype",1);
                    intent.putExtra("actiontype",0);
                    startActivity(intent);
                }
                break;
        }
    }

}
