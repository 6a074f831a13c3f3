/*
 * Builds the same four-tab ViewPager main screen, with the square and event pages backed by
 * FragmentSquareBk and FragmentEventBk, but without a first-use guide check. A new intent carrying
 * an "exit" flag finishes this instance and starts another screen chosen by its "type" code. The
 * back key goes first to the current square or event fragment, and the two-press, three-second
 * exit rule applies only if neither consumes it. Rotations that the activity handles itself toggle
 * the status bar and the bottom menu, then call onExpend or onShrik on the current page through
 * IjkVideoViewOldFullScreen.FullScreenListener. Push registration, the download helper and the
 * EventBus handling depend on login state, as in the main screen.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.download.PhotoDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.fragment.FragmentCar;
import com.prilalio.cartools.fragment.FragmentEventBk;
import com.prilalio.cartools.fragment.FragmentPagerChangedListener;
import com.prilalio.cartools.fragment.FragmentPerson;
import com.prilalio.cartools.fragment.FragmentSquareBk;
import com.prilalio.cartools.util.Constant;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.ShareUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.MGCommentInputModelRelativeLayout;
import com.prilalio.cartools.widget.MGWarmDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;

 /**
  * 功能：主界面
  */
public class MainActivityBk extends BaseActivity implements ViewPager.OnPageChangeListener {
	private View mRootView;
	/**
	 * Tab views in page order (square, yinji, car, person); each stores its index as its tag, so a
	 * click maps straight to a pager position.
	 */
	private RelativeLayout mTabs[];
	public ViewPager mViewPager;
	public MGCommentInputModelRelativeLayout mCommentInputModel;

	private FragmentAdapter mAdapter;

	/**
	 * Milliseconds of the last back press that showed the exit hint; the initial 0 makes the first
	 * press always show the hint.
	 */
	private long mLastBackPressed;

	private LinearLayout mLLBottomMenu;

