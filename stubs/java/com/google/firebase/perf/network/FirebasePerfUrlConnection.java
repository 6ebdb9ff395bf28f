// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection (not served by a
// registry): hands the connection through untouched, measuring nothing.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
