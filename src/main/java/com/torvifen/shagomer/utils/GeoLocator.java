/*
 * Feeds one LocationListener with both GPS and network fixes while keeping the latest of them.
 * StartListening registers this object with the platform LocationManager for both providers, and
 * StopListening removes it. Each fix is stored (GPS fixes also in their own field) before it
 * reaches the listener, and getLastAnyLocationForMap falls back to the system's cached fixes when
 * nothing has arrived yet. Provider switches go straight to the listener, and a GPS switch-off
 * while listening is also sent to the optional IGPSStateUpdater.
 */
package com.torvifen.shagomer.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.torvifen.shagomer.model.interfaces.IGPSStateUpdater;

/**
 * Listens to GPS and network locations, keeps the last fixes and forwards updates to the listener.
 */
public class GeoLocator implements LocationListener {
	private static final String TAG = "GeoLocator";
	/**
	 * Updates come at most about once per 1000 ms, and a distance of 0 lets them through even when
	 * the device has not moved.
	 */
	private static final long MIN_TIME = 1000;
	private static final float MIN_DISTANCE = 0;

	private LocationManager mLocationManager;
	private LocationListener mListener;
	private IGPSStateUpdater mGPSStateUpdater;
	/**
	 * Set only by StartListening and StopListening, so provider switch-offs seen outside a
	 * listening period do not reach the GPS state updater.
	 */
	private boolean mIsListening = false;
	private Location mLastGpsLocation;
	/**
	 * Holds the latest fix from either provider, despite the name.
	 */
	private Location mLastGpsNetworkLocation;

	public GeoLocator(Context context, LocationListener listener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mListener = listener;
	}

	public void setGPSStateUpdater(IGPSStateUpdater updater) {
		mGPSStateUpdater = updater;
	}

	public void StartListening() {
		Log.v(TAG, "StartListening");
		mIsListening = true;
		// Giving the main looper makes every callback, and so every call into the listener, run on
		// the UI thread.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
	}

	public void StopListening() {
		Log.v(TAG, "StopListening");
		mIsListening = false;
		// One call removes both registrations, since both used this same listener object.
		mLocationManager.removeUpdates(this);
	}

	public Location getLastGpsNetworkLocation() {
		return mLastGpsNetworkLocation;
	}

	public Location getLastGpsLocation() {
		return mLastGpsLocation;
	}

	/**
	 * Order of preference: the newest fix received while listening, then the system's cached GPS,
	 * network and passive fixes; null when none exist.
	 */
	public Location getLastAnyLocationForMap() {
		if (mLastGpsNetworkLocation != null)
			return mLastGpsNetworkLocation;
		Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null)
			location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "onLocationChanged " + location);
		// Only GPS fixes update mLastGpsLocation, but every fix replaces mLastGpsNetworkLocation,
		// so the latter can be a network fix that is newer than the last GPS one.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
			mLastGpsLocation = location;
		mLastGpsNetworkLocation = location;
		mListener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.v(TAG, "onProviderDisabled " + provider);
		mListener.onProviderDisabled(provider);
		// The listener hears about every provider, while the updater hears only about GPS, and
		// only while listening and when one is set.
		if (mIsListening && LocationManager.GPS_PROVIDER.equals(provider) && mGPSStateUpdater != null)
			mGPSStateUpdater.providerDisabled();
	}

	@Override
	public void onProviderEnabled(String provider) {
		mListener.onProviderEnabled(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		mListener.onStatusChanged(provider, status, extras);
	}
}
