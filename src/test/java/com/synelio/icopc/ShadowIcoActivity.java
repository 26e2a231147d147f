/*
 * Replaces IcoActivity's native methods with static recorders that append one readable line per
 * call to a shared list, in call order; tests compare those lines and clear the list between
 * checks. reset() also clears IcoActivity's statics and the broken-libraries flag that an earlier
 * test may leave set.
 */
package com.synelio.icopc;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Records what IcoActivity sends to its native code, which is not there in tests, one line a
 * call. reset() clears them and the statics that a test leaves behind.
 */
@Implements(IcoActivity.class)
public class ShadowIcoActivity extends ShadowActivity {
    /**
     * Static, so it outlives an activity and a test; reset(), start() and sent() are what empty
     * it.
     */
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeScreen(int densityDpi, int orientation, int posture,
            int separating, int foldLeft, int foldTop, int foldRight, int foldBottom,
            int windowWidth, int windowHeight) {
        // Fold bounds are joined by commas and the window written as WxH, as in screen 160 0 0 0
        // 0,0,0,0 320x470.
        calls.add("screen " + densityDpi + " " + orientation + " " + posture + " " + separating
                + " " + foldLeft + "," + foldTop + "," + foldRight + "," + foldBottom
                + " " + windowWidth + "x" + windowHeight);
    }

    @Implementation
    protected static void nativeResumed() {
        calls.add("resumed");
    }

    @Implementation
    protected static void nativeTrimMemory(int level) {
        calls.add("trim " + level);
    }

    @Implementation
    protected static void nativeDisplayRate(float rate, int identity) {
        calls.add("rate " + rate + " " + identity);
    }

    @Implementation
    protected static void nativeThermalStatus(int status) {
        calls.add("thermal " + status);
    }

    @Implementation
    protected static void nativeScreenRecording(int state) {
        calls.add("recording " + state);
    }

    @Implementation
    protected static void nativePickNote(String detail) {
        calls.add("note " + detail);
    }

    @Implementation
    protected static void nativePickDone(int generation, String uri, String note) {
        // A null uri or note is printed as the word null.
        calls.add("done " + generation + " " + uri + " " + note);
    }

    public static void reset() {
        calls.clear();
        // The names must match IcoActivity's static fields; clearing sInstance makes the entry
        // points answer as if no activity existed.
        for (String name : new String[] {"sInstance", "sTaskIcon", "sVibrator", "sPower"}) {
            ReflectionHelpers.setStaticField(IcoActivity.class, name, null);
        }
        SDLActivity.mBrokenLibraries = false;
    }
}
