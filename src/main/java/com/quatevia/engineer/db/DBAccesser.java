/*
 * SQLite helper for a one-table local cache of user info keyed by phone, shared as a lazily
 * created process-wide instance. getUserInfo reads the head image for one phone. saveEngineerInfo
 * inserts or updates a row according to the caller's isNew flag, so the caller must know whether a
 * row for that phone already exists.
 */
package com.quatevia.engineer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatevia.engineer.local.UserInfo;

public class DBAccesser extends SQLiteOpenHelper {

	private static DBAccesser instance;

	private DBAccesser(Context context) {
		super(context, "engineer.db", null, 1);
	}

	public static synchronized DBAccesser getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the long-lived instance does not hold on to
			// whatever activity first asked for it.
			instance = new DBAccesser(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// phone is the primary key. SQLiteDatabase.insert reports a duplicate by returning -1
		// rather than throwing, and the old row stays.
		db.execSQL("CREATE TABLE user_info (phone TEXT PRIMARY KEY, head_image TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns null when no row matches. Otherwise it returns a UserInfo with the given phone and
	 * the stored head image, which may itself be null.
	 */
	public UserInfo getUserInfo(String phone) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT head_image FROM user_info WHERE phone = ?", new String[] { phone });
		UserInfo userInfo = null;
		if (cursor.moveToFirst()) {
			userInfo = new UserInfo();
			userInfo.setPhone(phone);
			userInfo.setHeadImage(cursor.getString(0));
		}
		cursor.close();
		return userInfo;
	}

	public void saveEngineerInfo(UserInfo userInfo, boolean isNew) {
		ContentValues values = new ContentValues();
		values.put("phone", userInfo.getPhone());
		values.put("head_image", userInfo.getHeadImage());
		if (isNew) {
			getWritableDatabase().insert("user_info", null, values);
		} else {
			// Updating a phone that has no row matches zero rows and changes nothing.
			getWritableDatabase().update("user_info", values, "phone = ?", new String[] { userInfo.getPhone() });
		}
	}
}
