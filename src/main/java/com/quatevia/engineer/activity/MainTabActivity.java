/*
 * Hosts the app's three-tab main screen after login and ties it to the push, chat and network
 * layers. onCreate first checks that the stored login still matches the live session, the
 * installed version code and the build environment; if any differ it logs out and goes to login,
 * otherwise it builds the tabs, starts the version check, push alias and chat login, and handles
 * the launching intent. Network replies come back through onResCallback keyed by request name, and
 * delayed work runs through MyHandler by message code. Broadcasts, push intents and chat events
 * all drive one shared unread marker (mImgChatNewMsg plus hasOtherMsg) and the ProjectFragment in
 * the third tab.
 */
package com.quatevia.engineer.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.amap.api.location.AMapLocation;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.easemob.util.EMLog;
import com.quatevia.engineer.R;
import com.quatevia.engineer.app.EngineerApplication;
import com.quatevia.engineer.db.DBAccesser;
import com.quatevia.engineer.fragment.BaseFragment;
import com.quatevia.engineer.fragment.CompeteFragment;
import com.quatevia.engineer.fragment.FindFragment;
import com.quatevia.engineer.fragment.ProjectFragment;
import com.quatevia.engineer.listener.ICallback;
import com.quatevia.engineer.listener.ResCallbackListener;
import com.quatevia.engineer.listener.ResErrorListener;
import com.quatevia.engineer.local.LoginInfo;
import com.quatevia.engineer.local.LoginProfile;
import com.quatevia.engineer.local.UserInfo;
import com.quatevia.engineer.parse.CheckVersionParser;
import com.quatevia.engineer.parse.ParserBase;
import com.quatevia.engineer.parse.PersonCenterParser;
import com.quatevia.engineer.response.CheckVersionResponse;
import com.quatevia.engineer.response.GetPersonalCenterRes;
import com.quatevia.engineer.response.ResponseBase;
import com.quatevia.engineer.service.UpdateApkService;
import com.quatevia.engineer.util.CommonUtil;
import com.quatevia.engineer.util.EImageLoader;
import com.quatevia.engineer.util.IntentUtil;
import com.quatevia.engineer.util.LocationUtil;
import com.quatevia.engineer.util.LogUtil;
import com.quatevia.engineer.util.MD5;
import com.quatevia.engineer.util.PackageUtil;
import com.quatevia.engineer.util.RequestParamsUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own response listener, tab-change listener, chat event listener and location
 * callback, so all of these sources call back into this one instance.
 */
public class MainTabActivity extends BaseFragmentActivity implements ResCallbackListener, TabHost.OnTabChangeListener, EMEventListener, ICallback {

	private static final String TAG = "MainTabActivity";
	/**
	 * Delay in milliseconds used both before the first personal-info request and before reporting
	 * each location fix, so 2000 means two seconds.
	 */
	private final int TIME_PERSON_INFO = 2000;
	private ImageView mImgBid;
	private ImageView mImgChatNewMsg;

	/**
	 * These arrays are indexed in parallel by tab position: index 0, 1 and 2 pick the fragment
	 * class, the icon and, from R.array.main_menu, the label, which is also used as the tab id
	 * that onTabChanged compares against.
	 */
	private final Class[] fragmentArray = new Class[] { FindFragment.class, CompeteFragment.class, ProjectFragment.class };
	private final int[] mImageViewArray = new int[] { R.drawable.tab_find_btn, R.drawable.tab_rob_order_btn, R.drawable.tab_project_btn };
	private String[] mTextviewArray = null;

	private LayoutInflater layoutInflater;
	private CheckVersionResponse mCheckResponse;
	private String versionName;
	private LoginInfo mLoginInfo;
	/**
	 * Set once the conflict dialog has been shown; from then on onResume stops refreshing the
	 * unread marker.
	 */
	public boolean isConflict = false;
	private boolean isCurrentAccountRemoved = false;

	private PushReceiver mPushReceiver;
	private final MyConnectionListener mConnectionListener = new MyConnectionListener();

	/**
	 * True when a push rather than a chat message lit the marker on the third tab; it stops
	 * updateChatUnreadFlag from hiding the marker while the chat unread count is zero, and it is
	 * cleared when the user opens that tab.
	 */
	private boolean hasOtherMsg;

