package com.easemob.chatuidemo;

import android.app.Activity;

import com.easemob.applib.controller.HXSDKHelper;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Easemob demo's helper: keeps the activities in front, newest first. */
public class DemoHXSDKHelper extends HXSDKHelper {

	private final List<Activity> activityList = new ArrayList<Activity>();

	public void pushActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(0, activity);
		}
	}

	public void popActivity(Activity activity) {
		activityList.remove(activity);
	}
}
