/*
 * Empty activity that IntentUtil.gotoLoginActivity opens as the login screen.
 */
package com.quatevia.engineer.activity;

import android.app.Activity;

public class LoginActivity extends Activity {
}
