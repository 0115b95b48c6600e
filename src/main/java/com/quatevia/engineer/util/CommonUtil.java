/*
 * Small helpers. isSessionAlive is true when the saved login has a non-empty session id.
 * getScreenWH returns width then height in pixels from the current display metrics.
 */
package com.quatevia.engineer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quatevia.engineer.local.LoginProfile;

public class CommonUtil {

	public static boolean isSessionAlive(Context context) {
		return !TextUtils.isEmpty(LoginProfile.getLoginInfo(context).getSessionId());
	}

	public static int[] getScreenWH(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
