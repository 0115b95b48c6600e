/*
 * Saves LoginInfo in the private "login_info" preferences and rebuilds it with empty-string, zero
 * and false defaults for absent keys. A profile that was never saved therefore has no session.
 * logout removes only the session id and keeps phone, password and the rest.
 */
package com.quatevia.engineer.local;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginProfile {

	private static final String PREFS = "login_info";

	public static LoginInfo getLoginInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return new LoginInfo(sp.getString("phone", ""), sp.getString("password", ""), sp.getString("sessionId", ""), sp.getInt("versionCode", 0),
				sp.getInt("env", 0), sp.getBoolean("setAlias", false));
	}

	public static void setLoginInfo(Context context, LoginInfo info) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("phone", info.getPhone()).putString("password", info.getPassword())
				.putString("sessionId", info.getSessionId()).putInt("versionCode", info.getVersionCode()).putInt("env", info.getEnv())
				.putBoolean("setAlias", info.isSetAlias()).apply();
	}

	public static void logout(Context context) {
		// After this, getLoginInfo gives an empty session id, so CommonUtil.isSessionAlive returns
		// false.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("sessionId").apply();
	}
}
