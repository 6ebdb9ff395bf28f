/*
 * Plain-text KeyChain backed by a private SharedPreferences file named KeyChain; get returns null
 * for absent keys. set and clear use apply, so changes show in memory at once while the disk write
 * happens asynchronously.
 */
package com.galtatra.utils.keychain;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesKeyChain implements KeyChain {

    private final SharedPreferences settings;

    public SharedPreferencesKeyChain(Context context) {
        settings = context.getSharedPreferences("KeyChain", Context.MODE_PRIVATE);
    }

    @Override
    public boolean contains(String key) {
        return settings.contains(key);
    }

    @Override
    public String get(String key) {
        return settings.getString(key, null);
    }

    @Override
    public void set(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void clear() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }
}
