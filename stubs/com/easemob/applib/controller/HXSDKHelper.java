package com.easemob.applib.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

/** Stand-in for the Easemob demo's SDK helper and its notifier. */
public class HXSDKHelper {

	private static HXSDKHelper me;
	private final HXNotifier notifier = new HXNotifier();
	protected Context appContext;

	/**
	 * Here onInit only stores the context, while the demo's helper also initialises the Easemob
	 * chat SDK at this point.
	 */
	public void onInit(Context context) {
		appContext = context;
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public boolean isLogined() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}

	public HXNotifier getNotifier() {
		return notifier;
	}

	/** Shows a notification for each new message. */
	public class HXNotifier {

		public void onNewMsg(EMMessage message) {
			((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(341,
					new Notification.Builder(appContext).setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(message.getFrom()).build());
		}
	}
}
