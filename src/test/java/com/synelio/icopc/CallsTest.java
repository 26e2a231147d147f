/*
 * Calls the static entry points that IcoActivity exposes to its native code and checks each
 * answer, first with no activity and then after start() has launched one to window focus.
 * ShadowIcoActivity records what would go to the native side, ShadowSummaryManager keeps the bytes
 * handed to setProcessStateSummary, and ShadowDetachingFd lets detachFd return a live descriptor.
 * Across these entry points a null answer means the work was done and a string gives the reason it
 * was not. Native graphics mode makes Bitmap encode and decode real PNGs for the task icon tests.
 */
package com.synelio.icopc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Display;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** The calls that the native code makes, answered by IcoActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowIcoActivity.class, CallsTest.ShadowSummaryManager.class,
        CallsTest.ShadowDetachingFd.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsTest {
    // Each test gets fresh folders and files, so trace copies and PNGs from one test never meet
    // the pruning checks of another.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() {
        // IcoActivity's statics outlive a test; without this, the no-activity test could still
        // find an earlier test's activity.
        ShadowIcoActivity.reset();
    }

    /** Launches IcoActivity as Android does, up to the window's focus. */
    private static IcoActivity start() {
        // Focus is delivered after setup so SDL's focus flag is set, which pickFile's note then
        // reports as focused.
        IcoActivity activity = Robolectric.buildActivity(IcoActivity.class).setup()
                .windowFocusChanged(true).get();
        // Launching already sends screen, rate, resumed and other calls; clearing leaves only what
        // the entry point under test sends.
        ShadowIcoActivity.calls.clear();
        return activity;
    }

    @Test
    public void everyCallBeforeAnActivityExistsAnswersWithoutOne() {
        assertEquals("no activity", IcoActivity.processStateSummary(new byte[] {1}));
        // The sdk line comes before the reason even here, with no activity at all.
        assertEquals("sdk\t35\nwhy\tno activity\n", IcoActivity.exitRecords("/", 0, 1, 1, 1));
        // The same -2 that gameMode answers when the game service lookup fails.
        assertEquals(-2, IcoActivity.gameMode());
        assertNull(IcoActivity.displayModes());
        assertTrue(Float.isNaN(IcoActivity.thermalHeadroom()));
        assertEquals(-1, IcoActivity.thermalStatus());
        // Nothing to observe: with no activity the call only has to return without throwing.
        IcoActivity.vibrate(40, 100);
        assertEquals("no activity", IcoActivity.pickFile(1));
        assertEquals("no activity", IcoActivity.createFile(1, "a", "text/plain"));
        assertEquals(-1, IcoActivity.openFd("content://docs/report", "r"));
        // Of these calls only openFd also sends a note, naming the mode and why it failed.
        assertEquals(Arrays.asList("note open r failed: no activity"), ShadowIcoActivity.calls);
        assertNull(IcoActivity.displayName("content://docs/report"));
        assertEquals("no activity", IcoActivity.setTaskIcon("/none.png"));
    }

    /** Records the summary that the host is handed to store. */
    @Implements(ActivityManager.class)
    public static class ShadowSummaryManager extends ShadowActivityManager {
        /**
         * Not cleared by reset(); only the test that launches and then calls processStateSummary
         * reads it.
         */
        static byte[] summary;

        @Implementation
        protected void setProcessStateSummary(byte[] bytes) {
            summary = bytes;
        }
    }

    @Test
    public void processStateSummaryHandsTheBytesToTheHost() {
        start();
        byte[] summary = "level 3".getBytes(StandardCharsets.US_ASCII);
        // A null answer means the bytes were passed on, and the shadow shows they arrive with the
        // same contents.
        assertNull(IcoActivity.processStateSummary(summary));
        assertArrayEquals(summary, ShadowSummaryManager.summary);
    }

    private static void addExit(Activity activity, int pid, int reason, long time,
            String description, String summary) {
        // Each trace stream holds "trace <time>", so a copied file can be matched to its record
        // and a byte cap seen in its length.
        ShadowActivityManager.ApplicationExitInfoBuilder exit =
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setPid(pid).setReason(reason).setTimestamp(time)
                        .setDescription(description)
                        .setTraceInputStream(new ByteArrayInputStream(
                                ("trace " + time).getBytes(StandardCharsets.US_ASCII)));
        // With no summary the record's last field is printed empty, as the record at 100 shows.
        if (summary != null) {
            exit.setProcessStateSummary(summary.getBytes(StandardCharsets.UTF_8));
        }
        // The shadowed ActivityManager hands these back as the host's historical exit reasons.
        shadowOf(activity.getSystemService(ActivityManager.class))
                .addApplicationExitInfo(exit.build());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void exitRecordsListTheNewestFirstWithSummaryAndTraceCopies() throws IOException {
        IcoActivity activity = start();
        addExit(activity, 11, ApplicationExitInfo.REASON_CRASH, 100, "first", null);
        addExit(activity, 12, ApplicationExitInfo.REASON_CRASH_NATIVE, 300, "second", "lvl\u00e93");
        File dir = tmp.newFolder();

        // Header lines sdk, lmk and total come first, then one tab-separated record per exit,
        // newest first: pid, reason (5 is REASON_CRASH_NATIVE, 4 REASON_CRASH), four further
        // fields, timestamp, trace copy name, description, summary. The native crash's copy ends
        // in .pb, the other in .txt. The summary lvlé3 is stored as UTF-8, where é takes two
        // bytes, and each of those shows as ?, giving lvl??3.
        assertEquals("sdk\t35\nlmk\t0\ntotal\t2\n"
                + "record\t12\t5\t0\t0\t0\t0\t300\texit-trace-300.pb\tsecond\tlvl??3\n"
                + "record\t11\t4\t0\t0\t0\t0\t100\texit-trace-100.txt\tfirst\t\n",
                IcoActivity.exitRecords(dir.getPath(), 0, 10, 1000, 100));
        // Copies are named exit-trace-<timestamp> with that extension and hold the whole trace,
        // since 1000 is above its 9 bytes.
        assertEquals("trace 300", read(new File(dir, "exit-trace-300.pb")));
        assertEquals("trace 100", read(new File(dir, "exit-trace-100.txt")));
    }

    @Test
    public void exitRecordsKeepToSinceMaxTwoTracesAndPruneOlderCopies() throws IOException {
        IcoActivity activity = start();
        File dir = tmp.newFolder();
        // The copies at 50 and 60 should be pruned; the names with no extension or no number must
        // be left alone.
        for (String name : new String[] {"exit-trace-50.txt", "exit-trace-60.pb", "exit-trace-7",
                "exit-trace-x.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        for (int time : new int[] {300, 100, 500, 200, 400}) {
            // The pid is time / 100, so the record at 500 shows pid 5; reason 6 is REASON_ANR.
            addExit(activity, time / 100, ApplicationExitInfo.REASON_ANR, time, "a\tb\nc\r!", null);
        }

        // Since 250 leaves 500, 400 and 300, while total still counts all five exits. The fourth
        // argument caps each copy at 4 bytes and the fifth cuts the description to 5 characters,
        // so a, tab, b, newline, c becomes a b c once tab and newline turn into spaces. Only two
        // trace copies are made, newest first, so 300 shows - instead of a file name.
        String out = IcoActivity.exitRecords(dir.getPath(), 250, 4, 4, 5);
        assertTrue(out, out.endsWith("total\t5\n"
                + "record\t5\t6\t0\t0\t0\t0\t500\texit-trace-500.txt\ta b c\t\n"
                + "record\t4\t6\t0\t0\t0\t0\t400\texit-trace-400.txt\ta b c\t\n"
                + "record\t3\t6\t0\t0\t0\t0\t300\t-\ta b c\t\n"));
        // The trace text "trace 500" cut to its first 4 bytes.
        assertEquals("trac", read(new File(dir, "exit-trace-500.txt")));
        // A third argument of 1 lists only the newest record.
        assertTrue(IcoActivity.exitRecords(dir.getPath(), 0, 1, 4, 5).endsWith("total\t5\n"
                + "record\t5\t6\t0\t0\t0\t0\t500\texit-trace-500.txt\ta b c\t\n"));
        String[] left = dir.list();
        Arrays.sort(left);
        // The 50 and 60 copies are gone, names that are not exit-trace-<number>.<ext> remain, and
        // the 400 copy from the first call survives a call that no longer lists it.
        assertArrayEquals(new String[] {"exit-trace-400.txt", "exit-trace-500.txt", "exit-trace-7",
                "exit-trace-x.txt"}, left);
    }

    @Test
    public void gameModeAnswersWithoutTheHostsGameService() {
        // Robolectric publishes no game service, so the lookup fails.
        start();
        assertEquals(-2, IcoActivity.gameMode());
    }

    @Test
    public void displayModesListTheActiveThenEachSupportedMode() {
        IcoActivity activity = start();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 2400, 60f), new Display.Mode(2, 1080, 2400, 120f));
        // Three floats for the active mode, starting with its physical width, then width, height
        // and refresh rate for each supported mode: 3 + 2 × 3 = 9.
        float[] modes = IcoActivity.displayModes();
        assertEquals(activity.getDisplay().getMode().getPhysicalWidth(), modes[0], 0);
        assertArrayEquals(new float[] {1080, 2400, 60, 1080, 2400, 120},
                Arrays.copyOfRange(modes, 3, 9), 0);
        assertEquals(9, modes.length);
    }

    @Test
    public void thermalCallsAnswerTheHostsState() {
        IcoActivity activity = start();
        // SEVERE is set on the shadow and read straight back as the status code.
        shadowOf(activity.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, IcoActivity.thermalStatus());
        // Robolectric's host has no thermal service, so the headroom is unknown.
        assertTrue(Float.isNaN(IcoActivity.thermalHeadroom()));
    }

    @Test
    public void vibrateStartsACappedOneShotOrCancelsOnZero() {
        IcoActivity activity = start();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // A second argument of 300 still starts a one-shot of 40 ms.
        IcoActivity.vibrate(40, 300);
        assertTrue(vibrator.isVibrating());
        assertEquals(40, vibrator.getMilliseconds());
        // Zero as the second argument cancels rather than starting a vibration.
        IcoActivity.vibrate(40, 0);
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void shareReportSaysWhySharingIsUnavailable() {
        // Called with no activity: the build check answers before an activity is needed.
        assertEquals("not a release candidate build", IcoActivity.shareReport("s", new String[0]));
    }

    @Test
    public void pickFileStartsTheDocumentPicker() {
        IcoActivity activity = start();
        assertNull(IcoActivity.pickFile(5));
        // By default Robolectric starts intents that nothing resolves, so the picker starts
        // although the note says no app takes OPEN_DOCUMENT.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", started.intent.getType());
        // pickFile first notes the lifecycle state it found, then where the intent resolves.
        assertEquals(Arrays.asList(
                "note pick 5: the activity is resumed, focused, native state RESUMED",
                "note pick 5: OPEN_DOCUMENT goes to no app"), ShadowIcoActivity.calls);
    }

    @Test
    public void pickFileFallsBackToGetContentAndSaysWhenNeitherIsHandled() {
        IcoActivity activity = start();
        // Now an unresolved intent throws ActivityNotFoundException on start, as on a device, so
        // pickFile must fall back and then give up.
        shadowOf(activity.getApplication()).checkActivities(true);
        String why = IcoActivity.pickFile(6);
        // The reason names both actions, each with its detail in parentheses.
        assertTrue(why, why.startsWith("no app for OPEN_DOCUMENT (") && why.contains(") nor GET_CONTENT ("));

        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "com.files";
        files.activityInfo.name = "com.files.Pick";
        // Must match what pickFile builds for its fallback, or this resolve info is not found.
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(getContent, files);
        assertNull(IcoActivity.pickFile(7));
        assertEquals(Intent.ACTION_GET_CONTENT,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The note gives the handling component in short form, package/.Class.
        assertTrue(ShadowIcoActivity.calls.contains("note pick 7: GET_CONTENT goes to com.files/.Pick"));
    }

    @Test
    public void createFileStartsTheCreatingPickerWithTheName() {
        IcoActivity activity = start();
        assertNull(IcoActivity.createFile(8, "save.icp", "application/octet-stream"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("save.icp", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/octet-stream", intent.getType());
        // Unlike pick, create sends no lifecycle note, only where the intent resolves.
        assertEquals(Arrays.asList("note create 8: CREATE_DOCUMENT goes to no app"),
                ShadowIcoActivity.calls);
    }

    /** A document provider on the host that holds one document, "report". */
    public static class Documents extends ContentProvider {
        /**
         * Set by the test before the provider is asked to open it.
         */
        static File report;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // The cursor takes the caller's columns but each row holds one value, so it fits only
            // a one-column projection, as displayName's query passes.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other path answers an empty cursor, which displayName turns into null.
            if (uri.getPath().equals("/report")) {
                cursor.addRow(new Object[] {"report.txt"});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!uri.getPath().equals("/report")) {
                throw new FileNotFoundException(uri.toString());
            }
            // Opens the test's temporary file in the mode parsed from the string, such as r.
            return ParcelFileDescriptor.open(report, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Robolectric's ParcelFileDescriptor keeps its file in a RandomAccessFile and cannot detach
     * the descriptor; this hands over that file's descriptor, open, as Android's detachFd does.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDetachingFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            // getFd gives the RandomAccessFile's descriptor, still open, so the number openFd
            // returns can be checked through /proc.
            return getFd();
        }
    }

    @Test
    public void openFdHandsOverADescriptorOrNotesWhyNot() throws IOException {
        start();
        Documents.report = tmp.newFile();
        Robolectric.setupContentProvider(Documents.class, "docs");

        int fd = IcoActivity.openFd("content://docs/report", "r");
        // The link in /proc/self/fd points at the report's real path, so the returned number is a
        // live descriptor of this process; toRealPath resolves any links in the temporary folder's
        // path.
        assertEquals(Documents.report.toPath().toRealPath(),
                Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)));
        assertEquals(-1, IcoActivity.openFd("content://docs/missing", "r"));
        // The provider's exception is caught: -1 comes back and the note names the exception
        // class.
        assertEquals(Arrays.asList("note open r failed: FileNotFoundException"),
                ShadowIcoActivity.calls);
    }

    @Test
    public void displayNameAsksTheDocumentsProvider() {
        start();
        Robolectric.setupContentProvider(Documents.class, "docs");
        assertEquals("report.txt", IcoActivity.displayName("content://docs/report"));
        assertNull(IcoActivity.displayName("content://docs/missing"));
    }

    // The fill for the alpha PNGs; reading it back at pixel 0,0 shows the icon kept its alpha
    // channel rather than being flattened.
    private static final int SEE_THROUGH = 0x800000FF;

    private File png(boolean alpha) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(alpha ? SEE_THROUGH : Color.RED);
        // With false, the PNG is written without an alpha channel, which setTaskIcon rejects.
        bitmap.setHasAlpha(alpha);
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static ActivityManager.TaskDescription task(Activity activity) {
        // The task description set through setTaskDescription is kept in this private Activity
        // field with no getter, so reflection reads it.
        return ReflectionHelpers.getField(activity, "mTaskDescription");
    }

    @Test
    public void setTaskIconSetsTheIconNowAndOnEveryStart() throws IOException {
        IcoActivity activity = start();
        assertNull(IcoActivity.setTaskIcon(png(true).getPath()));
        // The icon is applied through the main looper, so posted work must run before it can be
        // seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.app_name), task(activity).getLabel());
        assertEquals(SEE_THROUGH, task(activity).getInMemoryIcon().getPixel(0, 0));

        // A new launch shows the same icon, so it is kept in a static and applied again on each
        // start.
        assertEquals(SEE_THROUGH, task(start()).getInMemoryIcon().getPixel(0, 0));
    }

    @Test
    public void setTaskIconRejectsNoPngAndNoAlphaKeepingTheEarlierIcon() throws IOException {
        start();
        assertNull(IcoActivity.setTaskIcon(png(true).getPath()));
        File text = tmp.newFile();
        Files.write(text.toPath(), "no image".getBytes(StandardCharsets.US_ASCII));
        // Text that is not an image fails decoding, and the reason says so.
        assertEquals("the PNG could not be decoded", IcoActivity.setTaskIcon(text.getPath()));
        assertEquals("the PNG decoded without an alpha channel",
                IcoActivity.setTaskIcon(png(false).getPath()));
        // Neither failure replaced the first icon: a fresh launch still shows it.
        assertEquals(SEE_THROUGH, task(start()).getInMemoryIcon().getPixel(0, 0));
    }
}