	/**
	 * Static, so it can be read without an instance; true from onResume until onPause.
	 */
	public static boolean isForeground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.updateOnlineConfig(this);
		// When the check fails, all other setup is skipped, so no receiver or handler is created;
		// the null checks in onDestroy cover this path.
		if (isEnvChanged()) {
			EngineerApplication.getInstance().logout(null);
			IntentUtil.gotoLoginActivity(this);
			finish();
		} else {
			registerReceiver();
			startLoadingActivity();
			initView();
			checkNewVersion();
			setPushAliasAndTag();
			loginHxServer();
			// Must run after initView, because the notification branches use mImgChatNewMsg, which
			// is only assigned while getTabItemView builds the third tab.
			doOnCreateIntent();
			EMChatManager.getInstance().addConnectionListener(mConnectionListener);
		}
	}

	/**
	 * Starts LoadingActivity on top of this one unless at least one of the extras launch_normal,
	 * fromAuth or fromChat is true, so an intent with none of them always shows it.
	 */
	private void startLoadingActivity() {
		// 如果是从登录注册跳转过来开启引导页，其他情况不开启
		if (!getIntent().getBooleanExtra("launch_normal", false) && !getIntent().getBooleanExtra("fromAuth", false) && !getIntent().getBooleanExtra("fromChat", false)) {
			Intent intent = new Intent(this, LoadingActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * 
	 * 判断session，版本号是否改版，是否切换环境
	 * 
	 * @return 如果任一项发生变化时user都需要重新登陆
	 */
	private boolean isEnvChanged() {
		// Also caches the stored login in mLoginInfo, which the later setup steps (head picture,
		// push alias, chat login) all read, so this call has to come first in onCreate.
		mLoginInfo = LoginProfile.getLoginInfo(this);
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		boolean invalidSession = !CommonUtil.isSessionAlive(this);
		boolean newVersion = mLoginInfo.getVersionCode() != packInfo.versionCode;
		boolean newEnv = mLoginInfo.getEnv() != PackageUtil.ENV;
		return invalidSession || newEnv || newVersion;
	}

	/**
	 * Only the first matching branch runs: a conflict flag wins over account removal, and both win
	 * over a notification id. A notification id of 0, the default, means no notification launched
	 * the activity.
	 */
	private void doOnCreateIntent() {
		LogUtil.e("TAG", "---doOnCreateIntent()---");
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
				// 冲突
				showConflictDialog();
			} else if (intent.getBooleanExtra("account_removed", false) && !isAccountRemovedDialogShow) {
				// 帐号被移除
				showAccountRemovedDialog();
			} else if (intent.getIntExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 0) != 0) {
				int notificationId = intent.getIntExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 0);
				// Ids 12002 and 12005 only light the third tab's marker and set hasOtherMsg so it
				// stays lit, and 12001 opens the message screen. Any other non-zero id is ignored
				// here, unlike onNewIntent, which also handles 12003 and 12004.
				if (notificationId == 12002) {// 点击新的通知
					mImgChatNewMsg.setVisibility(View.VISIBLE);
					hasOtherMsg = true;
				} else if (notificationId == 12001) {// 个人消息
					IntentUtil.gotoMessageActivity(this);
				} else if (notificationId == 12005) {
					mImgChatNewMsg.setVisibility(View.VISIBLE);
					hasOtherMsg = true;
				}
			}
		}
	}

	/**
	 * Listens for screen-on plus six app-defined actions. The receiver is only unregistered in
	 * onDestroy, so it keeps receiving while the activity is stopped in the background.
	 */
	private void registerReceiver() {
		mPushReceiver = new PushReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("com.quatevia.engineer.action.PUSH_MSG");
		filter.addAction("com.quatevia.engineer.action.PUSH_KICK");
		filter.addAction("com.quatevia.engineer.action.CONNECTION_CONFLICT");
		filter.addAction("com.quatevia.engineer.action.ACCOUNT_REMOVED");
		filter.addAction("com.quatevia.engineer.action.UPDATE_HEAD_PUC");
		filter.addAction("com.quatevia.engineer.action.LOADING_HIDE");
		registerReceiver(mPushReceiver, filter);
	}

	private void initView() {
		// Passes this activity as the ICallback, so each location result arrives in onCallback and
		// is reported two seconds later through the handler.
		LocationUtil.startLocationService(this, this);
		mImgBid = (ImageView) findViewById(R.id.img_tab_bid);
		// The title bar's back arrow is hidden and the engineer's head picture is shown in its
		// place.
		mLayBack.setVisibility(View.VISIBLE);
		mImageBack.setVisibility(View.GONE);
		mHeadPic.setVisibility(View.VISIBLE);
		setEngineerHeadPic();

		mTextviewArray = this.getResources().getStringArray(R.array.main_menu);
		layoutInflater = LayoutInflater.from(this);
		// setup must come before addTab, so that each tab's fragment class can be placed into
		// R.id.realtabcontent.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = fragmentArray.length;
		for (int i = 0; i < count; i++) {
			// 为每一个Tab按钮设置图标、文字和内容
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
			// 将Tab按钮添加进Tab选项卡中
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
		}
		mTabHost.setOnTabChangedListener(this);
		// Opens on index 1, the middle tab whose label getTabItemView hides. The listener is
		// attached just before, so this switch away from tab 0 runs onTabChanged and selects the
		// mImgBid icon.
		mTabHost.setCurrentTab(1);

		// Must exist before the delayed 11011 message is posted; that message calls getPersonInfo
		// after TIME_PERSON_INFO (2000 ms).
		mHandler = new MyHandler(this);
		startCountdown();// 启动倒计时
		mHandler.sendEmptyMessageDelayed(11011, TIME_PERSON_INFO);

	}

	/**
	 * Looks up the cached profile by the login phone number and shows its head image. With no
	 * cached row or an empty URL the current picture is left unchanged. This runs at startup,
	 * after a personal-info reply and on the UPDATE_HEAD_PUC broadcast.
	 */
	private void setEngineerHeadPic() {
		UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(mLoginInfo.getPhone());
		if (userInfo != null) {
			String headPic = userInfo.getHeadImage();
			if (!TextUtils.isEmpty(headPic)) {
				EImageLoader.getImageLoader(this).displayImage(headPic, mHeadPic);
			}
		}
	}

	/**
	 * The reply reaches onResCallback under the key centerIndex, which saves the profile and then
	 * refreshes the head picture.
	 */
	private void getPersonInfo() {
		ParserBase parser = new PersonCenterParser(this);
		RequestParamsUtils.setRequestParams(this, null, "centerIndex", true, parser, this, new ResErrorListener(this, "centerIndex", this));
	}

	/**
	 * versionName is kept for the upgrade dialog. The reply is only stored in mCheckResponse;
	 * whether to show the dialog is decided later, when the LOADING_HIDE broadcast arrives.
	 */
	private void checkNewVersion() {
		String versionNum = "";
		String packageName = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionNum = String.valueOf(packInfo.versionCode);
			packageName = packInfo.packageName;
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ParserBase parser = new CheckVersionParser(this);
		Map<String, String> map = new HashMap<String, String>();
		map.put("packageName", packageName);
		map.put("versionNum", versionNum);
		RequestParamsUtils.setRequestParams(this, map, "checkNewVersion", true, parser, this, new ResErrorListener(this, "checkNewVersion",
				this));
	}

	/**
	 * Only runs until an alias has been accepted once: on code 0 the flag is saved into the login
	 * profile, so later launches skip the call.
	 */
	private void setPushAliasAndTag() {
		LogUtil.e(TAG, "---setPushAliasAndTag()---" + "mLoginInfo.isSetAlias() = " + mLoginInfo.isSetAlias());
		if (!mLoginInfo.isSetAlias()) {
			String alias = PackageUtil.JPUSH_ALIAS_PREFIX + mLoginInfo.getPhone();
			JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, new TagAliasCallback() {

				@Override
				public void gotResult(int code, String alias, Set<String> tags) {
					String logs;
					switch (code) {
					case 0:
						logs = "Set tag and alias success";
						mLoginInfo.setSetAlias(true);
						LoginProfile.setLoginInfo(MainTabActivity.this, mLoginInfo);
						break;

					// Code 6002 schedules message 11001 carrying the alias, which calls this
					// method again after 60 seconds. Every other failure code is only logged and
					// is not retried.
					case 6002:
						logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
						mHandler.sendMessageDelayed(mHandler.obtainMessage(11001, alias), 1000 * 60);
						break;

					default:
						logs = "Failed with errorCode = " + code;
					}
					LogUtil.e(TAG, logs);
				}
			});
		}
	}

	private void loginHxServer() {
		// The chat account name is the prefix plus the login phone, and the password sent is the
		// MD5 of the stored password rather than the raw value.
		final String currentUsername = PackageUtil.HX_ENGINEER_PREFIX + mLoginInfo.getPhone();
		final String currentPassword = MD5.getMD5(mLoginInfo.getPassword());

		// 登录环信服务器
		boolean isLogin = DemoHXSDKHelper.getInstance().isLogined();
		LogUtil.e(TAG, "---currentUsername = " + currentUsername);
		if (isLogin) {
			LogUtil.e("已经成功登录，不需要再次登录");
			return;
		}

		// With no network the login is skipped after a toast. Nothing in this class retries it
		// later.
		if (!CommonUtils.isNetWorkConnected(this)) {
			// 网络不可用
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
			return;
		}
		EMChatManager.getInstance().login(currentUsername, currentPassword, new EMCallBack() {

			@Override
			public void onSuccess() {
				LogUtil.e("---登录环信server成功");

				// The credentials are stored on the application object only after a successful
				// login.
				EngineerApplication.getInstance().setUserName(currentUsername);
				EngineerApplication.getInstance().setPassword(currentPassword);
				try {
					// 加载所有本地群和会话
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
				} catch (Exception e) {
					e.printStackTrace();
					// 加载群或会话失败时退出登录

					runOnUiThread(new Runnable() {
						public void run() {
							EngineerApplication.getInstance().logout(null);
							LogUtil.e(TAG, "登录环信server失败");
						}
					});
					return;
				}
				// 更新当前用户的nickname
				boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(EngineerApplication.currentUserNick.trim());
				// A failed nickname update is only logged; the login still counts as successful.
				if (!updatenick) {
					Log.e(TAG, "update current user nick fail");
				}
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(final int code, final String message) {
				// Handling is posted to the UI thread. Only code -1005 leads to a server-side
				// password reset, and the success reply to that reset calls loginHxServer again.
				runOnUiThread(new Runnable() {
					public void run() {
						LogUtil.e(TAG, "---登录失败--" + "code =  " + code + " message = " + message);
						if (code == -1005) {
							// 密码未更新的情况
							resetEaseMobPwd();
						}
					}
				});
			}
		});

	}

	/**
	 * Asks the app server to reset the chat password. onResCallback retries loginHxServer when the
	 * key resetEasemobPassword comes back with a success result.
	 */
	private void resetEaseMobPwd() {
		LogUtil.e(TAG, "---resetEaseMobPwd()---");
		ParserBase parser = new ParserBase(this);
		RequestParamsUtils.setRequestParams(this, null, "resetEasemobPassword", true, parser, this, new ResErrorListener(this,
				"resetEasemobPassword", this));
	}

	/**
	 * 给Tab按钮设置图标和文字
	 */
	private View getTabItemView(int index) {
		// Inflated without a parent, so the tab widget supplies the layout params. Index 1 hides
		// its label, and index 2 stores its new-message marker view in mImgChatNewMsg, so that
		// field stays null until the third tab has been built.
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		TextView textView = (TextView) view.findViewById(R.id.textview);
		if (index == 1) {
			textView.setVisibility(View.GONE);
		}
		if (index == 2) {
			mImgChatNewMsg = (ImageView) view.findViewById(R.id.img_new_chat_msg);
		}
		imageView.setImageResource(mImageViewArray[index]);
		textView.setText(mTextviewArray[index]);
		return view;
	}

	/**
	 * Called for handler message 11010. It asks each live CompeteFragment and ProjectFragment to
	 * update its countdown, then calls startCountdown again so the cycle continues. If the
	 * fragment list is null it returns before startCountdown.
	 */
	private void refreshCountdown() {
		List<Fragment> list = getSupportFragmentManager().getFragments();
		if (list == null || list.size() < 0) {
			return;
		} else {
			for (Fragment f : list) {
				if (f instanceof CompeteFragment || f instanceof ProjectFragment) {
					((BaseFragment) f).updateCountdown();
				} else {
					continue;
				}
			}
		}
		// 重新启动线程
		startCountdown();
	}

	/**
	 * Shows the dialog only once a version-check reply has been stored and its update status is 1.
	 * If that reply has not arrived when LOADING_HIDE comes in, no dialog appears.
	 */
	private void showOrHideUpgradeDialog() {
		// 是否显示升级对话框
		if (mCheckResponse != null && mCheckResponse.getUpdateStatus() == 1) {
			showUpgradeDialog();
		}
	}

	/**
	 * The content view is set twice; the second call passes layout params whose width is 80% of
	 * screenSize[0], e.g. 864 px on a screen 1080 px wide.
	 */
	private void showUpgradeDialog() {
		final Dialog dialog = new Dialog(this, R.style.engineer_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		int[] screenSize = CommonUtil.getScreenWH(this);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int) (screenSize[0] * 0.8);
		dialog.setContentView(lay, params);
		dialog.show();
	}

	/**
	 * Fills the dialog from mCheckResponse and versionName, so both must already be set. Upgrade
	 * starts the download before closing the dialog; Cancel only closes it.
	 */
	private View initDialogView(final Dialog dialog) {

		View lay = LayoutInflater.from(this).inflate(R.layout.upgrade_dialog, null);
		TextView newVersion = (TextView) lay.findViewById(R.id.new_version);
		TextView oldVersion = (TextView) lay.findViewById(R.id.current_version);
		TextView updateContent = (TextView) lay.findViewById(R.id.update_content);
		Button btnUpgrade = (Button) lay.findViewById(R.id.btn_upgrade);
		Button btnCancel = (Button) lay.findViewById(R.id.cancel_upgrade);
		newVersion.setText("最新版本：" + mCheckResponse.getServerVersionShow());
		oldVersion.setText("当前版本：" + versionName);
		updateContent.setText(mCheckResponse.getDes());

		btnUpgrade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDownload();
				dialog.cancel();
			}

		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});
		return lay;
	}

	/**
	 * UpdateApkService receives the download URL from the version-check reply as the apk_url
	 * extra.
	 */
	private void startDownload() {
		Intent intent = new Intent(this, UpdateApkService.class);
		intent.putExtra("apk_url", mCheckResponse.getUrl());
		startService(intent);
	}

	@Override
	public void onResCallback(String key, ResponseBase response) {
		// A result of 0 is the error path: its message is toasted, except for the version check
		// and the location report, which fail silently. Any other result is handled by request
		// key.
		if (response.getResult() == 0) {
			if (!key.equals("checkNewVersion") && !key.equals("reportLngLat")) {
				Toast.makeText(this, response.getMsg(), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (key.equals("checkNewVersion")) {
				// The cast relies on CheckVersionParser having produced this reply for the
				// checkNewVersion key.
				mCheckResponse = (CheckVersionResponse) response;
			} else if (key.equals("centerIndex")) {
				GetPersonalCenterRes res = (GetPersonalCenterRes) response;
				// Both branches save the server's profile under the login phone. The boolean
				// passed to saveEngineerInfo is true when no cached row existed yet and false when
				// one did.
				String phone = mLoginInfo.getPhone();
				UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(phone);
				if (userInfo == null) {
					userInfo = res.getUserInfo();
					userInfo.setPhone(phone);
					DBAccesser.getInstance(this).saveEngineerInfo(userInfo, true);
				} else {
					userInfo = res.getUserInfo();
					userInfo.setPhone(phone);
					DBAccesser.getInstance(this).saveEngineerInfo(userInfo, false);
				}
				setEngineerHeadPic();
			} else if (key.equals("reportLngLat")) {
				LogUtil.e(TAG, "---上传位置信息成功");
			} else if (key.equals("resetEasemobPassword")) {
				LogUtil.e(TAG, "---重置环信密码成功");
				loginHxServer();
			}
		}
	}

	/**
	 * The unread marker is refreshed only while neither the conflict dialog nor the removal dialog
	 * has been shown. Chat event registration here is undone in onStop, so onEvent receives events
	 * only from onResume until onStop.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		JPushInterface.onResume(this);
		if (!isConflict && !isCurrentAccountRemoved) {
			updateChatUnreadFlag();
		}
		// 注册消息事件监听
		((DemoHXSDKHelper) DemoHXSDKHelper.getInstance()).pushActivity(this);
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventConversationListChanged });
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		JPushInterface.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EMChatManager.getInstance().unregisterEventListener(this);
		((DemoHXSDKHelper) DemoHXSDKHelper.getInstance()).popActivity(this);
	}

	/**
	 * The pending alias retry is removed and the countdown cancelled only if the handler exists.
	 * The rest undoes what onCreate registered, and mHandler is set to null last, after the checks
	 * that use it.
	 */
	@Override
	protected void onDestroy() {
		LogUtil.e(TAG, "---onDestroy()---");
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeMessages(11001);
			cancelCountdown();
		}
		if (mPushReceiver != null) {
			unregisterReceiver(mPushReceiver);
		}
		EMChatManager.getInstance().removeConnectionListener(mConnectionListener);

		if (conflictDialog != null) {
			conflictDialog.dismiss();
			conflictBuilder = null;
		}
		LocationUtil.stopLocationService();
		mHandler = null;
	}

	/**
	 * Uses the same precedence as doOnCreateIntent: conflict, then account removal, then
	 * notification id, then logout. Unlike the create path, it reads the id from the extras bundle
	 * and can pass the push payload on to the project tab.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.e(TAG, "----onNewIntent()--");
		// 判断intent来自哪种请求，从而处理相关ui变化
		if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {// 关于环信sdk的相关事件，包括冲突、移除，离开
			showConflictDialog();
		} else if (intent.getBooleanExtra("account_removed", false) && !isAccountRemovedDialogShow) {
			showAccountRemovedDialog();
		} else if (intent.getIntExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 0) != 0) {// 来自于Notification
			Bundle bundle = intent.getExtras();
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			switch (notificationId) {
			case 12001:
				IntentUtil.gotoMessageActivity(this);
				break;
			case 12002:
				// For 12002 the payload refreshes ProjectFragment directly when the third tab is
				// current; otherwise the marker is lit and hasOtherMsg keeps it lit. 12003 works
				// the same way, but passes queueToBid as false and otherwise calls
				// showNewMsgFlag(true).
				if (mTabHost.getCurrentTab() == 2) {
					notifyBiddingRefresh(bundle.getString(JPushInterface.EXTRA_EXTRA), true);
				} else {
					mImgChatNewMsg.setVisibility(View.VISIBLE);
					hasOtherMsg = true;
				}
				break;

			case 12003:
				if (mTabHost.getCurrentTab() == 2) {
					notifyBiddingRefresh(bundle.getString(JPushInterface.EXTRA_EXTRA), false);
				} else {
					showNewMsgFlag(true);
				}
				break;
			// 12004 always calls showNewMsgFlag(true) and then passes the payload's orderId to
			// ProjectFragment.notifyKicked.
			case 12004:
				showNewMsgFlag(true);
				notifyBiddingKicked(bundle.getString(JPushInterface.EXTRA_EXTRA));
				break;
			}
		} else if (intent.getBooleanExtra("logout", false)) {
			IntentUtil.gotoLoginActivity(this);
			finish();
		}

	}

	/**
	 * 获取新竞价任务
	 */
	private void notifyBiddingRefresh(String json, boolean queueToBid) {
		// Does nothing for an empty payload, when no ProjectFragment has been created yet, or when
		// orderId is missing or null. Malformed JSON is only printed. Example: the payload
		// {"orderId":"42"} with queueToBid true calls refreshListView("42", true).
		if (!TextUtils.isEmpty(json)) {
			List<Fragment> list = getSupportFragmentManager().getFragments();
			Fragment fragment = null;
			for (Fragment f : list) {
				if (f instanceof ProjectFragment) {
					fragment = f;
					break;
				}
			}
			if (fragment != null) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (!jsonObject.isNull("orderId")) {
						String orderId = jsonObject.getString("orderId");
						((ProjectFragment) fragment).refreshListView(orderId, queueToBid);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * 被踢
	 */
	private void notifyBiddingKicked(String json) {
		// Uses the same fragment lookup and JSON parsing as notifyBiddingRefresh, but hands the
		// orderId to notifyKicked instead.
		if (!TextUtils.isEmpty(json)) {
			List<Fragment> list = getSupportFragmentManager().getFragments();
			Fragment fragment = null;
			for (Fragment f : list) {
				if (f instanceof ProjectFragment) {
					fragment = f;
					break;
				}
			}
			if (fragment != null) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (!jsonObject.isNull("orderId")) {
						String orderId = jsonObject.getString("orderId");
						((ProjectFragment) fragment).notifyKicked(orderId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Static and holding the activity only through a WeakReference, so that queued delayed
	 * messages do not keep a destroyed activity reachable. Each case drops its message if the
	 * activity has already been collected.
	 */
	private static class MyHandler extends Handler {
		WeakReference<MainTabActivity> mActivityReference;

		MyHandler(MainTabActivity activity) {
			mActivityReference = new WeakReference<MainTabActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainTabActivity activity = mActivityReference.get();
			// 11001 retries the push alias, 11010 runs a countdown refresh, 11011 requests the
			// personal profile, and 11012 reports the AMapLocation carried in obj. Unknown codes
			// are ignored.
			switch (msg.what) {
			case 11001:
				if (activity != null) {
					activity.setPushAliasAndTag();
				}
				break;
			case 11010:
				if (activity != null) {
					activity.refreshCountdown();
				}
				break;
			case 11011:
				if (activity != null) {
					activity.getPersonInfo();
				}
				break;
			case 11012:
				// The cast runs before the null check, so obj must be an AMapLocation or null in
				// every 11012 message.
				AMapLocation location = (AMapLocation) msg.obj;
				if (activity != null) {
					activity.reportLocationInfo(location);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 收到推送消息
	 */
	private class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A receiver registered this way runs on the main thread, so it can touch views and
			// fragments directly. The conflict and removal dialogs are guarded by their show
			// flags, so each appears at most once per activity instance.
			String action = intent.getAction();
			if (action.equals("com.quatevia.engineer.action.PUSH_MSG") || action.equals("com.quatevia.engineer.action.PUSH_KICK")) {
				Bundle bundle = intent.getExtras();
				processPushMsg(bundle);
			} else if (action.equals("com.quatevia.engineer.action.CONNECTION_CONFLICT")) {// 新账号登录，被踢
				if (!isConflictDialogShow) {
					showConflictDialog();
				}
			} else if (action.equals("com.quatevia.engineer.action.ACCOUNT_REMOVED")) {
				if (!isAccountRemovedDialogShow) {
					showAccountRemovedDialog();
				}
			} else if (action.equals("com.quatevia.engineer.action.UPDATE_HEAD_PUC")) {
				setEngineerHeadPic();
			} else if (action.equals("com.quatevia.engineer.action.LOADING_HIDE")) {// 用户已经点了登录按钮，并且数据请求结束，则开始判断是否显示升级对话框
				showOrHideUpgradeDialog();
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// On screen-on, each live CompeteFragment and ProjectFragment reloads its data.
				List<Fragment> list = getSupportFragmentManager().getFragments();
				if (list == null || list.size() < 0) {
					return;
				} else {
					for (Fragment f : list) {
						if (f instanceof CompeteFragment || f instanceof ProjectFragment) {
							((BaseFragment) f).refreshData();
						} else {
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 * 处理推送过来的消息
	 */
	private void processPushMsg(Bundle bundle) {
		// Branches on the JPush content type: queuing and bid mirror notification ids 12002 and
		// 12003 in onNewIntent, and kick mirrors 12004. Any other type does nothing.
		String contentType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
		if (contentType.equals("queuing")) {
			if (mTabHost.getCurrentTab() == 2) {// 只有切到该tab的时候才刷新竞价列表
				notifyBiddingRefresh(bundle.getString(JPushInterface.EXTRA_EXTRA), true);
			} else {
				mImgChatNewMsg.setVisibility(View.VISIBLE);
				hasOtherMsg = true;
			}
		} else if (contentType.equals("bid")) {
			if (mTabHost.getCurrentTab() == 2) {// 只有切到该tab的时候才刷新竞价列表
				notifyBiddingRefresh(bundle.getString(JPushInterface.EXTRA_EXTRA), false);
			} else {
				showNewMsgFlag(true);
			}
		} else if (contentType.equals("kick")) {
			showNewMsgFlag(true);
			notifyBiddingKicked(bundle.getString(JPushInterface.EXTRA_EXTRA));
		}

	}

	@Override
	public void onTabChanged(String tabId) {
		// The labels double as tab ids, which is why they are compared here. Opening the third tab
		// clears hasOtherMsg before the marker is recomputed, so the marker stays only while chat
		// messages are unread. The mImgBid icon is swapped between its selected and normal images.
		if (tabId.equals(mTextviewArray[2])) {
			hasOtherMsg = false;
			updateChatUnreadFlag();
			mImgBid.setImageResource(R.drawable.icon_tab_bid_nor);
		} else if (tabId.equals(mTextviewArray[1])) {
			mImgBid.setSelected(true);
			mImgBid.setImageResource(R.drawable.icon_tab_bid_sel);
		} else if (tabId.equals(mTextviewArray[0])) {
			mImgBid.setSelected(false);
			mImgBid.setImageResource(R.drawable.icon_tab_bid_nor);
		}
	}

	/**
	 * 更新未读消息数flag显示
	 */
	public void updateChatUnreadFlag() {
		// Any unread message outside chat rooms shows the marker. A zero count hides the marker
		// only when no push has set hasOtherMsg; otherwise it is left as it is. INVISIBLE keeps
		// the marker's space in the tab layout.
		int count = getUnreadMsgCountTotal();
		LogUtil.e(TAG, "---获取到未读的消息数--" + count);
		if (count > 0) {
			mImgChatNewMsg.setVisibility(View.VISIBLE);
		} else if(!hasOtherMsg){
			mImgChatNewMsg.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 获取未读消息数，不含聊天室消息
	 */
	public int getUnreadMsgCountTotal() {
		// Subtracts chat-room unread counts from the SDK total; for example, a total of 7 with one
		// chat room holding 3 unread gives 4.
		int unreadMsgCountTotal = 0;
		int chatroomUnreadMsgCount = 0;
		unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			if (conversation.getType() == EMConversation.EMConversationType.ChatRoom)
				chatroomUnreadMsgCount = chatroomUnreadMsgCount + conversation.getUnreadMsgCount();
		}
		return unreadMsgCountTotal - chatroomUnreadMsgCount;
	}

	/**
	 * 刷新ui
	 */
	private void refreshUI() {
		// The work is posted to the UI thread because it updates the marker view and the
		// fragments. The bidding list is refreshed only while the third tab is current.
		runOnUiThread(new Runnable() {
			public void run() {
				// 刷新bottom bar消息未读数
				updateChatUnreadFlag();
				if (mTabHost.getCurrentTab() == 2) {
					List<Fragment> list = getSupportFragmentManager().getFragments();
					Fragment fragment = null;
					for (Fragment f : list) {
						if (f instanceof ProjectFragment) {
							fragment = f;
							break;
						}
					}
					if (fragment != null) {
						((ProjectFragment) fragment).refreshBiddingList();
					}
				}

			}
		});
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// All three registered events refresh the UI; only a new message is also passed to the SDK
		// notifier, taken from the event data.
		switch (event.getEvent()) {
		case EventNewMessage: {

			LogUtil.e(TAG, "---收到新消息");
			// 获取到message
			EMMessage message = (EMMessage) event.getData();
			// 刷新ui
			HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
			refreshUI();
			break;
		}
		case EventOfflineMessage: {
			refreshUI();
			break;
		}

		case EventConversationListChanged: {
			refreshUI();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * The builders are kept in fields so that repeated show calls reuse them. The show flags are
	 * set to true and never reset in this class, so each dialog can appear once per activity
	 * instance.
	 */
	private android.app.AlertDialog.Builder conflictBuilder;
	private android.app.AlertDialog conflictDialog;
	private android.app.AlertDialog.Builder accountRemovedBuilder;
	private boolean isConflictDialogShow;
	private boolean isAccountRemovedDialogShow;

	/**
	 * 显示帐号在别处登录dialog
	 */
	private void showConflictDialog() {
		// The flag and the logout take effect even when the activity is already finishing and no
		// dialog is shown.
		isConflictDialogShow = true;
		EngineerApplication.getInstance().logout(null);
		String title = getResources().getString(R.string.Logoff_notification);
		if (!isFinishing()) {
			try {
				if (conflictBuilder == null)
					conflictBuilder = new android.app.AlertDialog.Builder(this);
				conflictBuilder.setTitle(title);
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						LoginProfile.logout(MainTabActivity.this);
						conflictBuilder = null;
						startActivity(new Intent(MainTabActivity.this, LoginActivity.class));
						finish();
					}
				});
				// The dialog cannot be cancelled, so OK is the only way out: it clears the stored
				// login, opens LoginActivity and finishes this activity.
				conflictBuilder.setCancelable(false);
				// The shown dialog is kept so that onDestroy can dismiss it.
				conflictDialog = conflictBuilder.show();
				isConflict = true;
			} catch (Exception e) {
				EMLog.e(TAG, "---------color conflictBuilder error" + e.getMessage());
			}

		}

	}

	/**
	 * 帐号被移除的dialog
	 */
	private void showAccountRemovedDialog() {
		// Follows the same flow as the conflict dialog, except that the dialog is not kept in a
		// field and OK finishes before starting LoginActivity.
		isAccountRemovedDialogShow = true;
		EngineerApplication.getInstance().logout(null);
		String title = getResources().getString(R.string.Remove_the_notification);
		if (!isFinishing()) {
			try {
				if (accountRemovedBuilder == null)
					accountRemovedBuilder = new android.app.AlertDialog.Builder(this);
				accountRemovedBuilder.setTitle(title);
				accountRemovedBuilder.setMessage(R.string.em_user_remove);
				accountRemovedBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						LoginProfile.logout(MainTabActivity.this);
						accountRemovedBuilder = null;
						finish();
						startActivity(new Intent(MainTabActivity.this, LoginActivity.class));
					}
				});
				accountRemovedBuilder.setCancelable(false);
				accountRemovedBuilder.create().show();
				isCurrentAccountRemoved = true;
			} catch (Exception e) {
				EMLog.e(TAG, "---------color userRemovedBuilder error" + e.getMessage());
			}

		}

	}

	/**
	 * 上传经纬度，定位失败的情况下则上传0经纬度
	 */
	private void reportLocationInfo(AMapLocation location) {
		// A null location sends 0 for both coordinates; a real fix sends its coordinates as
		// decimal strings, e.g. a longitude of 116.4 becomes "116.4". The reportLngLat reply is
		// only logged on success and is silent on failure.
		ParserBase parser = new ParserBase(this);
		Map<String, String> map = new HashMap<String, String>();
		map.put("lng", location != null ? String.valueOf(location.getLongitude()) : "0");
		map.put("lat", location != null ? String.valueOf(location.getLatitude()) : "0");
		RequestParamsUtils.setRequestParams(this, map, "reportLngLat", true, parser, this, new ResErrorListener(this,
				"reportLngLat", this));
	}

	@Override
	public void onCallback(Object... params) {
		// 定位返回数据
		Message msg = mHandler.obtainMessage();
		msg.what = 11012;
		msg.obj = params[0];
		mHandler.sendMessageDelayed(msg, TIME_PERSON_INFO);
	}

	/**
	 * Added in onCreate and removed in onDestroy. Only disconnect codes -1023 and -1014 lead to a
	 * dialog, shown on the UI thread; every other disconnect is only logged.
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			// 连接到环信server
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LogUtil.e("---连接环信服务器成功----");
				}
			});
		}

		@Override
		public void onDisconnected(final int error) {
			LogUtil.e(TAG, "---onDisconnected()---");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (error == -1023) {
						// 显示帐号已经被移除
						showAccountRemovedDialog();
					} else if (error == -1014) {
						// 显示帐号在其他设备登陆dialog
						showConflictDialog();
					}
				}
			});
		}
	}

}
