/*
 * Stand-in for the host: Robolectric's ShadowLocationManager throws from addGpsStatusListener on
 * every API above 30, while a real device keeps the GpsStatus API for apps that target 30 or less,
 * as this app does. This shadow serves the GpsStatus API on top of the shadow's own GnssStatus
 * callbacks, which runs drive with simulateGnssStatusStarted/Stopped/FirstFix and
 * simulateGnssStatus.
 */
package de.taldevan.marinenavigator;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final Map<GpsStatus.Listener, GnssStatus.Callback> listeners = new HashMap<>();
	private GnssStatus lastGnssStatus = new GnssStatus.Builder().build();
	private int timeToFirstFix;

	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		if (listeners.containsKey(listener)) {
			return true;
		}
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				timeToFirstFix = ttffMillis;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				lastGnssStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		listeners.put(listener, callback);
		return registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		GnssStatus.Callback callback = listeners.remove(listener);
		if (callback != null) {
			unregisterGnssStatusCallback(callback);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(lastGnssStatus, timeToFirstFix);
	}
}
