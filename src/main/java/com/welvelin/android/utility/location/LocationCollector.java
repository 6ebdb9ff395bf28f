/*
 * A process-wide collector that, once initialized, connects a GoogleApiClient for the location
 * API. It stores the newest fix and forwards each update to an optional listener. The normal path
 * is optInOut(true) → activate → connect() → onConnected, which fetches the last known location
 * and calls startLocationUpdates; activate calls startLocationUpdates directly when already
 * connected. optInOut(false) → deactivate removes this callback from the fused provider. The
 * Context is held weakly in a static field, and every path that needs it logs an error and stops
 * if it is gone.
 */
package com.welvelin.android.utility.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welvelin.android.utility.AppUtils;
import com.welvelin.android.utility.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * This class provides singleton implementation for location fetching.
 * Location collection can be configured with opting in/out.
 */
public class LocationCollector extends LocationCallback
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String ERROR_LOCATION_COLLECTOR_NOT_INITIALIZED = "Location collector not initialized.";
	/**
	 * Smallest displacement in meters; a fix within 150 m of the last one is not delivered.
	 */
	private static final float LOCATION_MIN_DISTANCE = 150;
	/**
	 * The desired interval is 600 s, that is 600000 ms, or ten minutes.
	 */
	private static final int LOCATION_FETCH_INTERVAL_SEC = 600;
	/**
	 * 5 s, or 5000 ms, is the fastest rate at which updates are accepted when they arrive sooner
	 * than the interval.
	 */
	private static final int LOCATION_FETCH_FASTEST_INTERVAL_SEC = 5;

	/**
	 * Set once by initialize and never cleared; getInstance depends on it.
	 */
	private static LocationCollector locationCollectorInstance;
	/**
	 * Weak, so the collector does not keep the Context alive.
	 */
	private static WeakReference<Context> contextReference;

	/**
	 * False by default, so activate refuses to start until optInOut(true) is called.
	 */
	private boolean optIn = false;
	/**
	 * Filled by getLastLocation on connect or by onLocationResult; null until then.
	 */
	private Location location = null;
	private LocationCollectorListener listener;

	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;

	/**
	 * Called from onLocationResult on the main looper with each new fix.
	 */
	public interface LocationCollectorListener {
		void onLocationUpdated(Location pLastLocation);
	}

	/**
	 * When Play services are unavailable, the constructor returns early and googleApiClient stays
	 * null.
	 */
	private LocationCollector(Context pContext) {
		// Configure google location fetching client.
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(pContext);
		if (status != ConnectionResult.SUCCESS) {
			Logger.log(Logger.LogType.ERROR,
				"Google Play service is not available (status=" + status + ")");
			// Leaves googleApiClient null, so later activate or deactivate calls stop there.
			return;
		}

		// Registering this object means connect() ends in onConnected or onConnectionFailed.
		googleApiClient = new GoogleApiClient.Builder(pContext)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
		Logger.log(Logger.LogType.DEBUG, "Location collector initialized.");
	}

	/**
	 * Gets instance of LocationCollector. Needs to be initialized before.
	 *
	 * @return the instance
	 * @throws LocationCollectorInitializationException if not initialized
	 **/
	public static LocationCollector getInstance() throws LocationCollectorInitializationException {
		// Throws the checked exception until initialize has run.
		if (locationCollectorInstance == null) {
			throw new LocationCollectorInitializationException("Location collector wasn't initialized properly before getting instance");
		} else {
			return locationCollectorInstance;
		}
	}

	/**
	 * Initialized instance of LocationCollector.
	 **/
	public static void initialize(Context pContext) {
		// A repeated initialize keeps the first instance and the first Context; the new Context is
		// ignored.
		if (locationCollectorInstance != null) {
			Logger.log(Logger.LogType.INFO, "Location Collector already initialized.");
		} else {
			locationCollectorInstance = new LocationCollector(pContext);
			contextReference = new WeakReference<>(pContext);
		}
	}

	/**
	 * Returns optIn status for location collection.
	 *
	 * @return on/off the location collection
	 **/
	public boolean isOptedIn() {
		return optIn;
	}

	/**
	 * Opt in/ opt out of location collection.
	 *
	 * @param pOptIn sets location collection service on/off
	 **/
	@SuppressWarnings("unused")
	public void optInOut(boolean pOptIn) {
		// optIn is stored before activate runs, because activate checks it.
		optIn = pOptIn;
		if (optIn) {
			activate();
		} else {
			deactivate();
		}
	}

	public Location getLocation() {
		return location;
	}

	public void setListener(LocationCollectorListener pListener) {
		listener = pListener;
	}

	/**
	 * If the client is not connected, this only calls connect(), and updates start later in
	 * onConnected. If it is connected, updates are requested at once.
	 */
	public void activate() {
		Logger.log(Logger.LogType.DEBUG, "Activate location collection.");
		if(!optIn) {
			Logger.log(Logger.LogType.DEBUG, "Location collection is opted out. Won't start location collection.");
			return;
		}

		if (googleApiClient == null) {
			return;
		}
		if (!googleApiClient.isConnected()) {
			googleApiClient.connect();
		} else {
			if (contextReference != null && contextReference.get() != null) {
				startLocationUpdates(contextReference.get());
			} else {
				Logger.log(Logger.LogType.ERROR, ERROR_LOCATION_COLLECTOR_NOT_INITIALIZED);
			}
		}
	}

	/**
	 * Updates are removed only while connected. The client stays connected, so a later activate
	 * goes straight to startLocationUpdates.
	 */
	public void deactivate() {
		Logger.log(Logger.LogType.DEBUG, "Deactivate location collection.");
		if (contextReference != null && contextReference.get() != null) {
			if(googleApiClient != null && googleApiClient.isConnected()) {
				LocationServices.getFusedLocationProviderClient(contextReference.get())
					.removeLocationUpdates(this);
			}
		} else {
			Logger.log(Logger.LogType.ERROR, ERROR_LOCATION_COLLECTOR_NOT_INITIALIZED);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The connection callback can arrive after the Context has been collected.
		if (contextReference == null || contextReference.get() == null) {
			Logger.log(Logger.LogType.ERROR, ERROR_LOCATION_COLLECTOR_NOT_INITIALIZED);
			return;
		}

		final Context context = contextReference.get();

		Logger.log(Logger.LogType.VERBOSE, "Location collector connected.");

		// The permission is checked here as well, because getLastLocation runs before
		// startLocationUpdates does its own check.
		if (!AppUtils.isLocationAccessGranted(context)) {
			Logger.log(Logger.LogType.WARNING, "Location access is not granted by User! Won't start location collection.");
			return;
		}

		// This runs asynchronously. When no fix is cached, the result is null and null is stored.
		// The listener is not notified of this value.
		LocationServices.getFusedLocationProviderClient(context).getLastLocation()
			.addOnCompleteListener(new OnCompleteListener<Location>() {
				@Override
				public void onComplete(Task<Location> task) {
					location = task.getResult();
					Logger.log(Logger.LogType.DEBUG, "Location changed, LAST location: " + location);
				}
			});

		// Updates are requested right away, without waiting for the last-location task to finish.
		startLocationUpdates(context);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.log(Logger.LogType.DEBUG, "Connection is suspended in location collector: " + i);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.log(Logger.LogType.DEBUG, "Connection is failed in location collector: " + connectionResult);
	}

	/**
	 * Results are delivered to this object's onLocationResult on the main looper.
	 */
	private void startLocationUpdates(Context pContext) {
		if (!AppUtils.isLocationAccessGranted(pContext)) {
			Logger.log(Logger.LogType.WARNING, "Location access is not granted by User! Won't start location update.");
			return;
		}

		Logger.log(Logger.LogType.INFO, "Start location updates");
		createLocationRequest();
		LocationServices.getFusedLocationProviderClient(pContext).requestLocationUpdates(
			locationRequest,
			this,
			Looper.getMainLooper());
	}

	/**
	 * The request is built once and reused on every later start.
	 */
	private void createLocationRequest() {
		if(locationRequest != null) {
			return;
		}
		// Low-power priority with a 10-minute interval, a 5-second fastest interval and a 150 m
		// displacement threshold.
		locationRequest = LocationRequest.create()
			.setInterval(TimeUnit.SECONDS.toMillis(LOCATION_FETCH_INTERVAL_SEC))
			.setFastestInterval(TimeUnit.SECONDS.toMillis(LOCATION_FETCH_FASTEST_INTERVAL_SEC))
			.setPriority(LocationRequest.PRIORITY_LOW_POWER)
			.setSmallestDisplacement(LOCATION_MIN_DISTANCE);
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		super.onLocationResult(locationResult);
		// An empty result leaves the stored location unchanged and does not notify the listener.
		if(locationResult == null || locationResult.getLastLocation() == null) {
			return;
		}

		location = locationResult.getLastLocation();
		Logger.log(Logger.LogType.DEBUG, "Location changed, location: " + location);
		if (listener != null) {
			listener.onLocationUpdated(locationResult.getLastLocation());
		}
	}

	/**
	 * Custom exception for Location Collector Initialization.
	 **/
	public static class LocationCollectorInitializationException extends Exception {
		/**
		 * A fixed serialVersionUID keeps the serialized form stable.
		 */
		private static final long serialVersionUID = -8950475038646818547L;
		/**
		 * Package-private, so only code in this package can create the exception.
		 */
		LocationCollectorInitializationException(String pMessage) {
			super(pMessage);
		}
	}
}
