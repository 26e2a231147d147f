/*
 * Drives IcoActivity through the host's lifecycle and through folding, display, thermal and result
 * events, and checks the lines ShadowIcoActivity records for calls to the native side. Each test
 * builds an unstarted controller, runs setup(), then reads sent(), which runs posted main-looper
 * work and drains the record so each check sees only the calls since the one before. The layout,
 * display and thermal listeners send only while the activity is started, and with mBrokenLibraries
 * set nothing at all is sent.
 */
package com.synelio.icopc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;

import androidx.window.layout.FoldingFeature;
import androidx.window.testing.layout.DisplayFeatureTesting;
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule;
import androidx.window.testing.layout.WindowLayoutInfoTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPowerManager;

/** What IcoActivity sends to its native code as the host drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowIcoActivity.class, SendsTest.ShadowThermalPower.class})
public class SendsTest {
    /** Robolectric's power manager takes only listeners without an executor; this one keeps both. */
    @Implements(PowerManager.class)
    public static class ShadowThermalPower extends ShadowPowerManager {
        @Implementation
        protected void addThermalStatusListener(Executor executor,
                PowerManager.OnThermalStatusChangedListener listener) {
            // The executor is dropped, so a status set on the shadow reaches the listener
            // directly.
            addThermalStatusListener(listener);
        }
    }

    // Replaces the window layout stream so that fold() can publish any folding features.
    @Rule
    public WindowLayoutInfoPublisherRule layouts = new WindowLayoutInfoPublisherRule();

    private ActivityController<IcoActivity> controller;
    private IcoActivity activity;

    @Before
    public void start() {
        ShadowIcoActivity.reset();
        controller = Robolectric.buildActivity(IcoActivity.class);
        // Only builds the activity; each test chooses when to run the lifecycle.
        activity = controller.get();
    }

    /** The calls sent since the last look, which are then forgotten. */
    private static List<String> sent() {
        // Without idling, work the activity posts to the main thread would not have reached the
        // record yet.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>(ShadowIcoActivity.calls);
        ShadowIcoActivity.calls.clear();
        return calls;
    }

    private void fold(FoldingFeature.State state, FoldingFeature.Orientation orientation,
            FoldingFeature.State secondState, FoldingFeature.Orientation secondOrientation) {
        // Two features: the first centred at 100 and 20 wide, the second at 200 with no width; the
        // screen call describes the first.
        layouts.overrideWindowLayoutInfo(WindowLayoutInfoTesting.createWindowLayoutInfo(Arrays.asList(
                DisplayFeatureTesting.createFoldingFeature(activity, 100, 20, state, orientation),
                DisplayFeatureTesting.createFoldingFeature(activity, 200, 0, secondState,
                        secondOrientation))));
    }

    @Test
    public void screenReportOnStartConfigurationChangeAndLayoutUpdates() {
        controller.setup();
        // Robolectric's default screen: 160 dpi, no fold so every fold field is zero, window
        // 320x470.
        assertTrue(sent().contains("screen 160 0 0 0 0,0,0,0 320x470"));

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.densityDpi = 240;
        controller.configurationChange(config);
        // One configuration change gives exactly one screen call, carrying the new density.
        assertEquals(Arrays.asList("screen 240 0 0 0 0,0,0,0 320x470"), sent());

        fold(FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.VERTICAL,
                FoldingFeature.State.FLAT, FoldingFeature.Orientation.HORIZONTAL);
        // Vertical half-open fold first: orientation 1, posture 1, separating 1; centre 100 ± 10
        // over the full height gives 90,0,110,470.
        assertEquals(Arrays.asList("screen 240 1 1 1 90,0,110,470 320x470"), sent());
        fold(FoldingFeature.State.FLAT, FoldingFeature.Orientation.HORIZONTAL,
                FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.VERTICAL);
        // Horizontal flat fold first: orientation 2, posture 0, bounds 0,90,320,110 over the full
        // width.
        assertEquals(Arrays.asList("screen 240 2 0 1 0,90,320,110 320x470"), sent());

        controller.pause().stop();
        // Drains what stopping sent, so only the later fold is checked.
        sent();
        fold(FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.VERTICAL,
                FoldingFeature.State.FLAT, FoldingFeature.Orientation.HORIZONTAL);
        // Once stopped, layout updates no longer reach the native side.
        assertEquals(Arrays.asList(), sent());
    }

    private static void setModes(float... rates) {
        Display.Mode[] modes = new Display.Mode[rates.length];
        for (int i = 0; i < rates.length; i++) {
            modes[i] = new Display.Mode(i + 1, 1080, 2400, rates[i]);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    @Test
    public void displayRateOnStartAndOnlyOnChangedModes() {
        controller.setup();
        float[] modes = IcoActivity.displayModes();
        // The rate call pairs the active refresh rate with a hash of displayModes(), which changes
        // whenever the mode list does.
        assertTrue(sent().contains("rate 60.0 " + Arrays.hashCode(modes)));

        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "night");
        // A change that leaves the modes as they were sends no rate.
        assertEquals(Arrays.asList(), sent());
        setModes(60, 120);
        assertEquals(Arrays.asList("rate 60.0 " + Arrays.hashCode(IcoActivity.displayModes())),
                sent());

        controller.pause().stop();
        sent();
        setModes(60, 90);
        // Once stopped, mode changes are not sent either.
        assertEquals(Arrays.asList(), sent());
    }

    @Test
    public void thermalStatusChangesAreSentWhileStarted() {
        controller.setup();
        ShadowPowerManager power = shadowOf(activity.getSystemService(PowerManager.class));
        // Drains the launch calls so only the status change is compared.
        sent();
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // 2 is THERMAL_STATUS_MODERATE, passed on as it is.
        assertEquals(Arrays.asList("thermal 2"), sent());

        controller.pause().stop();
        sent();
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(Arrays.asList(), sent());
    }

    @Test
    public void screenRecordingStateIsSentAtStart() {
        controller.setup();
        // Robolectric's window manager reports no recording.
        assertTrue(sent().contains("recording 0"));
    }

    private Intent nextRequest() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private List<String> answer(Intent request, int resultCode, Intent data) {
        // Drains earlier calls so only those the result causes are returned.
        sent();
        shadowOf(activity).receiveResult(request, resultCode, data);
        List<String> done = new ArrayList<>();
        // Keeps only the done lines, the answers to picker requests.
        for (String call : sent()) {
            if (call.startsWith("done ")) {
                done.add(call);
            }
        }
        return done;
    }

    @Test
    public void pickedAndCreatedDocumentsAreHandedBack() {
        controller.setup();
        IcoActivity.pickFile(3);
        // A done line carries the request number, the document URI and a null note on success.
        assertEquals(Arrays.asList("done 3 content://docs/a null"), answer(nextRequest(),
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/a"))));

        IcoActivity.createFile(4, "b", "text/plain");
        Intent clipOnly = new Intent();
        // A result that holds the URI only in its clip data is still handed back.
        clipOnly.setClipData(ClipData.newRawUri("b", Uri.parse("content://docs/b")));
        assertEquals(Arrays.asList("done 4 content://docs/b null"),
                answer(nextRequest(), Activity.RESULT_OK, clipOnly));
    }

    @Test
    public void pickerAnswersWithoutAFileAndOtherRequests() {
        controller.setup();
        IcoActivity.pickFile(5);
        Intent pick = nextRequest();
        // OK with no URI gives a null URI and a reason.
        assertEquals(Arrays.asList("done 5 null the picker answered without a file"),
                answer(pick, Activity.RESULT_OK, new Intent()));
        // Cancelling gives neither a URI nor a reason.
        assertEquals(Arrays.asList("done 5 null null"),
                answer(pick, Activity.RESULT_CANCELED, null));

        Intent other = new Intent("other");
        activity.startActivityForResult(other, 99);
        // A result for a request that neither pickFile nor createFile started sends nothing.
        assertEquals(Arrays.asList(), answer(other, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void resumeAndMemoryTrimsAreSent() {
        controller.setup();
        assertTrue(sent().contains("resumed"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // 10 is TRIM_MEMORY_RUNNING_LOW, passed on as the level.
        assertEquals(Arrays.asList("trim 10"), sent());
    }

    @Test
    public void nothingIsSentWhileTheLibrariesAreBroken() {
        // Set before setup, so every send from launch onward sees it.
        SDLActivity.mBrokenLibraries = true;
        controller.setup();
        IcoActivity.pickFile(6);
        Intent pick = nextRequest();
        for (String call : sent()) {
            // Only pickFile's own notes, answering the native code's call.
            assertTrue(call, call.startsWith("note pick 6: "));
        }

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.densityDpi = 240;
        controller.configurationChange(config);
        fold(FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.VERTICAL,
                FoldingFeature.State.FLAT, FoldingFeature.Orientation.HORIZONTAL);
        setModes(60, 120);
        shadowOf(activity.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        controller.pause().resume();
        // Configuration, fold, mode, thermal, result, trim and resume sends were all held back.
        assertEquals(Arrays.asList(), sent());
    }
}
