/*
 * A GL surface view that is also its own renderer and drives the native engine. All engine calls
 * made from other threads are posted with queueEvent, so they run on the GL thread in the order
 * they were posted. The one exception is the touch-enabled check, which is answered at once. The
 * renderer callbacks create, resize and step the engine directly, because the view already calls
 * them on its GL thread. Lifecycle, purchase, user, font and back-press calls from the activity
 * reach the engine through that same queue.
 */
package com.galtatra;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view and its own renderer. Every call reaches the engine through
 * GaltaTraNativeInterface on the GL thread.
 */
public class GaltaTraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public GaltaTraGLSurfaceView(Context context) {
        super(context);
        init();
    }

    public GaltaTraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The ES 2 client version has to be set before setRenderer, because GLSurfaceView creates
        // its GL thread and context setup in setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    /**
     * Starts the engine with the game's parameters; it answers with glViewInitialized.
     */
    public void setParams(GaltaTraActivity activity, final String assetPath, final String prefsPath,
                          final float density, final boolean isFullVersion, final int startOrientation,
                          final String languageSet, final String languagePrefix, final int numberOfSets,
                          final String user) {
        queueEvent(() -> GaltaTraNativeInterface.setParams(assetPath, prefsPath, density, isFullVersion,
                startOrientation, languageSet, languagePrefix, numberOfSets, user));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view's own resume runs first, so the GL thread is running again before the engine's
        // resume is queued behind it.
        queueEvent(GaltaTraNativeInterface::onResume);
    }

    @Override
    public void onPause() {
        // The engine's pause is queued before the view pauses its GL thread.
        queueEvent(GaltaTraNativeInterface::onPause);
        super.onPause();
    }

    public void onDestroy() {
        queueEvent(GaltaTraNativeInterface::onDestroy);
    }

    public void onOrientationChanged(final int orientation) {
        queueEvent(() -> GaltaTraNativeInterface.onOrientationChanged(orientation));
    }

    public void setmIsFullVersion(final boolean isFullVersion) {
        queueEvent(() -> GaltaTraNativeInterface.setFullVersion(isFullVersion));
    }

    public void onPurchased() {
        queueEvent(GaltaTraNativeInterface::onPurchased);
    }

    public boolean isTouchEnabled() {
        // This is not queued: the native check runs synchronously on the caller's thread, so
        // onTouchEvent can decide at once whether to take the event.
        return GaltaTraNativeInterface.isTouchEnabled();
    }

    public void onBackPressed() {
        queueEvent(GaltaTraNativeInterface::onBackPressed);
    }

    public void userSelected(final String user) {
        queueEvent(() -> GaltaTraNativeInterface.userSelected(user));
    }

    public void fontSelected(final String font) {
        queueEvent(() -> GaltaTraNativeInterface.fontSelected(font));
    }

    public void resetGame() {
        queueEvent(GaltaTraNativeInterface::resetGame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled()) {
            // Returning false on the down event tells Android this view does not want the rest of
            // that gesture, so no queue work is done for it.
            return false;
        }
        // The event is recycled after this call, so its values are copied for the GL thread.
        final int action = event.getActionMasked();
        // Only the pointer that caused the action is reported. For a second finger's
        // ACTION_POINTER_DOWN at index 1, this sends that finger's position; for ACTION_MOVE the
        // index is 0, so only the first pointer's position is sent.
        final float x = event.getX(event.getActionIndex());
        final float y = event.getY(event.getActionIndex());
        queueEvent(() -> GaltaTraNativeInterface.onTouch(action, x, y));
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GaltaTraNativeInterface.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GaltaTraNativeInterface.resize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GaltaTraNativeInterface.step();
    }
}
