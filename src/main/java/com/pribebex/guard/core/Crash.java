/*
 * Records uncaught exceptions to files in the app's files directory, then passes each exception on
 * to the handler that was installed before. The UI can read, check and clear the latest record.
 * install must run before other startup code so that later failures are covered. Each crash
 * overwrites a single last-crash file and appends to a rolling log, which is moved to a backup
 * once it grows past the size limit.
 */
package com.pribebex.guard.core;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志落盘：未捕获异常写入 filesDir，再转交原默认处理（照崩不吞）。
 * 累计日志超上限轮替为 .old。进程死前同步写盘，无后台线程。
 */
public final class Crash {

    private static final String LAST = "crash_last.txt";
    private static final String LOG = "crash_log.txt";
    /**
     * 192 * 1024 = 196608 bytes. The size is checked before appending, so the log can pass this
     * limit by one record.
     */
    private static final long LOG_MAX = 192L * 1024;

    private Crash() {}

    private static volatile boolean sInstalled;

    public static void install(Context app) {
        // Repeat calls return early; otherwise the handler would wrap itself and write each crash
        // twice.
        if (sInstalled) return; // 只装一次
        sInstalled = true;
        final Context ctx = app.getApplicationContext();
        // The earlier handler is kept so the crash still reaches it after logging and the process
        // dies as it normally would.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            try { write(ctx, thread, t); } catch (Throwable ignored) { }
            if (prev != null) prev.uncaughtException(thread, t);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
    }

    private static void write(Context ctx, Thread th, Throwable t) throws IOException {
        StringWriter sw = new StringWriter();
        sw.write("时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + "\n");
        sw.write("版本: " + versionName(ctx) + " (" + versionCode(ctx) + ")\n");
        sw.write("系统: Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT
                + " / " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
        sw.write("线程: " + (th == null ? "?" : th.getName()) + "\n\n");
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        String s = sw.toString();
        // 上次崩溃覆盖写（只保留最近一次）
        File last = new File(ctx.getFilesDir(), LAST);
        // The last-crash file is written first, so the newest record survives even if the log
        // steps below fail. An IOException here skips the log and is swallowed by the handler's
        // catch.
        try (FileOutputStream fos = new FileOutputStream(last, false)) {
            fos.write(s.getBytes("UTF-8"));
        }
        // 累计日志：超上限就改名轮替为 .old（只留一份，免无限膨胀）
        File log = new File(ctx.getFilesDir(), LOG);
        try {
            // Example: a log of 200000 bytes exceeds 196608, so it becomes crash_log.old.txt,
            // replacing any earlier backup, and a fresh log starts with this record.
            if (log.length() > LOG_MAX) {
                File old = new File(ctx.getFilesDir(), "crash_log.old.txt");
                if (old.exists()) //noinspection ResultOfMethodCallIgnored
                    old.delete();
                //noinspection ResultOfMethodCallIgnored
                log.renameTo(old);
            }
            try (FileOutputStream fos = new FileOutputStream(log, true)) {
                fos.write(("\n=====\n" + s).getBytes("UTF-8"));
            }
        } catch (Throwable ignored) { }
    }

    /** 最近一次崩溃内容（无则空串）；截前 24k 免大文件入 UI。 */
    public static String last(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), LAST);
            if (!f.exists()) return "";
            long len = f.length();
            if (len <= 0) return "";
            // The 24000 cap counts bytes, so a cut can split a multi-byte UTF-8 character, which
            // decoding turns into a replacement character.
            int n = (int) Math.min(len, 24_000);
            byte[] buf = new byte[n];
            try (FileInputStream fis = new FileInputStream(f)) {
                int off = 0, r;
                while (off < n && (r = fis.read(buf, off, n - off)) > 0) off += r;
            }
            return new String(buf, "UTF-8");
        } catch (Throwable t) { return ""; }
    }

    public static boolean has(Context ctx) {
        // Checks only the last-crash file, not the rolling log.
        try { return new File(ctx.getFilesDir(), LAST).exists(); }
        catch (Throwable t) { return false; }
    }

    /** 清空上次 + 累计日志。 */
    public static void clear(Context ctx) {
        try { //noinspection ResultOfMethodCallIgnored
            new File(ctx.getFilesDir(), LAST).delete(); } catch (Throwable ignored) { }
        try { //noinspection ResultOfMethodCallIgnored
            new File(ctx.getFilesDir(), LOG).delete(); } catch (Throwable ignored) { }
    }

    public static String versionName(Context ctx) {
        // Gives "?" when the lookup fails, and the text "null" when the version name itself is
        // null.
        try { return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName); }
        catch (Throwable t) { return "?"; }
    }
    public static int versionCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
                .versionCode; }
        catch (Throwable t) { return 0; }
    }
}
