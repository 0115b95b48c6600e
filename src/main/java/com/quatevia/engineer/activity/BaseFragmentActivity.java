/*
 * Base screen that inflates the main layout and caches its title-bar views and tab host for
 * subclasses. It also offers helpers for a one-second delayed countdown message and for the
 * new-message flag. onCreate leaves mHandler null, so a subclass must assign it before calling
 * startCountdown or cancelCountdown.
 */
package com.quatevia.engineer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;

import com.quatevia.engineer.R;

public class BaseFragmentActivity extends FragmentActivity {

	protected View mLayBack;
	protected ImageView mImageBack;
	protected ImageView mHeadPic;
	protected FragmentTabHost mTabHost;
	protected Handler mHandler;
	private View mNewMsgFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mLayBack = findViewById(R.id.lay_back);
		mImageBack = (ImageView) findViewById(R.id.image_back);
		mHeadPic = (ImageView) findViewById(R.id.head_pic);
		mNewMsgFlag = findViewById(R.id.img_new_msg);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
	}

	/**
	 * Queues message 11010 a single time, one second ahead. For repeated ticks the handler has to
	 * call this again. cancelCountdown drops whatever tick is still pending.
	 */
	protected void startCountdown() {
		mHandler.sendEmptyMessageDelayed(11010, 1000);
	}

	protected void cancelCountdown() {
		mHandler.removeMessages(11010);
	}

	protected void showNewMsgFlag(boolean show) {
		// GONE rather than INVISIBLE, so the hidden flag takes no layout space.
		mNewMsgFlag.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
