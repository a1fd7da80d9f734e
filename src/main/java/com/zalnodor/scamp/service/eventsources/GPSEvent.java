/*
 * Samples GPS on a background thread and reports speed and position to
 * `DeviceContextService.hiway()`. While auto mode is on, the thread registers for GPS updates and
 * wakes every 8 s. The listener keeps the first fix and unregisters itself. Once a fix is present,
 * or 30 s pass without one, the thread pushes an event, releases GPS and idles for the check time.
 * `currentLocation` and `requestingUpdates` are shared between the listener, which runs on the
 * service's main looper, and the thread, with no locking. `halt` ends the loop.
 */
package com.zalnodor.scamp.service.eventsources;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.zalnodor.scamp.service.DeviceContextService;

public class GPSEvent {

	public static final String NAME = "gps";
	
	static final float DEFAULT_SPEED_THRESHOLD = 2.2352F;
	static final long MIN_DELAY_TIME = 1000;
	static final long MIN_DISTANCE = 5;
	
	private static final String TAG = "SCAMP-GPS";
	
	Float minimumNotificationSpeed = 0.0F;

	LocationManager gpsManager = null;
	LocationThread gpsThread = null;
	Location currentLocation = null;

	boolean requestingUpdates = false;		// TRUE = GPS on
	DeviceContextService service;

	/**
	 * The thread starts here and keeps running until `halt` is called.
	 */
	public GPSEvent(DeviceContextService service) {
		this.service = service;
		gpsManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);

		currentLocation = null;
		
		gpsThread = new LocationThread();
		gpsThread.start();

	}

	/**
	 * Idle time in ms: 60 s on external power or outside auto mode, 120 s on battery in auto mode.
	 */
	public int getGpsCheckTime() {
		
		if(DeviceContextService.onExternalPower)
			return 60000;
		else if(!DeviceContextService.hiway().isAutoMode())
			return 60000;
		else
			return 120000;
	}
	
	
	/**
	 * Builds "lat,lon" in decimal degrees via `Location.convert`, e.g. "51.5,-0.12". It gives
	 * "0,0" when there is no fix or conversion fails.
	 */
	private String getPosition() {
		
		String position = "";
		
		if (currentLocation != null) {
			
			try {
				position += Location.convert(currentLocation.getLatitude(), Location.FORMAT_DEGREES) + ",";
				position += Location.convert(currentLocation.getLongitude(), Location.FORMAT_DEGREES);
				
			} catch(Exception e) {
				
				e.printStackTrace();
				position = "0,0";
			}
		} else {
			position = "0,0";
		}
		return position;
	}
	
	/**
	 * Only stores the value and always returns true.
	 */
	public final boolean setClientMinimumNotificationSpeed(float speed) {

		minimumNotificationSpeed = speed;
		return true;
	}
	
	/**
	 * Speed comes from the fix in metres per second; -1 marks that there is no fix.
	 */
	private final float getSpeed() {

		if (currentLocation != null)
			return currentLocation.getSpeed();
		else
			return -1;
	}

	public final boolean isGPSEnabled() {

		return gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	LocationListener gpsListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.d(TAG, "LOOK: status = out of service");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.d(TAG, "LOOK: status = temporarily unavailable");
				break;
			case LocationProvider.AVAILABLE:
				// `getInt` gives 0 when the bundle has no "satellites" entry.
				int satellites = extras.getInt("satellites");
				Log.d(TAG, "LOOK: status = available, satellites = " + satellites);
				break;
			}

		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled: " + provider);

		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled: " + provider);

		}

		// Keeps the first fix and unregisters, so each on-cycle yields at most one fix, which the
		// thread picks up on its next wake.
		@Override
		public void onLocationChanged(Location location) {
			if (location.getExtras() != null) {
				int satellites = location.getExtras().getInt("satellites");
				Log.d(TAG, "LOOK: number of satellites: " + satellites);
			}
			Log.d(TAG, "onLocationChanged current speed = " + location.getSpeed());
			if (location != null) {
				currentLocation = location;
				gpsManager.removeUpdates(gpsListener);
			}

		}

	};

	class LocationThread extends Thread {

		public boolean running = true;
		int sleepWithoutUpdate = 0;

		public void run() {

			// Both branches below overwrite this before the first sleep.
			int currentSleepTime = getGpsCheckTime();	// init check time

			while (running) {

				boolean gps_on = DeviceContextService.hiway().isAutoMode();
				
				if (gps_on) {		// enter gps mode

					// Registers once per on-cycle; `idleGPS` clears `requestingUpdates` so the
					// next cycle registers again. Clearing `currentLocation` first keeps an old
					// fix from being reported.
					if (!requestingUpdates) {
						
						Log.d(TAG, "turning on GPS motion detection");

						currentLocation = null;
						gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, service.getMainLooper());
						requestingUpdates = true;
					}

					// check time while gps is on
					currentSleepTime = 8000;					
					
				} else {						// turn gps off

					// Resetting the counter restarts the 30 s wait when auto mode returns.
					gpsManager.removeUpdates(gpsListener);
					requestingUpdates = false;
					currentSleepTime = getGpsCheckTime();

					sleepWithoutUpdate = 0;
				}
				try {
					// Counts time since updates were turned on; with 8000 ms steps it reaches
					// 32000 after four sleeps, meeting the 30000 limit.
					sleepWithoutUpdate += currentSleepTime;
					Thread.sleep(currentSleepTime);
				} catch (InterruptedException e1) {}				
				
				// Update service if there is an new position event
				if ((gps_on) && ((currentLocation != null) || (sleepWithoutUpdate >= 30000))) {
					
					Log.d(TAG, "LocationThread notify clients");
					
					// Without a fresh fix, falls back to the last known GPS fix, which may be
					// null, giving speed -1 and position "0,0".
					if (currentLocation == null)
						 currentLocation = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					
					float speed = getSpeed();
					String position = getPosition();
					
					// Repeating the last reported position forces speed 0, e.g. two reports of
					// "1.0,2.0" in a row push 0 even if the fix says 3.1.
					if(position.equalsIgnoreCase(prevReportedPosition)) {
						
						Log.w(TAG, "GPS Thread reset speed to zero for the same position");
						speed = 0;
						
					}
					
					DeviceContextService.hiway().pushEventGPS(speed, position);					
					prevReportedPosition = position;
					
					// After each report, GPS is released and the thread sleeps the full check time
					// before trying again.
					this.idleGPS(getGpsCheckTime());
				}
			}
			
			Log.d(TAG, "GPS Thread terminating");
		}

		/**
		 * Clears the counter and fix and unregisters before sleeping; an interrupt ends the sleep
		 * early so `run` can recheck running.
		 */
		private void idleGPS(int millis) {

			Log.d(TAG, "Idle GPS for " + millis);
			
			sleepWithoutUpdate = 0;
			
			currentLocation = null;
			gpsManager.removeUpdates(gpsListener);
			requestingUpdates = false;

			try {
				Thread.sleep(millis);
			} catch (InterruptedException e1) {}

		}
	}

	/**
	 * The interrupt wakes any sleep, so the loop sees running == false on its next check and
	 * exits.
	 */
	public void halt() {

		gpsManager.removeUpdates(gpsListener);

		try {
			if (gpsThread != null) {
				gpsThread.running = false;
				gpsThread.interrupt();
			}
			gpsThread = null;
		} catch (Exception e) { }
	}
	
	/**
	 * `getPosition` never returns "", so the first report is never treated as a repeat.
	 */
	private String prevReportedPosition = "";
}
