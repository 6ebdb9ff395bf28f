/*
 * Called on a worker thread once initialization's advertising ID fetch completes.
 */
package com.welvelin.android.base;

public interface InitializationListener {
    void onInitialized();
}
