/*
 * Navigation shortcuts that start the login or message screen from the given context, using a
 * plain explicit intent with no extras or flags.
 */
package com.quatevia.engineer.util;

import android.content.Context;
import android.content.Intent;

import com.quatevia.engineer.activity.LoginActivity;
import com.quatevia.engineer.activity.MessageActivity;

public class IntentUtil {

	public static void gotoLoginActivity(Context context) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	public static void gotoMessageActivity(Context context) {
		context.startActivity(new Intent(context, MessageActivity.class));
	}
}
