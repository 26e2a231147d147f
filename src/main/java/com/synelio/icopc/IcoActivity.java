/*
 * Connects an SDL activity to Android platform services and system dialogs, and reports what it
 * learns to native code. Static entry points read the activity from `sInstance`, which `onCreate`
 * sets, so they answer with a message, -1, NaN or null until it exists. `onStart` registers
 * thermal, screen-recording, display and window-layout listeners and `onStop` removes them; each
 * listener forwards its values through a `native` method. Those forwards are skipped while
 * SDLActivity reports `mBrokenLibraries`, and a missing native symbol is ignored. `pickFile` and
 * `createFile` record a request generation in `sPickGen` before launching the system picker, and
 * `onActivityResult` hands the chosen URI back under that generation.
 */
package com.synelio.icopc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.GameManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import java.util.Arrays;

import org.libsdl.app.SDLActivity;

/**
 * SDLActivity loads the libraries that `getLibraries` names and supplies the inherited flags and
 * state used below: `mBrokenLibraries`, `mIsResumedCalled`, `mHasFocus` and `mCurrentNativeState`.
 */
public class IcoActivity extends SDLActivity {
    /**
     * `onActivityResult` handles only these two request codes and passes every other code to SDL's
     * handler, so the two values must not clash with request codes the base class uses.
     */
    private static final int PICK_REQUEST = 7181;
    private static final int CREATE_REQUEST = 7182;
    /**
     * The generation of the latest picker or creation request, handed back
     * to native code with its answer.
     */
    private static volatile int sPickGen;

    /** The PNG `setTaskIcon` decoded, applied whenever the activity starts. */
    private static Bitmap sTaskIcon;

    /** The activity, set in `onCreate`. */
    private static IcoActivity sInstance;

    /** Tracks the window layout for display features such as folds;
     * callbacks arrive on the main executor. */
    private WindowInfoTrackerCallbackAdapter mLayoutTracker;
    /**
     * Keeps the newest layout so that `sendScreen`, which also runs on configuration changes and
     * in `onStart`, always reads the latest fold data rather than only what this callback
     * delivered.
     */
    private final Consumer<WindowLayoutInfo> mLayoutListener = layoutInfo -> {
        mLayoutInfo = layoutInfo;
        sendScreen();
    };
    /** The newest WindowLayoutInfo describing display features, if any. */
    private WindowLayoutInfo mLayoutInfo;

    /** Cached vibrator service, looked up on first use. */
    private static Vibrator sVibrator;

    /** Cached power service, looked up on first use. */
    private static PowerManager sPower;

