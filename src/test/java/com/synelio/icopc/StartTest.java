/*
 * Launches IcoActivity through the full setup and checks that the manifest makes it the package's
 * launcher activity, that its window lays out into the display cutout, that its title comes from
 * app_name, and that processStateSummary succeeds once an activity exists.
 */
package com.synelio.icopc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Android launches IcoActivity from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void reset() {
        // Clears the IcoActivity statics that other test classes leave behind.
        ShadowIcoActivity.reset();
    }

    @Test
    public void launchesFromTheManifestAndServesNativeCalls() {
        IcoActivity activity = Robolectric.buildActivity(IcoActivity.class).setup().get();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        assertEquals(IcoActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // With an activity present, null means the summary was handed on.
        assertNull(IcoActivity.processStateSummary(new byte[] {1}));
    }
}
