/*
 * Supplies the device location through an inherited LocationState. The constructor picks a coarse,
 * low-power provider with setBestProvider and seeds the state from that provider's last known
 * location. startSampling asks for updates at least 60 s apart, and each location passed to
 * onLocationChanged overwrites the state and calls update(). If no provider was found,
 * startSampling does nothing. reset drops the manager and provider, so stopSampling cannot follow
 * it.
 */
package com.ralnonex.lib.Samplers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.utils.Log;

import java.util.Dictionary;

@Sampler.ProfileAnnotation(Sampler.Profile.IN_CALL)
public class LocationSampler extends Sampler implements LocationListener {

	private static final String TAG			= LocationSampler.class.getSimpleName();

	/**
	 * Minimum time between updates. A distance of 0 means any movement qualifies once that time
	 * has passed.
	 */
	private static final long   MIN_TIME_MILISECONDS = 60000;
	private static final float  MIN_DISTANCE_METERS = 0f;

	private LocationManager 	locationManager = null;
	private LocationProvider 	locationProvider = null;

	public LocationSampler(Dictionary<String, Object> properties, Context context) {
		super(properties, context);
		Log.d(TAG, "LocationSampler created");

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		currentState = new LocationState();
		if (setBestProvider()) {

			Log.d(TAG, "best provider found!");
			// initialize location state with last known location. Will get update later if changed in onLocationChanged
			((LocationState)currentState).currentLocation = locationManager.getLastKnownLocation(locationProvider.getName());
			// Without a last known location, the state holds a null location and zero coordinates
			// until the first update arrives.
			if (((LocationState)currentState).currentLocation == null) {
				Log.e(TAG, "currentLocation == null!");
				((LocationState)currentState).currentLat = 0;
				((LocationState)currentState).currentLon = 0;
			} else {
				((LocationState)currentState).currentLat = ((LocationState)currentState).currentLocation.getLatitude();
				((LocationState)currentState).currentLon = ((LocationState)currentState).currentLocation.getLongitude();
			}
		
			Log.i(TAG, "lon:"+Double.toString(((LocationState)currentState).currentLon) +", lat:"+Double.toString(((LocationState)currentState).currentLat));
			((LocationState)currentState).currentProvider = locationProvider.getName();
		} else {
			Log.e(TAG, "no best provider!");
		}
	}

	@Override
	public void startSampling() {
		if (locationProvider != null) {
			locationManager.requestLocationUpdates(locationProvider.getName(), MIN_TIME_MILISECONDS, MIN_DISTANCE_METERS, this);
		}
	}

	/**
	 * get best location provider according to some criteria.
	 * if provider exists and is different from the existing member, 
	 * the member will be updated to get the new provider.
	 * 
	 * @return true if a provider was found
	 */
	private boolean setBestProvider() {
		boolean bestProviderFound = true;
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// Passing false lets getBestProvider return a provider even when it is disabled.
		String bestProvider = locationManager.getBestProvider(criteria, false);
		try {
			Log.i(TAG, "bestProvider name = " + bestProvider);
			// The provider is replaced only when none is held or when the best name differs,
			// compared without regard to case.
			if (locationProvider == null) {
				locationProvider = locationManager.getProvider(bestProvider);
			} else {
				if (!locationProvider.getName().equalsIgnoreCase(bestProvider)) {
					locationProvider = locationManager.getProvider(bestProvider);
				}
			}
		} catch (IllegalArgumentException e) 
		{
			// A failed lookup reports that no provider was found but keeps any provider held
			// before.
			bestProviderFound = false;
		}

		// A null provider, for example when the lookup returns nothing, also counts as not found.
		if (locationProvider == null)
		{
			bestProviderFound = false;
		}

		Log.i(TAG, "setting best provider: " + bestProviderFound);
		return bestProviderFound;
				
	}
	
	@Override
	public void stopSampling() {
		Log.i(TAG, "stop sampling");
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		// Recreates the state if it is missing, so a location arriving after the state was cleared
		// is still recorded.
		if (currentState == null) {
			currentState = new LocationState();
		}
		((LocationState)currentState).currentLocation = location;
		((LocationState)currentState).currentLat = location.getLatitude();
		((LocationState)currentState).currentLon = location.getLongitude();
		((LocationState)currentState).currentProvider = location.getProvider();
		Log.i(TAG, "provider: "+location.getProvider()+", lon:"+Double.toString(location.getLongitude()) +", lat:"+Double.toString(location.getLatitude()));
		update();
	}

	/**
	 * Provider enable, disable and status changes are only logged; the provider is not chosen
	 * again.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Log.i(TAG, "onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, "onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i(TAG, "onStatusChanged");
	}

	@Override
	public void reset(){
		super.reset();
		this.locationManager = null;
		this.locationProvider = null;
	
	}
}
