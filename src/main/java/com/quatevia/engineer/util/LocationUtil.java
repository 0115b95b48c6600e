/*
 * Location helper that keeps its state in static fields. startLocationService picks the best
 * enabled provider and asks for updates at least a minute apart with no distance threshold,
 * handing each fix to the callback wrapped in AMapLocation. With no enabled provider, the callback
 * gets null, posted to the caller's looper so it arrives later, like a real fix.
 * stopLocationService unregisters the listener stored by the latest start.
 */
package com.quatevia.engineer.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.quatevia.engineer.listener.ICallback;

/**
 * 定位：每次定位结果以AMapLocation回调，定位失败时回调null
 */
public class LocationUtil {

	private static LocationManager mLocationManager;
	private static LocationListener mLocationListener;

	public static void startLocationService(Context context, final ICallback callback) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = mLocationManager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// looper thread such as the main thread.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// The cast passes null as one argument rather than as a null varargs array.
					callback.onCallback((Object) null);
				}
			});
			return;
		}
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				callback.onCallback(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// 60 * 1000 is the minimum time between updates in milliseconds. The distance of 0 means
		// movement alone does not limit updates.
		mLocationManager.requestLocationUpdates(provider, 60 * 1000, 0, mLocationListener);
	}

	public static void stopLocationService() {
		if (mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
			// Cleared, so a second stop does nothing.
			mLocationListener = null;
		}
	}
}
