/*
 * A plain stand-in for SDL3's Java layer, which no registry serves. It is the engine's activity
 * and is not rebuilt here: it holds only the members that IcoActivity uses and keeps SDL's
 * lifecycle flags as the activity moves. SDL's native libraries are Android binaries that no
 * desktop JVM can load, so this stand-in loads none, and mBrokenLibraries stays false unless set.
 */
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity {
    /** Where the native side stands in the activity's lifecycle. */
    public enum NativeState { INIT, RESUMED, PAUSED }

    /** True when the native libraries could not be loaded; nothing is sent to them then. */
    public static boolean mBrokenLibraries;
    public static boolean mIsResumedCalled;
    public static boolean mHasFocus;
    public static NativeState mCurrentNativeState = NativeState.INIT;

    /** The native libraries to load, in order; this stand-in loads none of them. */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumedCalled = true;
        // Sets the current state at once; SDL sets its next state here and moves the current one
        // only once its surface is ready and the window has focus.
        mCurrentNativeState = NativeState.RESUMED;
    }

    @Override
    protected void onPause() {
        mIsResumedCalled = false;
        mCurrentNativeState = NativeState.PAUSED;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }
}
