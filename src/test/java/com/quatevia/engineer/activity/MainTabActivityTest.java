/*
 * Robolectric tests that start MainTabActivity against a local BackendServer and check what it
 * does from outside. They cover start-up gating, tabs, the guide page, upgrades, the push alias,
 * chat login, the head picture, location reports, push handling, unread chats, countdowns, forced
 * logouts and error toasts. setUp resets the shared singletons, registers one engineer and saves a
 * matching login, so every test starts logged in. Requests run on real background threads, so
 * tests poll with short sleeps while idling the main looper.
 */
package com.quatevia.engineer.activity;

import static android.os.Looper.getMainLooper;
import static com.quatevia.engineer.util.PackageUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.DataSetObserver;
import android.location.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.*;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatevia.engineer.R;
import com.quatevia.engineer.backend.BackendServer;
import com.quatevia.engineer.db.DBAccesser;
import com.quatevia.engineer.fragment.*;
import com.quatevia.engineer.local.*;
import com.quatevia.engineer.service.UpdateApkService;
import com.quatevia.engineer.util.MD5;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	private static final String PHONE = "13800000000";
	private static final String ACTION = "com.quatevia.engineer.action.";
	private static final File HEAD = new File("src/main/res/drawable/icon_tab_bid_sel.png");
	private Application app;
	private BackendServer server;
	private JSONObject engineer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reflection clears DBAccesser's instance so the next getInstance opens a fresh database.
		// It also installs a new EMChatManager so no chat user or password carries over between
		// tests.
		for (Class<?> type : new Class<?>[] { DBAccesser.class, EMChatManager.class }) {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, type == EMChatManager.class ? new EMChatManager() : null);
		}
		// Destroying the loader makes isInited false, so EImageLoader configures it afresh for
		// this test.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		JPushInterface.sAlias = null;
		server = new BackendServer();
		engineer = server.addEngineer("s1", PHONE, "pw", HEAD);
		// Version code 3 with ENV is a login the activity accepts.
		// startNeedsLiveSessionOfThisVersionAndEnv shows that version 2 or ENV + 1 are rejected.
		login("s1", 3, ENV);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void login(String sessionId, int versionCode, int env) {
		LoginProfile.setLoginInfo(app, new LoginInfo(PHONE, "pw", sessionId, versionCode, env, false));
	}

	private static ActivityController<MainTabActivity> controller(Intent intent) {
		// setup drives create, start, resume and visible, and the idle afterwards runs whatever
		// work start-up posted to the main looper.
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static MainTabActivity start() {
		return controller(new Intent()).get();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private static void idleFor(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Polls up to 250 times, 20 ms apart, for about five seconds in total. It idles the main
	 * looper between checks so that callbacks posted by background requests can run, and fails if
	 * the condition still does not hold.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.call());
	}

	private static String started() {
		// Pops the next started activity, so each call consumes one entry. A bare call is used to
		// drain the queue before an assertion.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static int redDot(MainTabActivity activity) {
		// The red dot for unread chats lives in the indicator of the "项目" tab.
		return shadowOf(shadowOf(activity.mTabHost).getSpecByTag("项目")).getIndicatorAsView().findViewById(R.id.img_new_chat_msg).getVisibility();
	}

	private static ProjectFragment showProjects(MainTabActivity activity) {
		// Index 2 is the project tab, as mainScreenShowsTitleBarAndThreeTabs checks.
		activity.mTabHost.setCurrentTab(2);
		idle();
		return (ProjectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static String row(ProjectFragment fragment) {
		return ((ListView) fragment.getView()).getAdapter().getItem(0).toString();
	}

	private static void send(Context context, String action, String type) {
		// Every simulated push carries order A1 in its extra JSON.
		context.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_CONTENT_TYPE, type).putExtra(JPushInterface.EXTRA_EXTRA, "{\"orderId\":\"A1\"}"));
		idle();
	}

	private static Dialog upgradeDialog(MainTabActivity activity) throws Exception {
		waitFor(() -> {
			// The dialog needs both the guide-hidden signal and a finished version check, so
			// LOADING_HIDE is sent again on each poll until the dialog shows.
			send(activity, ACTION + "LOADING_HIDE", null);
			return ShadowDialog.getLatestDialog() != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startNeedsLiveSessionOfThisVersionAndEnv() {
		assertFalse(start().isFinishing());
		for (int i = 0; i < 3; i++) {
			// Each pass breaks one condition: pass 0 uses an empty session, pass 1 version code 2,
			// pass 2 environment ENV + 1. In every case the activity must finish at once, open
			// login and leave no chat user.
			login(i == 0 ? "" : "s1", i == 1 ? 2 : 3, i == 2 ? ENV + 1 : ENV);
			// Drains the previously started activity, so the assertion below sees only this
			// launch.
			started();
			assertTrue(Robolectric.buildActivity(MainTabActivity.class).create().get().isFinishing());
			assertEquals(LoginActivity.class.getName(), started());
			assertNull(EMChatManager.getInstance().getCurrentUser());
		}
	}

	@Test
	public void mainScreenShowsTitleBarAndThreeTabs() {
		MainTabActivity activity = start();
		assertEquals(View.VISIBLE, activity.mHeadPic.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.img_new_msg).getVisibility());
		Class<?>[] fragments = { FindFragment.class, CompeteFragment.class, ProjectFragment.class };
		// Checks switching in both directions. Only the compete tab, index 1, shows the selected
		// bid icon.
		for (int i : new int[] { 1, 0, 2 }) {
			activity.mTabHost.setCurrentTab(i);
			idle();
			assertTrue(fragments[i].isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
			assertEquals(i == 1 ? R.drawable.icon_tab_bid_sel : R.drawable.icon_tab_bid_nor,
					shadowOf(((ImageView) activity.findViewById(R.id.img_tab_bid)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void guidePageOpensOnStartAndTellsWhenClosed() {
		start();
		assertEquals(LoadingActivity.class.getName(), started());
		// A launch from chat must not open the guide page again.
		controller(new Intent().putExtra("fromChat", true));
		assertNull(started());
		LoadingActivity guide = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(ACTION + "LOADING_HIDE", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void upgradeDialogShowsForANewerVersionAndDownloadsTheApk() throws Exception {
		MainTabActivity activity = start();
		// The server has no newer version yet, so once the check has had time to finish, no dialog
		// may appear.
		Thread.sleep(1000);
		send(activity, ACTION + "LOADING_HIDE", null);
		assertNull(ShadowDialog.getLatestDialog());
		File apk = new File("pom.xml");
		// Version code 4 is above the current 3, so the next start offers an upgrade. The served
		// file's bytes are compared with the downloaded copy at the end.
		server.setNewestVersion(4, "1.3.0", "修复已知问题", apk);
		Dialog dialog = upgradeDialog(start());
		// Cancelling closes the dialog, and a fresh start offers it again.
		dialog.findViewById(R.id.cancel_upgrade).performClick();
		assertFalse(dialog.isShowing());
		dialog = upgradeDialog(start());
		assertEquals("最新版本：1.3.0", ((TextView) dialog.findViewById(R.id.new_version)).getText().toString());
		assertEquals("当前版本：1.2.0", ((TextView) dialog.findViewById(R.id.current_version)).getText().toString());
		assertEquals("修复已知问题", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
		dialog.findViewById(R.id.btn_upgrade).performClick();
		// The empty loop drains every started activity, so only the installer intent is left
		// afterwards.
		while (started() != null) {
		}
		// Robolectric only records startService, so the service is built from the recorded intent
		// and run by hand.
		Robolectric.buildService(UpdateApkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void pushAliasIsSetOnceAndRetriedAfterTimeout() {
		start();
		// One start marks the alias as set. With the flag still stored, a second start leaves the
		// alias untouched.
		assertTrue(LoginProfile.getLoginInfo(app).isSetAlias());
		JPushInterface.sAlias = null;
		start();
		assertNull(JPushInterface.sAlias);
		login("s1", 3, ENV);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the alias is not set at start. It is retried once the network
		// returns and 60 seconds pass.
		shadowOf(manager).setActiveNetworkInfo(null);
		start();
		assertNull(JPushInterface.sAlias);
		shadowOf(manager).setActiveNetworkInfo(network);
		idleFor(60);
		assertEquals(JPUSH_ALIAS_PREFIX + PHONE, JPushInterface.sAlias);
	}

	@Test
	public void chatLoginResetsAStalePasswordOnlyWhenLoggedOutAndOnline() throws Exception {
		String user = HX_ENGINEER_PREFIX + PHONE;
		SharedPreferences kept = app.getSharedPreferences("hx", 0);
		// The chat side holds a stale password. The start must still log in and save the chat user
		// name with the MD5 of the login password in the "hx" preferences.
		EMChatManager.getInstance().setPassword(user, "stale");
		start();
		waitFor(() -> user.equals(EMChatManager.getInstance().getCurrentUser()));
		assertEquals(user + MD5.getMD5("pw"), kept.getString("username", null) + kept.getString("password", null));
		kept.edit().clear().commit();
		// Already logged in to chat, so a second start saves nothing.
		start();
		assertNull(kept.getString("username", null));
		EMChatManager.getInstance().logout(null);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Logged out of chat and offline: the start shows the network-failure toast and does not
		// log in.
		start();
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		assertNull(EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void personalInfoIsSavedAndTheHeadPictureShown() throws Exception {
		MainTabActivity activity = start();
		// Advances the main looper past delayed start-up work before waiting for the background
		// personal-info request.
		idleFor(2);
		waitFor(() -> activity.mHeadPic.getDrawable() != null);
		assertEquals("http://localhost:8090/files/" + HEAD.getName(), DBAccesser.getInstance(app).getUserInfo(PHONE).getHeadImage());
		activity.mHeadPic.setImageDrawable(null);
		// The UPDATE_HEAD_PUC broadcast must reload the cleared head picture.
		send(activity, ACTION + "UPDATE_HEAD_PUC", null);
		waitFor(() -> activity.mHeadPic.getDrawable() != null);
		// Re-registering gives the engineer a new head file, and the next start must update the
		// existing database row.
		server.addEngineer("s1", PHONE, "pw", new File("pom.xml"));
		start();
		idleFor(2);
		waitFor(() -> DBAccesser.getInstance(app).getUserInfo(PHONE).getHeadImage().endsWith("pom.xml"));
	}

	@Test
	public void locationIsReportedOrZeroWhenLocatingFails() throws Exception {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ActivityController<MainTabActivity> controller = controller(new Intent());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.25);
		fix.setLatitude(39.5);
		// The simulated fix must reach the server as its longitude and latitude.
		shadowOf(manager).simulateLocation(fix);
		idleFor(2);
		waitFor(() -> "116.25/39.5".equals(engineer.optString("lng") + "/" + engineer.optString("lat")));
		controller.pause().stop().destroy();
		// With location disabled, the activity must report 0/0 instead.
		shadowOf(manager).setLocationEnabled(false);
		start();
		idleFor(2);
		waitFor(() -> "0/0".equals(engineer.optString("lng") + "/" + engineer.optString("lat")));
	}

	@Test
	public void pushMessagesAndNotificationTapsFlagOtherTabsOrUpdateTheProjectList() {
		MainTabActivity activity = start();
		View newMsg = activity.findViewById(R.id.img_new_msg);
		// While another tab is shown, a queuing push lights the project tab dot and a bid push
		// shows the title-bar flag.
		send(activity, ACTION + "PUSH_MSG", "queuing");
		assertEquals(View.VISIBLE, redDot(activity));
		send(activity, ACTION + "PUSH_MSG", "bid");
		assertEquals(View.VISIBLE, newMsg.getVisibility());
		ProjectFragment projects = showProjects(activity);
		// Once the project tab is showing, pushes update row A1 directly.
		send(activity, ACTION + "PUSH_MSG", "bid");
		assertEquals("A1 竞价中 60秒", row(projects));
		send(activity, ACTION + "PUSH_MSG", "queuing");
		assertEquals("A1 排队中 60秒", row(projects));
		newMsg.setVisibility(View.GONE);
		// A kick push marks the row and shows the title-bar flag again.
		send(activity, ACTION + "PUSH_KICK", "kick");
		assertEquals("A1 已被踢出", row(projects));
		assertEquals(View.VISIBLE, newMsg.getVisibility());

		ActivityController<MainTabActivity> controller = controller(new Intent());
		projects = showProjects(controller.get());
		String[] rows = { "A1 排队中 60秒", "A1 竞价中 60秒", "A1 已被踢出" };
		// Taps on notifications 12002, 12003 and 12004 give the queuing, bidding and kicked rows
		// in turn.
		for (int id = 12002; id <= 12004; id++) {
			controller.newIntent(tap(id));
			assertEquals(rows[id - 12002], row(projects));
		}
		started();
		// A tap on 12001 opens the message screen, both as a new intent and as a fresh launch.
		controller.newIntent(tap(12001));
		assertEquals(MessageActivity.class.getName(), started());
		controller(tap(12001));
		assertEquals(MessageActivity.class.getName(), started());
		// Taps on 12002 or 12005 in a fresh activity not showing projects light the dot instead.
		assertEquals(View.VISIBLE, redDot(controller(tap(12002)).get()));
		assertEquals(View.VISIBLE, redDot(controller(tap(12005)).get()));
		// The "logout" extra finishes the activity and opens login.
		controller.newIntent(new Intent().putExtra("logout", true));
		assertTrue(controller.get().isFinishing());
		assertEquals(LoginActivity.class.getName(), started());
	}

	private static Intent tap(int notificationId) {
		// Builds a notification-tap intent for order A1 with the given id.
		return new Intent().putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, notificationId).putExtra(JPushInterface.EXTRA_EXTRA, "{\"orderId\":\"A1\"}");
	}

	@Test
	public void unreadChatsShowTheRedDotButChatRoomsDoNot() {
		MainTabActivity activity = start();
		assertEquals(View.INVISIBLE, redDot(activity));
		// A chat-room message must not light the dot. A one-to-one chat message lights it and
		// posts exactly one notification.
		EMChatManager.getInstance().deliverMessage(new EMMessage("room", EMConversation.EMConversationType.ChatRoom));
		assertEquals(View.INVISIBLE, redDot(activity));
		EMChatManager.getInstance().deliverMessage(new EMMessage("13900000000", EMConversation.EMConversationType.Chat));
		assertEquals(View.VISIBLE, redDot(activity));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void rowsCountDownEachSecondUntilDestroyedAndScreenOnRedraws() {
		ActivityController<MainTabActivity> controller = controller(new Intent());
		ProjectFragment projects = showProjects(controller.get());
		ListAdapter rows = ((ListView) projects.getView()).getAdapter();
		int[] changes = { 0 };
		rows.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// The screen-on broadcast must redraw the list exactly once.
		send(controller.get(), Intent.ACTION_SCREEN_ON, null);
		assertEquals(1, changes[0]);
		projects.refreshListView("A1", false);
		// Three one-second ticks take 60 down to 57. After destroy the countdown stops, so the row
		// stays at 57.
		idleFor(3);
		assertEquals("A1 竞价中 57秒", rows.getItem(0).toString());
		controller.pause().stop().destroy();
		idleFor(3);
		assertEquals("A1 竞价中 57秒", rows.getItem(0).toString());
	}

	/**
	 * Starts a normal launch, fires the trigger, and expects an alert with the given title and
	 * chat logged out. Confirming must clear the session and open login.
	 */
	private void assertLogsOut(String title, Consumer<ActivityController<MainTabActivity>> trigger) {
		login("s1", 3, ENV);
		ActivityController<MainTabActivity> controller = controller(new Intent().putExtra("launch_normal", true));
		trigger.accept(controller);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertNull(EMChatManager.getInstance().getCurrentUser());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", LoginProfile.getLoginInfo(app).getSessionId());
		assertEquals(LoginActivity.class.getName(), started());
		controller.pause().stop().destroy();
	}

	@Test
	public void conflictAndRemovedAccountLogOut() {
		assertLogsOut("下线通知", c -> c.get().sendBroadcast(new Intent(ACTION + "CONNECTION_CONFLICT")));
		assertLogsOut("下线通知", c -> c.newIntent(new Intent().putExtra("conflict", true)));
		assertLogsOut("下线通知", c -> {
			c.recreate();
			// Disconnect code -1014 must lead to the offline notice, even after a recreate.
			EMChatManager.getInstance().disconnect(-1014);
		});
		// Each of the three conflict triggers shows exactly one dialog.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertLogsOut("移除通知", c -> c.get().sendBroadcast(new Intent(ACTION + "ACCOUNT_REMOVED")));
		assertLogsOut("移除通知", c -> c.newIntent(new Intent().putExtra("account_removed", true)));
		assertLogsOut("移除通知", c -> EMChatManager.getInstance().disconnect(-1023));
	}

	@Test
	public void failedAnswersToastOnlyForPersonalInfo() throws Exception {
		// The server does not know this session, so the first pass gets the re-login message.
		// After server.stop the second pass gets the network message. In both passes only the
		// personal-info request may toast, not the location upload.
		login("unknown", 3, ENV);
		for (String msg : new String[] { "登录已失效，请重新登录", "网络连接失败" }) {
			ShadowToast.reset();
			start();
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
			idleFor(2);
			waitFor(() -> ShadowToast.shownToastCount() > 0);
			// Extra wait so that a second, later toast would be caught.
			Thread.sleep(500);
			idle();
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals(msg, ShadowToast.getTextOfLatestToast());
			server.stop();
		}
	}
}
