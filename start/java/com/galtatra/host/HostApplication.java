// The host's part (what a device would have before the app starts), played for Robolectric by
// the tests and the start program: a network, the device keystore, Facebook's init provider,
// which Robolectric does not install, and the backends' stand-in (Servers). Then the app starts as usual.
package com.galtatra.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.facebook.FacebookSdk;
import com.galtatra.GaltaTraApplication;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public class HostApplication extends GaltaTraApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AndroidKeyStoreProvider.register();
        setNetworkAvailable(true);
        FacebookSdk.sdkInitialize(this);
        Servers.ensureRunning();
        super.onCreate();
    }

    public void setNetworkAvailable(boolean available) {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (available) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                available ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
