/*
 * Blank full-screen guide page that closes on any tap. Every finish broadcasts the LOADING_HIDE
 * action, so listeners learn the guide is gone.
 */
package com.quatevia.engineer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 引导页，点击关闭
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = new View(this);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(view);
	}

	@Override
	public void finish() {
		super.finish();
		// Sent from finish rather than from the click listener, so a back press, which also
		// finishes the activity, announces the close too.
		sendBroadcast(new Intent("com.quatevia.engineer.action.LOADING_HIDE"));
	}
}
