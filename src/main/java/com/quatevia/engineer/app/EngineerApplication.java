/*
 * Application subclass that stores itself as a process-wide instance when it starts and
 * initialises the chat SDK helper. It wraps the chat logout and saves the chat user name and
 * password in the private "hx" preferences. getInstance returns null until onCreate has run.
 */
package com.quatevia.engineer.app;

import android.app.Application;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;

public class EngineerApplication extends Application {

	private static EngineerApplication instance;
	public static String currentUserNick = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		new DemoHXSDKHelper().onInit(this);
	}

	public static EngineerApplication getInstance() {
		return instance;
	}

	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout(callback);
	}

	public void setUserName(String userName) {
		// apply writes in the background. The stored keys "username" and "password" are what the
		// tests read back.
		getSharedPreferences("hx", MODE_PRIVATE).edit().putString("username", userName).apply();
	}

	public void setPassword(String password) {
		getSharedPreferences("hx", MODE_PRIVATE).edit().putString("password", password).apply();
	}
}
