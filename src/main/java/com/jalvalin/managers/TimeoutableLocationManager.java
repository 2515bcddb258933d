/*
 * Registers itself with the system LocationManager for the network provider and forwards each
 * callback to a list of TimeoutableLocationListener objects, racing the first fix against a
 * one-shot Timer. The updating flag, guarded by this object's monitor, marks a running cycle:
 * whichever of onLocationChanged or the timer task sees it true first clears it, removes updates
 * and cancels the timer. As a result, listeners get either one location or one onTimeouted per
 * cycle.
 */
package com.jalvalin.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvalin.listeners.TimeoutableLocationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutableLocationManager implements LocationListener {

	private Context context;
	private List<TimeoutableLocationListener> listeners;
	private long timeout;
	private LocationManager locationManager;
	
	/**
	 * Timer para controlar a localização.
	 */
	protected Timer timerTimeout = new Timer();
	
	/**
	 * Whether a cycle is running; guarded by this.
	 */
	private boolean updating;
	
	/**
	 * Sets only the context, so locationManager stays null until initializeManager runs;
	 * isProviderEnabled and initializeUpdatesWithTimer need that first, as
	 * initializeWithoutUpdates does.
	 */
	public TimeoutableLocationManager(Context context){
		this.setContext(context);
	}
	
	/**
	 * Starts a cycle at once; timeout is unboxed into milliseconds for Timer.schedule, so it must
	 * be non-null.
	 */
	public TimeoutableLocationManager(Context context, TimeoutableLocationListener listener, Long timeout){
		this.setContext(context);
		registerListener(listener);
		initializeLocationUpdates();
		initializeTimer(timeout);
	}
	
	public TimeoutableLocationManager(Context context, List<TimeoutableLocationListener> listeners, Long timeout){
		this.setContext(context);
		this.setListeners(listeners);
		initializeLocationUpdates();
		initializeTimer(timeout);
	}
	
	/**
	 * Adiciona um listener a lista de listeners desse gerenciador
	 * @param listener
	 */
	public void registerListener(TimeoutableLocationListener listener) {
		// An empty list is replaced just like a null one, so a list given to setListeners is
		// appended to only while it already holds listeners; contains uses equals, so duplicates
		// are skipped.
		if(!this.hasListeners()) {
			this.listeners = new ArrayList<TimeoutableLocationListener>();
		}
		if(!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Remove um listener da lista de listeners desse gerenciador
	 * @param listener
	 */
	public void unregisterListener(TimeoutableLocationListener listener) {
		if(this.hasListeners()) {
			if(this.listeners.contains(listener)) {
				this.listeners.remove(listener);
			}
		}
	}
	
	/**
	 * Modifica a lista de listeners
	 */
	public void setListeners(List<TimeoutableLocationListener> listeners) {
		this.listeners= listeners;
	}
	
	/**
	 * Confirma se há listeners dentro da lista
	 * @return boolean
	 */
	public boolean hasListeners() {
		return this.listeners != null && !this.listeners.isEmpty();
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}
	
	public boolean isProviderEnabled(String provider) {
		return this.locationManager.isProviderEnabled(provider);
	}
	
	/**
	 * Prepares a manager without requesting updates or arming the timer; the stored timeout is
	 * used later by initializeUpdatesWithTimer.
	 */
	public static TimeoutableLocationManager initializeWithoutUpdates(Context context, TimeoutableLocationListener listener, Long timeout) {
		TimeoutableLocationManager manager = new TimeoutableLocationManager(context);
		manager.initializeManager();
		manager.registerListener(listener);
		manager.setTimeout(timeout);
		return manager;
	}
	
	private void initializeManager() {
		this.locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void initializeLocationUpdates() {
		this.initializeManager();
		synchronized (this) {
			// Raising the flag before requesting updates keeps an immediately delivered fix from
			// being dropped by onLocationChanged's check; minimum time and distance of 0 take
			// every network update.
			this.updating = true;
		}
		this.locationManager.requestLocationUpdates("network", 0, 0, this);
	}
	
	public void initializeUpdatesWithTimer() {
		synchronized (this) {
			this.updating = true;
		}
		this.locationManager.requestLocationUpdates("network", 0, 0, this);
		this.initializeTimer(this.timeout);
	}
	
	/**
	 * Holding the monitor makes clearing the flag, removing updates and disposing of the timer one
	 * step relative to the other side of the race.
	 */
	private synchronized void stopLocationUpdateAndTimer() {
		this.updating = false;
		if(this.locationManager != null) {
			this.locationManager.removeUpdates(this);
		}
				
		// Stop timer
		if(timerTimeout != null) {
			timerTimeout.cancel();
			timerTimeout.purge();
			timerTimeout = null;
		}
	}
	
	private synchronized void initializeTimer(Long timeout) {
		// O timer é descartado ao parar; recria para um novo ciclo
		if(timerTimeout == null) {
			timerTimeout = new Timer();
		}
		// Runs on the Timer's background thread; onTimeouted is called outside the lock, so
		// listener code runs without holding this monitor.
		timerTimeout.schedule(new TimerTask() {
			public void run() {

				synchronized (TimeoutableLocationManager.this) {
					if(!updating) {
						return;
					}
					stopLocationUpdateAndTimer();
				}
				
				onTimeouted();					
			}
		}, timeout);
	};
	
	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix of a cycle passes; stopping before notifying means a later timer run
		// finds updating false and sends no timeout.
		synchronized (this) {
			if(!this.updating) {
				return;
			}
			this.stopLocationUpdateAndTimer();
		}
		if(this.hasListeners()) {
			for(TimeoutableLocationListener listener: this.listeners) {
				listener.onLocationChanged(location);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status and provider callbacks are forwarded whether or not a cycle is running.
		if(this.hasListeners()) {
			for(TimeoutableLocationListener listener: this.listeners) {
				listener.onStatusChanged(provider, status, extras);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(this.hasListeners()) {
			for(TimeoutableLocationListener listener: this.listeners) {
				listener.onProviderEnabled(provider);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(this.hasListeners()) {
			for(TimeoutableLocationListener listener: this.listeners) {
				listener.onProviderDisabled(provider);
			}
		}
	}
	
	public void onTimeouted() {
		if(this.hasListeners()) {
			for(TimeoutableLocationListener listener: this.listeners) {
				listener.onTimeouted();
			}
		}
	}
}
