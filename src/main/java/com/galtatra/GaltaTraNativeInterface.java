package com.galtatra;

/**
 * The bridge to the native game engine (libgaltatra): the engine's methods, and the static
 * callbacks the engine calls, which reach the live GaltaTraActivity.
 */
public class GaltaTraNativeInterface {

    static {
        // Loaded once, when the class is first used; without the library, every native call throws
        // UnsatisfiedLinkError.
        System.loadLibrary("galtatra");
    }

    /**
     * Volatile because the UI thread writes it and the engine's thread reads it. While it is null,
     * every callback is dropped.
     */
    private static volatile GaltaTraActivity activity;

    public static void setActivity(GaltaTraActivity galtaTraActivity) {
        activity = galtaTraActivity;
    }

    static native void init();

    static native void resize(int width, int height);

    static native void step();

    static native void setParams(String assetPath, String prefsPath, float density, boolean isFullVersion,
                                 int startOrientation, String languageSet, String languagePrefix,
                                 int numberOfSets, String user);

    static native void onResume();

    static native void onPause();

    static native void onDestroy();

    static native void onOrientationChanged(int orientation);

    static native void setFullVersion(boolean isFullVersion);

    static native void onPurchased();

    static native boolean isTouchEnabled();

    static native void onBackPressed();

    static native void userSelected(String user);

    static native void fontSelected(String font);

    static native void resetGame();

    static native void onTouch(int action, float x, float y);

    /**
     * Only in the engine's stand-in (stubs/engine): what the engine holds, one key=value a line.
     */
    public static native String engineState();

    // Called by the engine, mostly on the GL thread.

    public static void glViewInitialized() {
        // Read once into a local, so a concurrent setActivity(null) cannot slip between the null
        // check and the call.
        final GaltaTraActivity a = activity;
        if (a != null) {
            // Called directly on the engine's thread; only openSite and showSettings are moved to
            // the UI thread.
            a.glViewInitialized();
        }
    }

    public static void openSite(final String url) {
        final GaltaTraActivity a = activity;
        if (a != null) {
            a.runOnUiThread(() -> a.openSite(url));
        }
    }

    public static void showTrialButton(boolean isShow) {
        final GaltaTraActivity a = activity;
        if (a != null) {
            // Also runs on the engine's thread, not the UI thread.
            a.showTrialButton(isShow);
        }
    }

    public static void showSettings() {
        final GaltaTraActivity a = activity;
        if (a != null) {
            a.runOnUiThread(a::showSettings);
        }
    }
}
