/*
 * Lazily created singleton that owns the logger setup and the advertising ID manager. initialize
 * runs only once: it sets logging from the debug flag, creates the manager and starts a fetch
 * whose completion calls the InitializationListener. A non-null manager marks the kit as
 * initialized; before that, the ID methods log an error and do nothing or return null.
 */
package com.welvelin.android.base;

import android.content.Context;

import com.welvelin.android.utility.logger.Logger;

public class WelvelinKit {

    private static WelvelinKit coreInstance;

    private AdvertisingIdManager advertisingIdManager;

    /**
     * Read only during initialize, so setDebug has to be called before it to change logging.
     */
    private boolean debug = true;

    private WelvelinKit() { }

    public static WelvelinKit getInstance() {
        if (coreInstance == null) {
            coreInstance = new WelvelinKit();
        }
        return coreInstance;
    }

    public void initialize(Context context, InitializationListener listener) {

        if (this.advertisingIdManager != null) {
            Logger.log(Logger.LogType.INFO, "WelvelinKit already initialized...");
            return;
        }

        Logger.initialize(context);
        Logger.setLogEnabled(this.debug);

        // Creating the manager already starts one fetch without a listener; initializeKit starts a
        // second fetch, and onInitialized fires when that one finishes.
        this.advertisingIdManager = new AdvertisingIdManager(context);

        initializeKit(listener);
    }

    private void initializeKit(final InitializationListener listener) {
        updateAdvertisingId(new AdvertisingIdUpdatedListener() {
            @Override
            public void onAdvertisingIdUpdated(String advertisingId) {
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        });
    }

    public void updateAdvertisingId(AdvertisingIdUpdatedListener listener) {
        if (advertisingIdManager == null) {
            Logger.log(Logger.LogType.ERROR, "Advertising Id cannot be updated. Initialize WelvelinKit first.");
            return;
        }
        advertisingIdManager.updateAdvertisingId(listener);
    }

    public String getAdvertisingId() {
        if (advertisingIdManager == null) {
            Logger.log(Logger.LogType.ERROR, "Advertising Id cannot be retrieved. Initialize WelvelinKit first.");
            return null;
        }
        return this.advertisingIdManager.getAdvertisingId();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