     @Override protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
				 // The layout is set unconditionally, since there is no first-use redirect here.
				 setContentView(R.layout.activity_main);
         mRootView = findViewById(R.id.ll_rootview);
         initView();
         // Both setup steps act only for a logged-in user and are repeated when the refresh event
         // arrives.
         registerJpushAndService();
         startDownload();
         EventBus.getDefault().register(this);
     }

     /**
      * Obtains the shared download helper without keeping it; onDestroy clears the same instance
      * under the same login check.
      */
     private void startDownload() {
 		if (GlobalUserInfo.islogin()) {
 			PhotoDownloadUtils.getInstance(mContext);
 		}
     }

     private void registerJpushAndService() {
 		if (GlobalUserInfo.islogin()) {
 			setJpushAliasAndTags();
 			GlobalUserInfo.registerJpush(mContext);
 		}
     }

     /**
      * One tag and the alias are sent to JPush, and the callback leaves the result code unused.
      */
     private void setJpushAliasAndTags() {
 		// 设置极光别名和标签
 		Set<String> tags = new HashSet<String>();
 		tags.add(Constant.getJpushTag(mContext));
 		JPushInterface.setAliasAndTags(mContext, Constant.getJpushAlias(), tags, new TagAliasCallback() {

 			@Override public void gotResult(int code, String alias, Set<String> tags) {
 			}
 		});
     }

      /**
       * Acts only when the new intent has the "exit" extra. The "type" extra (default 0) then
       * picks the next screen: 1001 opens DeviceBindActivity, 1002 opens LoginActivity and 1003
       * opens a fresh MainActivityBk. Any other type, or no exit flag, leaves the running screen
       * as it is. getIntent() is not updated.
       */
      @Override protected void onNewIntent(Intent intent) {
          if (intent.getBooleanExtra("exit",false)){
              if (intent.getIntExtra("type", 0) == 1001) {
                  finish();
                  startActivity(new Intent(mContext, DeviceBindActivity.class));
              } else if (intent.getIntExtra("type", 0) == 1003) {
                  finish();
                  startActivity(new Intent(mContext, MainActivityBk.class));
              }else if (intent.getIntExtra("type", 0) == 1002) {
                  finish();
                  startActivity(new Intent(mContext, LoginActivity.class));
              }
           }
      }

     private void initView() {
         // A launching intent with "exit" set finishes the activity before the views are wired, so
         // selectTab(0) is skipped.
         if (getIntent().getBooleanExtra("exit", false)){
             finish();
             return;
         }
         mCommentInputModel = (MGCommentInputModelRelativeLayout) findViewById(R.id.rl_submit_modle);
        
         mTabs = new RelativeLayout[] { (RelativeLayout) findViewById(R.id.rl_main_tab_square),
                 (RelativeLayout) findViewById(R.id.rl_main_tab_yinji), (RelativeLayout) findViewById(R.id.rl_main_tab_car),
                 (RelativeLayout) findViewById(R.id.rl_main_tab_person), };
         for (int i = 0; i < mTabs.length; i++) {
             mTabs[i].setTag(i);
             // The activity serves as the click listener, so tab clicks arrive in onClick.
             mTabs[i].setOnClickListener(this);
         }
         // 底部菜单
         mLLBottomMenu = (LinearLayout) findViewById(R.id.ll_bottom_menu);
         // 主页面viewpager
         mViewPager = (ViewPager) findViewById(R.id.vp_pager);
         // With only four pages, a limit of 4 keeps every fragment alive across page changes.
         mViewPager.setOffscreenPageLimit(4);
         mAdapter = new FragmentAdapter(MainActivityBk.this, getSupportFragmentManager());
         mViewPager.setAdapter(mAdapter);
         mViewPager.addOnPageChangeListener(this);

         selectTab(0);
     }

     @Override public void onClick(View v) {
         switch (v.getId()) {
         case R.id.rl_main_tab_square:
         case R.id.rl_main_tab_yinji:
         case R.id.rl_main_tab_car:
         case R.id.rl_main_tab_person:
             // The view tag holds the page index set in initView; for example, the person tab
             // carries 3.
             int selectTag = (Integer) v.getTag();
             selectTab(selectTag);
             break;
         }
     }

     /**
      * Resets every tab's selection, selects the tab at position and moves the pager there. The
      * position must be in the range 0 to 3.
      */
     private void selectTab(int position) {
         for (int i = 0; i < mTabs.length; i++) {
             mTabs[i].setSelected(false);
         }
         mTabs[position].setSelected(true);
         mViewPager.setCurrentItem(position);
     }
     
     //viewpager滑动
     @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
     }

 	/**
 	 * Syncs the tab highlight, then notifies all four fragments of the new position. Each must
 	 * implement FragmentPagerChangedListener, or the cast throws.
 	 */
 	@Override public void onPageSelected(int position) {
 		selectTab(position);

 		for (int i = 0; i < mAdapter.getCount(); i++) {
 			((FragmentPagerChangedListener) mAdapter.getItem(i)).onFragmentPagerChangedListener(position, 0, 0);
 		}
 	}

 	@Override public void onPageScrollStateChanged(int state) {

 	}

 	/**
 	 * 隐藏导航栏
 	 */
 	public void hideBottomMenu() {
 		mLLBottomMenu.setVisibility(View.GONE);
 	}

 	/**
 	 * 显示导航栏
 	 */
 	public void showBottomMenu() {
 		mLLBottomMenu.setVisibility(View.VISIBLE);
 	}

 	/**
 	 * 连续按两次back退出应用
 	 */
     @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
 			// The current page's fragment gets the back key first. If it is a FragmentEventBk
 			// whose onKeyDown returns true, the key is consumed and the exit logic is skipped.
 			if (mAdapter.getItem(mViewPager.getCurrentItem()) instanceof FragmentEventBk
 					&& ((FragmentEventBk) mAdapter.getItem(mViewPager.getCurrentItem())).onKeyDown()) {
 				// 当前页面已处理返回键
 				return true;
 			}

 			// The same first chance goes to a FragmentSquareBk on the current page.
 			if (mAdapter.getItem(mViewPager.getCurrentItem()) instanceof FragmentSquareBk
 					&& ((FragmentSquareBk) mAdapter.getItem(mViewPager.getCurrentItem())).onKeyDown()) {
 				// 当前页面已处理返回键
 				return true;
 			}
 			
             // Example: with mLastBackPressed at 0, a press at 50000 ms gives 50000 > 3000, so the
             // hint shows and 50000 is stored. A press at 52000 ms gives 2000, so the activity
             // finishes and the key still goes to the superclass.
             if (System.currentTimeMillis() - mLastBackPressed > 3 * 1000) {
                 mLastBackPressed = System.currentTimeMillis();
                 ToastUtils.showMsg(mContext, getResources().getString(R.string.tunout_after_retry));
                 return true;
             } else {
                 finish();
             }
         }
         return super.onKeyDown(keyCode, event);
     }
    
      @Override  
       protected void onResume() {  
           super.onResume();  
           JPushInterface.onResume(this);
           // The flag is true only while this screen is between onResume and onPause.
           PreferenceUtil.commitBoolean("peference_mainactivity_iscurrent", true);
       }
      
      @Override  
      protected void onPause() {  
          super.onPause();  
          JPushInterface.onPause(this);
          PreferenceUtil.commitBoolean("peference_mainactivity_iscurrent", false);
      }

     @Override protected void onDestroy() {
         super.onDestroy();
     		// Clears the download helper under the same login check used to obtain it, and
     		// unregisters from EventBus to pair with onCreate.
     		if (GlobalUserInfo.islogin()) {
     			PhotoDownloadUtils.getInstance(mContext).clear();
     		}
         EventBus.getDefault().unregister(this);
     }
     
     /**
 	 * EventBus订阅事件响应
 	 * 
 	 * @param event 接收到的消息对象
 	 */
 	@Subscribe public void onMessageEvent(MessageEvent event) {
 		// Only the find-car and refresh messages are handled; other events pass without effect.
 		if (event.message.equals("event_message_received_findcar_push")) {
 			// 寻车拍照
 			 final PhotoInfo info =(PhotoInfo) event.obj;
 			new MGWarmDialog(this).setTitle("寻车拍照")
 			.setContent(getResources().getString(R.string.received_findcar_push))
 			.setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
 				
 				@Override public void onConfirmClickListener() {
 					Intent intent = new Intent(mContext, PictureBrowserActivity.class);
 					intent.putExtra("info", info);
 					intent.putExtra("from", "jpush");
 					startActivity(intent);
 				}
 				
 				@Override public void onCancelClickListener() {
 					
 				}
 			}).setConfirmText(getResources().getString(R.string.look)).show();
 		}  else if (event.message.equals("event_message_refresh_main_pagers")) {
 			// 刷新主界面
 			registerJpushAndService();
 			// Repeating the login-gated setup here lets a login state change take effect without
 			// recreating the activity.
 			startDownload();
 		}
 	}
   
 	
 	 /**
 	 * viewpager fragment adapter
 	 */
 	private class FragmentAdapter extends FragmentPagerAdapter {
 		private MainActivityBk mOuter;
 		/**
 		 * One fragment per page in tab order; instantiateItem swaps in the instances the
 		 * FragmentManager really attaches.
 		 */
 		private List<Fragment> mFragments;
 		public FragmentAdapter(MainActivityBk outer, FragmentManager fm) {
 			super(fm);
 			mOuter = outer;
 			mFragments = new ArrayList<Fragment>();
 			mFragments.add(FragmentSquareBk.getInstance(0));
 			mFragments.add(FragmentEventBk.getInstance(1));
 			mFragments.add(new FragmentCar());
 			mFragments.add(new FragmentPerson());
 		}

         @Override
         public int getCount() {
             // Fixed at 4 to match the four list entries and tabs.
             return 4;
         }

         @Override
         public Fragment getItem(int position) {
             return mFragments.get(position);
         }

         @Override
         public Object instantiateItem(ViewGroup container, int position) {
             // FragmentPagerAdapter may return a fragment the FragmentManager already holds
             // instead of calling getItem. Saving it keeps getItem, the back-key routing and the
             // rotation callbacks working on the live instance.
             Fragment fragment = (Fragment) super.instantiateItem(container, position);
             mFragments.set(position, fragment);
             return fragment;
         }
     }
    
	/**
	 * Runs when the activity handles a rotation itself instead of being recreated. The orientation
	 * is read from the current resources: portrait shows the status bar and the bottom menu and
	 * calls onExpend, while landscape hides both and calls onShrik, in each case on the current
	 * page's fragment. That fragment must implement the listener, or the cast throws. Other
	 * orientation values change nothing.
	 */
	@Override 
    public void onConfigurationChanged(Configuration newConfig)   
    {  
	super.onConfigurationChanged(newConfig);
	 int mCurrentOrientation = getResources().getConfiguration().orientation;  
	        if(mCurrentOrientation==Configuration.ORIENTATION_PORTRAIT){  
	            Log.i("onConfigurationChanged","portrait");
	            Tools.showStatusBar(this);
	            mLLBottomMenu.setVisibility(View.VISIBLE);
	            ((IjkVideoViewOldFullScreen.FullScreenListener) mAdapter.getItem(mViewPager.getCurrentItem())).onExpend();
	        }else if(mCurrentOrientation==Configuration.ORIENTATION_LANDSCAPE){  
	        	Log.i("onConfigurationChanged","landscape");
	        	Tools.hideStatusBar(this);
	        	mLLBottomMenu.setVisibility(View.GONE);
	        	((IjkVideoViewOldFullScreen.FullScreenListener) mAdapter.getItem(mViewPager.getCurrentItem())).onShrik();
	        }  
    }  
	// 横屏时拦截滑动事件
	@Override 
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// In landscape every ACTION_MOVE is consumed here, so no view, including the pager,
		// receives drags. In portrait the move case falls through to default and is dispatched
		// normally.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return(true);
			}	
		default:
			return(super.dispatchTouchEvent(ev));
		}
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ShareUtils sees each activity result before the superclass handles it.
		ShareUtils.getInstance(mContext).onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
 }
