/*
 * Background service that downloads the file named by the "apk_url" extra into the app's external
 * files directory, then opens the system package installer on it. IntentService handles each
 * request in turn on its worker thread, so the blocking download stays off the UI thread. An
 * IOException is logged and ends the request without starting the installer.
 */
package com.quatevia.engineer.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.quatevia.engineer.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本apk，完成后打开安装界面
 */
public class UpdateApkService extends IntentService {

	private static final String TAG = "UpdateApkService";

	public UpdateApkService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name is fixed, so each download overwrites the previous copy.
		File file = new File(getExternalFilesDir(null), "engineer.apk");
		try {
			InputStream in = new URL(intent.getStringExtra("apk_url")).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			LogUtil.e(TAG, "---下载失败--" + e.getMessage());
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// A service has no activity task of its own, so starting an activity from it needs a new
		// task.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
