/*
 * Builds a tab-separated report of this app's recorded process exits that are newer than a given
 * timestamp, newest first and capped at max records. read drives the flow: for each record it may
 * call copyTrace to save the exit trace as a file under dir, and it uses clean and summary to keep
 * every field on one line. When any trace was saved, prune keeps only the two trace files with the
 * highest timestamps, ranking them with stamp.
 */
package com.synelio.icopc;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Android process exit records for this app's UID. */
final class ExitRecords {
    private static final String TRACE_HEAD = "exit-trace-";
    private static final int TRACES_KEPT = 2;

    private ExitRecords() {
    }

    /**
     * The sdk line is written before the try, so even a failing call returns at least that line. A
     * runtime failure becomes a why line instead of being thrown.
     */
    static String read(Context ctx, String dir, long since, int max, int traceMax, int textMax) {
        StringBuilder out = new StringBuilder();
        out.append("sdk\t").append(Build.VERSION.SDK_INT).append('\n');
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                out.append("why\tno ActivityManager\n");
                return out.toString();
            }
            out.append("lmk\t").append(
                    ActivityManager.isLowMemoryKillReportSupported() ? 1 : 0).append('\n');
            // A null package and zero pid and count ask for every stored exit record of the
            // calling package.
            List<ApplicationExitInfo> all = am.getHistoricalProcessExitReasons(null, 0, 0);
            out.append("total\t").append(all.size()).append('\n');
            ArrayList<ApplicationExitInfo> newer = new ArrayList<>();
            for (ApplicationExitInfo info : all) {
                // The comparison is strict, so passing the last reported timestamp as since yields
                // only later exits.
                if (info.getTimestamp() > since) {
                    newer.add(info);
                }
            }
            // Sorting newest first makes both max and the trace limit keep the most recent exits.
            Collections.sort(newer, new Comparator<ApplicationExitInfo>() {
                public int compare(ApplicationExitInfo a, ApplicationExitInfo b) {
                    return Long.compare(b.getTimestamp(), a.getTimestamp());
                }
            });
            int traces = 0;
            for (int i = 0; i < newer.size() && i < max; i++) {
                ApplicationExitInfo info = newer.get(i);
                String trace = "-";
                // Records with no trace stream return a dash and use no slot, but a "!" error
                // result does count toward TRACES_KEPT.
                if (traces < TRACES_KEPT) {
                    trace = copyTrace(info, dir, traceMax);
                    if (!trace.equals("-")) {
                        traces++;
                    }
                }
                // Fields in order: pid, reason, status, importance, pss, rss, timestamp, trace
                // name (or a dash or a "!" error), description, and state summary.
                out.append("record\t")
                        .append(info.getPid()).append('\t')
                        .append(info.getReason()).append('\t')
                        .append(info.getStatus()).append('\t')
                        .append(info.getImportance()).append('\t')
                        .append(info.getPss()).append('\t')
                        .append(info.getRss()).append('\t')
                        .append(info.getTimestamp()).append('\t')
                        .append(trace).append('\t')
                        .append(clean(info.getDescription(), textMax)).append('\t')
                        .append(summary(info.getProcessStateSummary()))
                        .append('\n');
            }
            if (traces > 0) {
                prune(dir);
            }
        } catch (RuntimeException exception) {
            out.append("why\t").append(clean("getHistoricalProcessExitReasons: " + exception,
                                             150)).append('\n');
        }
        return out.toString();
    }

    private static String clean(String s, int max) {
        if (s == null) return "";
        // Tabs and line breaks become spaces so text cannot split a field or a record line.
        s = s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String summary(byte[] data) {
        if (data == null) return "";
        StringBuilder s = new StringBuilder();
        // At most 128 bytes are read, and any byte outside printable ASCII shows as '?', so the
        // bytes 0x41 0x0A give "A?".
        for (int i = 0; i < data.length && i < 128; i++) {
            int value = data[i] & 255;
            s.append((value >= 32 && value < 127) ? (char) value : '?');
        }
        return s.toString();
    }

    private static String copyTrace(ApplicationExitInfo info, String dir, int max) {
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) return "-";
            // A timestamp of 12345 gives "exit-trace-12345.txt", or ".pb" for a native crash.
            String name = TRACE_HEAD + info.getTimestamp()
                       + (info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? ".pb" : ".txt");
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buf = new byte[65536];
                // At most max bytes are copied, in reads of up to 64 KiB. Longer traces are cut
                // off, and a max of zero or less leaves an empty file.
                int left = max;
                while (left > 0) {
                    int n = in.read(buf, 0, Math.min(buf.length, left));
                    if (n <= 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            return name;
        } catch (IOException exception) {
            // The '!' prefix marks the result as an error text rather than a file name.
            return "!" + clean(exception.toString(), 80);
        }
    }

    private static void prune(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        ArrayList<File> traces = new ArrayList<>();
        for (File file : files) {
            // Files whose names carry no parseable stamp are left out of the ranking and never
            // deleted.
            if (file.getName().startsWith(TRACE_HEAD) && stamp(file.getName()) >= 0) {
                traces.add(file);
            }
        }
        Collections.sort(traces, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(stamp(b.getName()), stamp(a.getName()));
            }
        });
        // Everything past the two highest stamps is deleted, including trace files written by
        // earlier calls.
        for (int i = TRACES_KEPT; i < traces.size(); i++) {
            traces.get(i).delete();
        }
    }

    private static long stamp(String name) {
        // The stamp is the text between the prefix and the next dot, so "exit-trace-12345.txt"
        // gives 12345. A missing dot or an empty number gives -1.
        int dot = name.indexOf('.', TRACE_HEAD.length());
        if (dot <= TRACE_HEAD.length()) return -1;
        try {
            return Long.parseLong(name.substring(TRACE_HEAD.length(), dot));
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
