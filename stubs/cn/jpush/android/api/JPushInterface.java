package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.easemob.chatuidemo.utils.CommonUtils;

import java.util.Set;

/** Stand-in for the JPush push SDK, which keeps the alias: setAliasAndTags answers 0 with a network, else 6002. */
public class JPushInterface {

	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static String sAlias;

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
		// Unlike JPush, which registers the alias with its server, this stub answers only from the
		// device's network state.
		final int code = CommonUtils.isNetWorkConnected(context) ? 0 : 6002;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (code == 0) {
					sAlias = alias;
				}
				callback.gotResult(code, alias, tags);
			}
		});
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