    /** Android 11's current thermal headroom (no forecast), or NaN where
     * the API or the service is absent. */
    public static float thermalHeadroom() {
        // The argument 0 asks for zero forecast seconds, which is the current headroom. A
        // RuntimeException from the service gives the same NaN as an older platform.
        try {
            PowerManager pm = power();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && pm != null) {
                return pm.getThermalHeadroom(0);
            }
        } catch (RuntimeException ignored) {
        }
        return Float.NaN;
    }

    /**
     * Caches the service lazily. Before `onCreate` has set `sInstance` the result is null and
     * nothing is cached, so the next call tries again.
     */
    private static PowerManager power() {
        if (sPower != null) {
            return sPower;
        }
        IcoActivity activity = sInstance;
        if (activity != null) {
            sPower = (PowerManager) activity.getSystemService(
                    Context.POWER_SERVICE);
        }
        return sPower;
    }

    /** The Android 10 thermal status, or -1 where the API or service is
     * absent. */
    public static int thermalStatus() {
        // Any RuntimeException from the service also yields -1, so callers can't tell it apart
        // from a platform below Android 10.
        try {
            PowerManager pm = power();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null) {
                return pm.getCurrentThermalStatus();
            }
        } catch (RuntimeException ignored) {
        }
        return -1;
    }

    /**
     * These three listener fields are typed `Object` and cast back when removed. Null means
     * nothing is registered, which the start methods check so they never register twice.
     */
    private Object mThermalListener;

    private Object mRecordingCallback;

    private Object mDisplayListener;

    /** The display modes last sent, so only a change is sent again. */
    private float[] mDisplaySent;

    /** Store `summary` as the process state summary (Android 11); returns
     * null on success or a message saying why not. */
    public static String processStateSummary(byte[] summary) {
        // Gives the release name and API level, so the caller can show the reason without checking
        // the platform itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "Android " + Build.VERSION.RELEASE + " (API "
                    + Build.VERSION.SDK_INT + ") has no process state summary (API 30)";
        }
        IcoActivity activity = sInstance;
        if (activity == null) {
            return "no activity";
        }
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (am == null) {
                return "no ActivityManager";
            }
            // Every failure after this point becomes a message rather than an exception, keeping
            // the contract of null on success only.
            am.setProcessStateSummary(summary);
            return null;
        } catch (RuntimeException e) {
            return "setProcessStateSummary: " + e;
        }
    }

    /** The process exit records read by ExitRecords (Android 11), or only
     * the SDK line where they cannot be read. */
    public static String exitRecords(String dir, long since, int max,
            int traceMax, int textMax) {
        // Output is tab-separated key and value lines, always starting with the `sdk` line. On API
        // 29, for example, the result is just "sdk\t29\n". Reading and formatting the records from
        // R onward is done entirely by `ExitRecords.read`.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "sdk\t" + Build.VERSION.SDK_INT + "\n";
        }
        IcoActivity activity = sInstance;
        if (activity == null) {
            return "sdk\t" + Build.VERSION.SDK_INT + "\nwhy\tno activity\n";
        }
        return ExitRecords.read(activity, dir, since, max, traceMax, textMax);
    }

    /** The game mode the system holds (Android 12), -1 without the API, or
     * -2 without the activity or the service. */
    public static int gameMode() {
        // LinkageError is caught as well as RuntimeException, so a missing GameManager class also
        // gives -2 instead of crashing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return -1;
        }
        try {
            IcoActivity activity = sInstance;
            if (activity != null) {
                GameManager gm = (GameManager) activity.getSystemService(
                        Context.GAME_SERVICE);
                if (gm != null) {
                    return gm.getGameMode();
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return -2;
    }

    /** The screen's display modes (Android 11+), flat:
     * [active physical w, active physical h, current rate, then per
     * supported mode physical w, physical h, rate]; null without the API,
     * the display, or a mode. */
    public static float[] displayModes() {
        // The output layout must match the indexing in `sendDisplay`, which reads the current rate
        // at index 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        IcoActivity activity = sInstance;
        if (activity == null) {
            return null;
        }
        try {
            Display display = activity.getDisplay();
            if (display == null) {
                return null;
            }
            Display.Mode active = display.getMode();
            Display.Mode[] supported = display.getSupportedModes();
            if (active == null || supported == null) {
                return null;
            }
            // Three header slots plus three per mode. For example, two supported modes give 3 + 6
            // = 9 floats, with the second mode at indices 6, 7 and 8.
            float[] out = new float[3 + 3 * supported.length];
            out[0] = active.getPhysicalWidth();
            out[1] = active.getPhysicalHeight();
            // The current rate comes from the display itself rather than from the active mode's
            // own rate.
            out[2] = display.getRefreshRate();
            for (int i = 0; i < supported.length; i++) {
                out[3 + 3 * i] = supported[i].getPhysicalWidth();
                out[3 + 3 * i + 1] = supported[i].getPhysicalHeight();
                out[3 + 3 * i + 2] = supported[i].getRefreshRate();
            }
            return out;
        } catch (RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    /** Send the display's modes to native code when they changed. */
    private void sendDisplay() {
        // Arrays are compared element by element against the last array sent. A change anywhere in
        // the list, even with an unchanged current rate, triggers a send, and the native side
        // receives `Arrays.hashCode` of the whole array as an identity for the mode set.
        float[] modes = displayModes();
        if (modes == null || mBrokenLibraries
                || Arrays.equals(modes, mDisplaySent)) {
            return;
        }
        // Recorded before the native call, so an UnsatisfiedLinkError still counts as sent and the
        // same modes are not retried on every display event.
        mDisplaySent = modes;
        try {
            nativeDisplayRate(modes[2], Arrays.hashCode(modes));
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Start watching display changes (Android 11) and send the current
     * modes. */
    private void startDisplayWatch() {
        // Registers only once per start and delivers events on the main looper, so `sendDisplay`
        // and `mDisplaySent` are touched only from the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mDisplayListener == null) {
            try {
                DisplayManager dm = (DisplayManager) getSystemService(
                        Context.DISPLAY_SERVICE);
                if (dm != null) {
                    DisplayManager.DisplayListener listener =
                            new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayChanged(int displayId) {
                            sendDisplay();
                        }

                        @Override
                        public void onDisplayAdded(int displayId) {
                        }

                        @Override
                        public void onDisplayRemoved(int displayId) {
                        }
                    };
                    dm.registerDisplayListener(listener,
                            new Handler(Looper.getMainLooper()));
                    mDisplayListener = listener;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Leaving the field null after a failure lets the next `onStart` try to register
                // again.
                mDisplayListener = null;
            }
            // Clearing the last-sent copy forces the current modes out even when they match what
            // was sent before the activity stopped.
            mDisplaySent = null;
            sendDisplay();
        }
    }

    private void stopDisplayWatch() {
        // Without a registered listener there is nothing to remove, and the field is already null.
        if (mDisplayListener == null) {
            return;
        }
        try {
            DisplayManager dm = (DisplayManager) getSystemService(
                    Context.DISPLAY_SERVICE);
            if (dm != null) {
                dm.unregisterDisplayListener(
                        (DisplayManager.DisplayListener) mDisplayListener);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Cleared even if unregistering threw, so a later start registers afresh.
        mDisplayListener = null;
    }

    /**
     * Receives thermal status changes from the listener that `startThermalWatch` registers.
     */
    private void pushThermalStatus(int status) {
        if (!mBrokenLibraries) {
            try {
                nativeThermalStatus(status);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    /**
     * Receives both the initial screen-recording state and each later change.
     */
    private void pushScreenRecording(int state) {
        if (!mBrokenLibraries) {
            try {
                nativeScreenRecording(state);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    /** Start the thermal-status listener (Android 10) and the
     * screen-recording callback (Android 15), sending the current recording
     * state at once. */
    private void startThermalWatch() {
        // The listener is a method reference kept in `mThermalListener`, so removal later passes
        // the same instance that was added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mThermalListener == null) {
            try {
                PowerManager pm = power();
                if (pm != null) {
                    PowerManager.OnThermalStatusChangedListener listener =
                            this::pushThermalStatus;
                    pm.addThermalStatusListener(
                            ContextCompat.getMainExecutor(this), listener);
                    mThermalListener = listener;
                }
            } catch (RuntimeException | LinkageError ignored) {
                mThermalListener = null;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && mRecordingCallback == null) {
            try {
                java.util.function.Consumer<Integer> listener =
                        this::pushScreenRecording;
                // Registration returns the current recording state, which is pushed at once
                // because the callback reports only later changes.
                int state = getWindowManager().addScreenRecordingCallback(
                        ContextCompat.getMainExecutor(this), listener);
                mRecordingCallback = listener;
                pushScreenRecording(state);
            } catch (RuntimeException | LinkageError ignored) {
                mRecordingCallback = null;
            }
        }
    }

    private void stopThermalWatch() {
        // Each watch is cleared even when removal throws, mirroring the start path, so a later
        // `onStart` registers cleanly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mThermalListener != null) {
            try {
                PowerManager pm = power();
                if (pm != null) {
                    pm.removeThermalStatusListener(
                            (PowerManager.OnThermalStatusChangedListener)
                                    mThermalListener);
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            mThermalListener = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && mRecordingCallback != null) {
            try {
                getWindowManager().removeScreenRecordingCallback(
                        (java.util.function.Consumer<Integer>)
                                mRecordingCallback);
            } catch (RuntimeException | LinkageError ignored) {
            }
            mRecordingCallback = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies any icon set earlier, because `sTaskIcon` is static and outlives stops and
        // restarts.
        applyTaskIcon();
        startThermalWatch();
        startDisplayWatch();
        try {
            // The tracker adapter is created once and reused across starts. Only the listener is
            // added here and removed again in `onStop`.
            if (mLayoutTracker == null) {
                mLayoutTracker = new WindowInfoTrackerCallbackAdapter(
                        WindowInfoTracker.getOrCreate(this));
            }
            mLayoutTracker.addWindowLayoutInfoListener(this,
                    ContextCompat.getMainExecutor(this), mLayoutListener);
        } catch (RuntimeException | LinkageError ignored) {
            mLayoutTracker = null;
        }
        // Sends density and window size immediately, since the first layout callback may come
        // later or not at all when the tracker failed.
        sendScreen();
    }

    @Override
    protected void onStop() {
        // All listeners are removed before `super.onStop`, so no callback reaches native code
        // after the activity has stopped.
        stopThermalWatch();
        stopDisplayWatch();
        if (mLayoutTracker != null) {
            try {
                mLayoutTracker.removeWindowLayoutInfoListener(mLayoutListener);
            } catch (RuntimeException ignored) {
            }
        }
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        if (!mBrokenLibraries) {
            try {
                // Passes the framework's trim level through unchanged before the base class
                // handles it.
                nativeTrimMemory(level);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Density and window size can change with the configuration, so the screen data is sent
        // again.
        sendScreen();
    }

    /** Send the density, the first fold's orientation, posture, separation
     * and bounds, and the window size to native code. */
    private void sendScreen() {
        // Any value that can't be read stays at zero or an empty Rect. With no folding feature,
        // for example, the native side gets orientation 0, posture 0, separation 0, fold 0,0,0,0
        // and just the window size.
        if (mBrokenLibraries) {
            return;
        }
        int densityDpi = getResources().getConfiguration().densityDpi;
        int posture = 0, hinge = 0, separating = 0;
        Rect fold = new Rect();
        Rect window = new Rect();
        try {
            WindowMetrics metrics = WindowMetricsCalculator.getOrCreate()
                    .computeCurrentWindowMetrics(this);
            Rect bounds = metrics.getBounds();
            // Only the size is kept: the bounds are moved to the origin, so the window's position
            // on the screen is not sent.
            window.set(0, 0, bounds.width(), bounds.height());
        } catch (RuntimeException ignored) {
        }
        WindowLayoutInfo layout = mLayoutInfo;
        if (layout != null) {
            // Only the first FoldingFeature is used, because the loop breaks after it. Other
            // display feature kinds are skipped.
            for (DisplayFeature feature : layout.getDisplayFeatures()) {
                if (feature instanceof FoldingFeature) {
                    FoldingFeature folding = (FoldingFeature) feature;
                    // 0 no known orientation, 1 vertical, 2 horizontal
                    hinge = folding.getOrientation() == FoldingFeature.Orientation.VERTICAL ? 1
                            : folding.getOrientation() == FoldingFeature.Orientation.HORIZONTAL ? 2 : 0;
                    // Only HALF_OPENED counts as posture 1. A flat fold reports 0, the same as
                    // having no fold.
                    posture = folding.getState() == FoldingFeature.State.HALF_OPENED ? 1 : 0;
                    separating = folding.isSeparating() ? 1 : 0;
                    fold = folding.getBounds();
                    break;
                }
            }
        }
        try {
            nativeScreen(densityDpi, hinge, posture, separating,
                    fold.left, fold.top, fold.right, fold.bottom,
                    window.width(), window.height());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Vibrate once for `millis` at `amplitude` (capped at 255), or cancel
     * when either is not positive. */
    public static void vibrate(int millis, int amplitude) {
        // The vibrator is looked up once and cached. Without an activity yet, the call returns
        // without caching, so a later call can still succeed.
        try {
            if (sVibrator == null) {
                IcoActivity activity = sInstance;
                if (activity == null) {
                    return;
                }
                sVibrator = (Vibrator) activity.getSystemService(
                        Context.VIBRATOR_SERVICE);
            }
            if (sVibrator == null || !sVibrator.hasVibrator()) {
                return;
            }
            // `createOneShot` needs an amplitude from 1 to 255. For example, `vibrate(40, 300)`
            // vibrates for 40 ms at 255, while `vibrate(40, 0)` or `vibrate(0, 128)` cancels any
            // vibration in progress.
            if (amplitude > 0 && millis > 0) {
                sVibrator.vibrate(VibrationEffect.createOneShot(
                        millis, Math.min(amplitude, VibrationEffect.MAX_AMPLITUDE)));
            } else {
                sVibrator.cancel();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Sharing reports is not available in this build; always answers why. */
    public static String shareReport(String subject, String[] paths) {
        return "not a release candidate build";
    }

    /** Pass a file dialog progress note to native code. */
    private static void pickNote(String detail) {
        // Notes are for diagnostics only, so a missing native method is ignored rather than
        // failing the picker flow.
        try {
            nativePickNote(detail);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * CATEGORY_OPENABLE limits results to documents that can be opened as streams, which is what
     * `openFd` later needs.
     */
    private static Intent pickIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // offer every file type
        intent.setType("*/*");
        return intent;
    }

    /** Start a document picker for request `gen`; returns null once started,
     * otherwise why not. The answer arrives in onActivityResult. */
    public static String pickFile(final int gen) {
        final IcoActivity activity = sInstance;
        if (activity == null) {
            return "no activity";
        }
        // Records SDL's resume, focus and native state before launching, to help explain a picker
        // that never appears.
        pickNote("pick " + gen + ": the activity is "
                + (mIsResumedCalled ? "resumed" : "not resumed")
                + (mHasFocus ? ", focused" : ", not focused")
                + ", native state " + mCurrentNativeState);
        try {
            Intent intent = pickIntent(Intent.ACTION_OPEN_DOCUMENT);
            pickNote("pick " + gen + ": OPEN_DOCUMENT goes to "
                    + resolved(activity, intent));
            // Set just before launching, so the answer is reported under this generation. A later
            // request replaces it, because only one generation is held.
            sPickGen = gen;
            activity.startActivityForResult(intent, PICK_REQUEST);
            return null;
        } catch (ActivityNotFoundException e) {
            // nothing handles OPEN_DOCUMENT: fall back to GET_CONTENT
            final String first = e.toString();
            pickNote("pick " + gen + ": no app for OPEN_DOCUMENT (" + first + "); trying GET_CONTENT");
            try {
                Intent fallback = pickIntent(Intent.ACTION_GET_CONTENT);
                pickNote("pick " + gen + ": GET_CONTENT goes to " + resolved(activity, fallback));
                sPickGen = gen;
                activity.startActivityForResult(fallback, PICK_REQUEST);
                return null;
            } catch (ActivityNotFoundException second) {
                // Reports both failures, so the caller sees why each of the two intents had no
                // handler.
                return "no app for OPEN_DOCUMENT (" + first + ") nor GET_CONTENT (" + second.toString() + ")";
            } catch (RuntimeException second) {
                return second.toString();
            }
        } catch (RuntimeException e) {
            return e.toString();
        }
    }

    /** Start the document picker in creation mode for request `gen`, with
     * the suggested `name` and type `mime`; returns null once started,
     * otherwise why not. The answer arrives in onActivityResult. */
    public static String createFile(final int gen, String name, String mime) {
        // The MIME type is passed to `setType` as given. The title extra only suggests a file
        // name, which the user may change in the picker.
        final IcoActivity activity = sInstance;
        if (activity == null) {
            return "no activity";
        }
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            pickNote("create " + gen + ": CREATE_DOCUMENT goes to " + resolved(activity, intent));
            sPickGen = gen;
            activity.startActivityForResult(intent, CREATE_REQUEST);
            return null;
        } catch (ActivityNotFoundException e) {
            return "no app for CREATE_DOCUMENT (" + e.toString() + ")";
        } catch (RuntimeException e) {
            return e.toString();
        }
    }

    /** Open a content URI in `mode` and return its raw descriptor, or -1
     * after a note saying why. */
    public static int openFd(String uri, String mode) {
        // `mode` is passed unchanged to `openFileDescriptor`, which takes modes such as "r", "w"
        // or "rw".
        IcoActivity activity = sInstance;
        if (activity == null) {
            pickNote("open " + mode + " failed: no activity");
            return -1;
        }
        try {
            ParcelFileDescriptor pfd =
                    activity.getContentResolver().openFileDescriptor(Uri.parse(uri), mode);
            if (pfd == null) {
                pickNote("open " + mode + " failed: no descriptor");
                return -1;
            }
            // ownership moves to the caller: it closes the descriptor
            return pfd.detachFd();
        } catch (Exception e) {
            // Only the exception's class name goes into the note, not its message.
            pickNote("open " + mode + " failed: " + e.getClass().getSimpleName());
            return -1;
        }
    }

    /** The document's display name, or null on any failure. */
    @SuppressWarnings("ConstantConditions")
    public static String displayName(String uri) {
        // The Uri is parsed inside the try, so any failure while parsing, querying or reading the
        // cursor yields null.
        IcoActivity activity = sInstance;
        if (activity == null) {
            return null;
        }
        try {
            // try-with-resources closes the cursor on every path and skips the close when the
            // query returns null.
            try (Cursor cursor = activity.getContentResolver().query(
                    Uri.parse(uri),
                    new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** The component an intent resolves to, "no app", or why it is unknown. */
    private static String resolved(IcoActivity activity, Intent intent) {
        try {
            // Diagnostic only: the answer goes into notes and does not decide whether the picker
            // is launched.
            ComponentName component = intent.resolveActivity(activity.getPackageManager());
            return component != null ? component.flattenToShortString() : "no app";
        } catch (RuntimeException e) {
            return "unknown (" + e.toString() + ")";
        }
    }

    /** Tell native code the activity resumed. */
    @Override
    protected void onResume() {
        // Sent after SDL's own resume handling has finished.
        super.onResume();
        if (!mBrokenLibraries) {
            try {
                nativeResumed();
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    /** Hand the picker's answer to native code: the chosen document's URI,
     * or none with an optional note, for a dismissal as well. */
    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_REQUEST && requestCode != CREATE_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String uri = null;
        String note = null;
        // A cancelled or failed result leaves both the URI and the note null, which native code
        // receives as a plain dismissal.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri picked = data.getData();
            if (picked == null) {
                // Some pickers, GET_CONTENT ones among them, return the choice only in ClipData.
                // Only the first item is taken.
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    picked = clip.getItemAt(0).getUri();
                }
            }
            if (picked != null) {
                uri = picked.toString();
            } else {
                note = "the picker answered without a file";
            }
        }
        // With the libraries broken, neither the note nor the result is sent, so native code never
        // hears about this request.
        if (!mBrokenLibraries) {
            pickNote((requestCode == CREATE_REQUEST ? "create " : "pick ") + sPickGen
                    + ": onActivityResult resultCode " + resultCode
                    + (resultCode == Activity.RESULT_OK ? " (OK)"
                    : resultCode == Activity.RESULT_CANCELED ? " (CANCELED)" : "")
                    + ", data " + (data == null ? "null" : "present")
                    + ", " + (uri != null ? "a file" : note != null ? "no file: " + note : "no file"));
            try {
                nativePickDone(sPickGen, uri, note);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    @Override
    protected String[] getLibraries() {
        // SDL loads these libraries in order, so "SDL3" comes before "main", which depends on it.
        return new String[] {"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // let the window extend into display cutouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // On Android 11 and later the window extends into cutouts on every edge. On Android 9
            // and 10 it uses the short-edges mode.
            attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        // Set before `super.onCreate`, so static entry points reached while SDL starts up already
        // find the activity.
        sInstance = this;
        super.onCreate(savedInstanceState);
    }

    /** Decode the PNG at `file` and apply it as the task icon; returns null
     * on success or a message saying why not. */
    public static String setTaskIcon(String file) {
        IcoActivity activity = sInstance;
        if (activity == null) {
            return "no activity";
        }

        // decode as ARGB_8888 so the transparency survives
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decodes on the caller's thread. Only the finished bitmap is handed to the UI thread.
        Bitmap bmp = BitmapFactory.decodeFile(file, options);
        if (bmp == null) {
            return "the PNG could not be decoded";
        }
        // Opaque images are refused, so only icons that carry transparency are kept.
        if (!bmp.hasAlpha()) {
            return "the PNG decoded without an alpha channel";
        }
        // Stored statically, so `onStart` can reapply it after the activity is restarted.
        sTaskIcon = bmp;
        // The task description is set on the UI thread, while this method can be called from any
        // thread.
        activity.runOnUiThread(activity::applyTaskIcon);
        return null;
    }

    private void applyTaskIcon() {
        // Nothing to apply until `setTaskIcon` has succeeded at least once.
        if (sTaskIcon == null) {
            return;
        }
        try {
            // The task label is the app name from resources, paired with the decoded icon.
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), sTaskIcon));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * `orientation` receives the hinge value from `sendScreen`: 0 none, 1 vertical, 2 horizontal.
     */
    private static native void nativeScreen(int densityDpi, int orientation,
                                            int posture, int separating,
                                            int foldLeft, int foldTop,
                                            int foldRight, int foldBottom,
                                            int windowWidth, int windowHeight);
    private static native void nativeResumed();
    private static native void nativeTrimMemory(int level);
    /**
     * `identity` is the hash of the whole modes array that `sendDisplay` builds.
     */
    private static native void nativeDisplayRate(float rate, int identity);
    private static native void nativeThermalStatus(int status);
    private static native void nativeScreenRecording(int state);
    private static native void nativePickNote(String detail);
    /**
     * `uri` and `note` are both null for a dismissal. Exactly one of them is set when a result
     * came back OK.
     */
    private static native void nativePickDone(int generation, String uri, String note);
}
