/*
 * Runs shell commands with elevated privilege, choosing a channel on each call. It uses a Shizuku
 * process created through reflection when Sz.hasPerm() is true, otherwise su when root has been
 * detected, and otherwise fails immediately. Root detection runs `su -c id` and caches the answer
 * in volatile fields for 60 seconds. hasRoot never blocks; it only schedules a background probe,
 * so calls before rootNow or warmUp completes see false. exec drains stdout and stderr on daemon
 * Pump threads while waiting with a timeout, and returns everything in a Result whose note field
 * collects semicolon-separated diagnostics.
 */
package com.pribebex.guard.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;

/**
 * 统一的 shell 执行入口。
 *
 * 命令执行优先级(当一种通道不可用时自动降级):
 *   1) Shizuku(首选)：已有 Shizuku 权限时，通过反射调用 Shizuku.newProcess。
 *   2) Root(su 直跑)：Shizuku 缺位/不可用/抛异常时自动降级；探测结果缓存 60 秒。
 *   3) 两者都没有 → 明确返回 ok=false。
 *
 * 结果里的 viaShizuku / viaRoot 字段告知最终走的哪条通道。
 */
public final class Shell {

    private Shell() { }

    /** ---- su 直跑探测(结果缓存 60 秒) ---- */
    private static volatile Boolean sRoot = null;
    /**
     * Time of the last completed probe. Together with sRoot it defines the 60-second cache window.
     */
    private static volatile long sRootCheckedAt = 0L;
    /**
     * Set while a probe started by hasRoot is running, so repeated calls do not start more
     * threads.
     */
    private static volatile boolean sRootChecking = false;

    public static boolean hasRoot() {
        Boolean v = sRoot;
        long now = System.currentTimeMillis();
        // A cached answer younger than 60,000 ms is returned directly.
        if (v != null && (now - sRootCheckedAt) < 60_000L) return v;
        // 后台异步探测，避免阻塞 UI
        if (!sRootChecking) {
            sRootChecking = true;
            new Thread(() -> {
                try { Shell.rootNow(); } catch (Throwable ignored) { }
                sRootChecking = false;
            }, "root-probe").start();
        }
        // An unknown state reads as false. An expired cached answer is still returned while the
        // refresh runs.
        return v != null && v;
    }

    /** 同步探测一次 root(结果会写入缓存)，供需要立即结果的场景用。 */
    public static boolean rootNow() {
        Process p = null;
        boolean ok = false;
        try {
            // Root is confirmed only if `id` prints uid=0 within 1.8 seconds. A timeout, a denied
            // prompt or a failed exec all leave ok false.
            p = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            boolean done = p.waitFor(1800, TimeUnit.MILLISECONDS);
            if (done) {
                String out = readAll(p.getInputStream());
                ok = out != null && out.contains("uid=0");
            }
        } catch (Throwable ignore) {
        } finally {
            if (p != null) try { p.destroy(); } catch (Throwable ignored) { }
        }
        // The cache is written on failure too, so a negative answer also lasts 60 seconds.
        sRoot = ok;
        sRootCheckedAt = System.currentTimeMillis();
        return ok;
    }

    /** 在后台线程预热 root 探测。 */
    public static void warmUp() {
        new Thread(() -> {
            try { Shell.rootNow(); } catch (Throwable ignored) { }
        }, "root-warmup").start();
    }

    /** ---- 通过反射调用 Shizuku.newProcess ---- */
    private static volatile Method sNewProcess = null;

    private static Process newProcessViaShizuku(String[] cmd) {
        try {
            Method m = sNewProcess;
            if (m == null) {
                // The Method is looked up once and cached. setAccessible lets it be invoked even
                // if it is not public.
                m = Shizuku.class.getDeclaredMethod(
                        "newProcess", String[].class, String[].class, String.class);
                m.setAccessible(true);
                sNewProcess = m;
            }
            // Passes the command array, a null environment and a null working directory. Any
            // failure or non-Process result yields null, so exec falls back to root.
            Object proc = m.invoke(null, cmd, null, null);
            if (proc instanceof Process) return (Process) proc;
        } catch (Throwable ignore) { }
        return null;
    }

    /* ======================================================================
     *                              结果结构
     * ====================================================================== */

    public static final class Result {
        public boolean ok;
        /**
         * Stays -1 when no process was started.
         */
        public int code = -1;
        public String out = "";
        public String err = "";
        /** 本次执行经的通道：shizuku / root / none。 */
        public boolean viaShizuku;
        public boolean viaRoot;
        /** 失败/降级时的诊断信息。 */
        public String note = "";

        /**
         * Prefers trimmed stdout and falls back to trimmed stderr when stdout is empty.
         */
        public String all() {
            String o = out == null ? "" : out.trim();
            if (o.isEmpty() && err != null) o = err.trim();
            return o;
        }

        @Override
        public String toString() {
            return (ok ? "ok" : "fail")
                    + " code=" + code
                    + (viaShizuku ? " via=shizuku" : "")
                    + (viaRoot ? " via=root" : "")
                    + (note.isEmpty() ? "" : " note=" + note)
                    + (all().isEmpty() ? "" : " out=" + all());
        }
    }

