package com.umeng.analytics;

import android.content.Context;

/** Stand-in for the Umeng analytics SDK: it does nothing. */
public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}
}