    private static final class Pump extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        /**
         * Marked as a daemon so a stream that never closes does not keep the VM alive after exec
         * stops waiting for it.
         */
        Pump(InputStream in) { this.in = in; setDaemon(true); }
        @Override public void run() {
            try {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            } catch (Throwable ignore) { }
        }
        String text() {
            // Decodes the bytes as UTF-8 and returns "" if that fails.
            try { return bos.toString("UTF-8"); } catch (Throwable t) { return ""; }
        }
    }

    /* ======================================================================
     *                              执行入口
     * ====================================================================== */

    /**
     * 执行一段 sh 命令。自动按 Shizuku → Root → none 的顺序选通道。
     * @param cmd      shell 命令(会被当 sh -c 的脚本)
     * @param timeoutMs 超时毫秒
     */
    public static Result exec(String cmd, long timeoutMs) {
        Result r = new Result();
        // A null or blank command fails at once without touching either channel.
        if (cmd == null || cmd.trim().isEmpty()) { r.err = "空命令"; r.ok = false; return r; }

        // 1) Shizuku 首选
        boolean shizukuOk = Sz.hasPerm();
        Process p = null;
        if (shizukuOk) {
            try {
                // Wrapping cmd in sh -c lets it use pipes and redirection, and the su path passes
                // it to -c the same way.
                p = newProcessViaShizuku(new String[]{"sh", "-c", cmd});
                if (p != null) { r.viaShizuku = true; }
                else r.note = "shizuku:newProcess-unavailable";
            } catch (Throwable t) {
                r.note = "shizuku:" + t.getClass().getSimpleName();
            }
        }

        // 2) Root 降级
        if (p == null) {
            // hasRoot can return false before the first probe finishes, so early calls without
            // Shizuku fail with no-privilege even on a rooted device.
            if (hasRoot()) {
                try {
                    p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
                    r.viaRoot = true;
                } catch (Throwable t) {
                    r.err = "无法启动 root 进程";
                    r.note = r.note.isEmpty() ? "root-exec-failed" : (r.note + ";root-exec-failed");
                    r.ok = false;
                    return r;
                }
            } else {
                r.err = "无可用特权通道";
                r.note = r.note.isEmpty() ? "no-privilege" : (r.note + ";no-privilege");
                r.ok = false;
                return r;
            }
        }

        try {
            // Both streams are drained concurrently, so a process that fills one pipe buffer
            // cannot stall and run into the timeout.
            Pump outA = new Pump(p.getInputStream());
            Pump errA = new Pump(p.getErrorStream());
            outA.start();
            errA.start();
            boolean done;
            try {
                // Timeouts below 1000 ms are raised to 1000. A timeout of 500 therefore waits one
                // second.
                done = p.waitFor(Math.max(1000, timeoutMs), TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                done = false;
                r.note = r.note.isEmpty() ? "wait-failed" : (r.note + ";wait-failed");
            }
            if (!done) {
                try { p.destroy(); } catch (Throwable ignore) { }
                r.note = r.note.isEmpty() ? "timeout" : (r.note + ";timeout");
            }
            // Each join is bounded to 1.2 seconds, so a stream still open after destroy cannot
            // hang exec.
            try { outA.join(1200); } catch (Throwable ignore) { }
            try { errA.join(1200); } catch (Throwable ignore) { }
            r.out = outA.text();
            r.err = errA.text();
            // exitValue throws if the process has not terminated. In that case the code becomes 0
            // when waitFor reported done, otherwise -1.
            try { r.code = p.exitValue(); } catch (Throwable t) { r.code = done ? 0 : -1; }
            // ok requires both completion within the timeout and exit code 0.
            r.ok = done && r.code == 0;
        } catch (Throwable t) {
            r.err = String.valueOf(t.getMessage());
            r.ok = false;
        } finally {
            if (p != null) try { p.destroy(); } catch (Throwable ignore) { }
        }
        return r;
    }

    public static Result exec(String cmd) { return exec(cmd, 12000); }

    public static Result execRetry(String cmd, int times, long sleepMs) {
        Result r = null;
        // A times value below 1 still runs once. The sleep also follows the last failed attempt.
        for (int i = 0; i < Math.max(1, times); i++) {
            r = exec(cmd);
            if (r.ok) return r;
            try { Thread.sleep(sleepMs); } catch (InterruptedException ignore) { }
        }
        return r == null ? new Result() : r;
    }

    public static String out(String cmd) {
        // Uses an 8-second timeout instead of the 12-second default. Failure is not reported; only
        // trimmed stdout is returned.
        Result r = exec(cmd, 8000);
        return r.out == null ? "" : r.out.trim();
    }

    public static String out(String cmd, long timeout) {
        Result r = exec(cmd, timeout);
        return r.out == null ? "" : r.out.trim();
    }

    /**
     * Called only after waitFor has confirmed the process finished, so the blocking read ends at
     * end of stream.
     */
    private static String readAll(InputStream in) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            return bos.toString("UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }
}
