/*
 * Builds a cached list of installed packages with labels, icons, install and version data, and
 * flags for sensitive capabilities. It then joins that list with a one-shot ps listing and recent
 * usage events to report which apps are running and which is in front. installed() is the single
 * source: find, runningPids and runningList all read through it, so they share its 20-second cache
 * and synchronized rebuild. The cached Entry objects are shared, and runningList writes running
 * and pids straight onto them. invalidate() clears the cache so the next read rebuilds it.
 */
package com.pribebex.guard.core;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 已安装应用清单（含系统/用户区分、敏感权限）+ 运行态快结构。
 * 运行态靠一次 ps + UsageStatsManager.queryEvents 即查，无后台轮询。
 */
public final class Apps {

    public static final String SELF = "com.pribebex.guard";

    private Apps() { }

    /** 单应用运行态与敏感权限快结构。 */
    public static final class Entry {
        public String pkg;
        public String label;
        public Drawable icon;
        public boolean system;        // 系统预装/更新包
        /**
         * running and pids stay false and 0 from installed(); only runningList sets them.
         */
        public boolean running;       // ps 判定为运行中
        public int pids = 0;          // 进程数
        public long size;
        // 首次安装时间戳；0=未取到
        public long firstInstall = 0;
        public long lastUpdate = 0;
        // 是否开启了无障碍（AccessibilityService）
        public boolean a11yEnabled = false;
        public String versionName = ""; // 包版本号

        public boolean hasRecord;     // RECORD_AUDIO（录音）
        public boolean hasCamera;     // CAMERA（摄影）
        public boolean hasSms;        // SEND_SMS / RECEIVE_SMS（短信）
        public boolean hasAdmin;      // 设备管理员
        public boolean hasA11y;       // 无障碍服务
        public boolean hasOverlay;    // 悬浮窗
    }

    /**
     * installed() returns this same list object to callers, so a caller that modifies it also
     * modifies the cache.
     */
    private static List<Entry> sCache;
    // 缓存节拍：20s 内复用，避免每次刷新都踩一遍 PackageManager
    private static long sCacheAt;
    private static final long CACHE_TTL_MS = 20_000L;

    /** 缓存优先（< 20s）。 */
    public static List<Entry> installed(Context ctx) { return installed(ctx, false); }

    /** 全量包信息：用户+系统，读各敏感权限等元信息。force=true 绕过缓存。 */
    public static synchronized List<Entry> installed(Context ctx, boolean force) {
        long now = System.currentTimeMillis();
        // Example: a list built at now=100000 is reused by a call at 119999 (gap 19999 < 20000)
        // and rebuilt at 120000. A null cache or force=true always rebuilds.
        if (!force && sCache != null && (now - sCacheAt) < CACHE_TTL_MS) return sCache;

        Context app = ctx.getApplicationContext();
        PackageManager pm = app.getPackageManager();
        List<Entry> out = new ArrayList<>();
        List<ApplicationInfo> infos;
        try {
            infos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Throwable t) {
            // The empty result is still stored as the cache below, so it is served for the next 20
            // s.
            infos = Collections.emptyList();
        }
        for (ApplicationInfo ai : infos) {
            // The per-package catch drops only the package that threw; the rest of the scan
            // continues.
            try {
                Entry e = new Entry();
                e.pkg = ai.packageName;
                e.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                e.label = String.valueOf(ai.loadLabel(pm));
                e.icon = ai.loadIcon(pm);
                // A null sourceDir gives 0 without querying the package.
                e.firstInstall = ai.sourceDir == null ? 0 : firstInstall(pm, ai.packageName);
                e.versionName = versionOf(pm, ai.packageName);

                String[] perms = null;
                try {
                    // A failed lookup leaves perms null, so every permission flag below stays
                    // false.
                    perms = pm.getPackageInfo(ai.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                } catch (Throwable ignored) { }
                Set<String> ps = new HashSet<>();
                if (perms != null) Collections.addAll(ps, perms);
                e.hasRecord = ps.contains("android.permission.RECORD_AUDIO");
                e.hasCamera = ps.contains("android.permission.CAMERA");
                e.hasSms    = ps.contains("android.permission.SEND_SMS")
                        || ps.contains("android.permission.RECEIVE_SMS");

                // hasAdmin and hasA11y only say that a component is declared; whether
                // accessibility is actually switched on goes into a11yEnabled below.
                e.hasAdmin = hasReceiverAction(pm, ai.packageName, "android.app.action.DEVICE_ADMIN_ENABLED");
                e.hasA11y = hasA11yService(pm, ai.packageName);
                e.hasOverlay = ps.contains("android.permission.SYSTEM_ALERT_WINDOW");
                out.add(e);
            } catch (Throwable ignored) { }
        }
        // 已启用的无障碍服务包名集合；取不到则不标记
        HashSet<String> a11y = null;
        // If the call throws, a11y stays null and every a11yEnabled keeps its default false.
        try { a11y = new HashSet<>(Sz.enabledA11yPackages(app)); } catch (Throwable ignored) { }
        if (a11y != null) for (Entry e : out) e.a11yEnabled = a11y.contains(e.pkg);
        // 用户在前 → 系统；同组按标签排序
        Collections.sort(out, (a, b) -> a.system != b.system
                ? (a.system ? 1 : -1)
                : String.valueOf(a.label).compareTo(String.valueOf(b.label)));
        sCache = out;
        sCacheAt = now;
        return out;
    }

    // 无障碍服务：查该包是否声明了 AccessibilityService
    private static boolean hasA11yService(PackageManager pm, String pkg) {
        try {
            Intent in = new Intent("android.accessibilityservice.AccessibilityService").setPackage(pkg);
            List<ResolveInfo> rs = pm.queryIntentServices(in, 0);
            return rs != null && !rs.isEmpty();
        } catch (Throwable e) { return false; }
    }

    // 查该包是否有接收指定广播 action 的接收器（如设备管理员 DEVICE_ADMIN_ENABLED）
    private static boolean hasReceiverAction(PackageManager pm, String pkg, String action) {
        try {
            Intent in = new Intent(action).setPackage(pkg);
            List<ResolveInfo> rs = pm.queryBroadcastReceivers(in, 0);
            return rs != null && !rs.isEmpty();
        } catch (Throwable e) { return false; }
    }

    // 首装时间；取不到 → 0
    private static long firstInstall(PackageManager pm, String pkg) {
        try { return pm.getPackageInfo(pkg, 0).firstInstallTime; } catch (Throwable t) { return 0; }
    }

    /** 应用版本名；取不到 → 空串。 */
    private static String versionOf(PackageManager pm, String pkg) {
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Throwable t) { return ""; }
    }

    /** 单包快结构查询：无则 null。 */
    public static Entry find(Context ctx, String pkg) {
        // A linear scan of the cached list; it may trigger a rebuild, and a null pkg simply finds
        // nothing.
        for (Entry e : installed(ctx)) if (e.pkg.equals(pkg)) return e;
        return null;
    }

    // ───────── 轻量进程态（一次 shell ps，非轮询）─────────

    /** 一次 shell ps，统计各已装包的进程数（包名 → 进程数）。 */
    public static Map<String, Integer> runningPids(Context ctx) {
        Map<String, Integer> map = new HashMap<>();
        // Tries ps -A first and falls back to plain ps only when the first command fails; stderr
        // is discarded.
        String out = Shell.out("ps -A -o PID,NAME 2>/dev/null || ps -o PID,NAME 2>/dev/null");
        if (out.isEmpty()) return map;
        // The header row's NAME is not an installed package, so the filter below drops it.
        String[] lines = out.split("\n");
        Set<String> installed = new HashSet<>();
        for (Entry e : installed(ctx)) installed.add(e.pkg);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // 包名进程名常是 "pkg" 或 "pkg:remote"，裁掉冒号后缀再比
            String[] sp = line.split("\\s+");
            if (sp.length < 2) continue;
            // The process name is taken as the last column. Example: "1234 com.foo:remote" counts
            // as com.foo=1, and a later "1250 com.foo" raises it to 2.
            String name = sp[sp.length - 1];
            if (name.contains(":")) name = name.substring(0, name.indexOf(':'));
            if (!installed.contains(name)) continue;
            Integer c = map.get(name);
            map.put(name, c == null ? 1 : c + 1);
        }
        return map;
    }

    /**
     * Each call runs a full ps and may rebuild the app list, so avoid calling it in loops.
     */
    public static boolean isRunning(Context ctx, String pkg) {
        Map<String, Integer> m = runningPids(ctx);
        return m.containsKey(pkg);
    }

    // 前台应用（最近 1 分钟 UsageEvents 中最新一次移到前台的包）。未授权或系统不可用 → null。
    public static String foreground(Context ctx) {
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return null;
            long now = System.currentTimeMillis();
            // Only the last 60 s are read; an app that came to the front earlier and stayed there
            // produces no event, so the result is null.
            UsageEvents ue = usm.queryEvents(now - 60_000, now);
            if (ue == null) return null;
            UsageEvents.Event ev = new UsageEvents.Event();
            String top = null; long newest = 0;
            // 取最近一次进入前台（MOVE_TO_FOREGROUND）的包 → 即当前前台
            while (ue.hasNextEvent()) {
                ue.getNextEvent(ev);
                int t = ev.getEventType();
                if (t == UsageEvents.Event.MOVE_TO_FOREGROUND
                        || t == UsageEvents.Event.ACTIVITY_RESUMED) {
                    // With >=, an event with an equal timestamp that is read later replaces the
                    // earlier one.
                    if (ev.getTimeStamp() >= newest) { newest = ev.getTimeStamp(); top = ev.getPackageName(); }
                }
            }
            return top;
        } catch (Throwable t) { return null; }
    }

    /** 列出在运行的已装应用；用一次轻量 ps 判存活，UsageStats 判前台。 */
    public static List<Entry> runningList(Context ctx) {
        Map<String, Integer> pids = runningPids(ctx);
        String fg = foreground(ctx);
        List<Entry> out = new ArrayList<>();
        for (Entry e : installed(ctx)) {
            Integer c = pids.get(e.pkg);
            // Only packages with a positive process count are kept.
            if (c == null || c <= 0) continue;
            e.running = true;
            e.pids = c;
            out.add(e);
        }
        // 前台优先，再无障碍，再按标签
        Collections.sort(out, (a, b) -> {
            boolean fa = a.pkg.equals(fg), fb = b.pkg.equals(fg);
            if (fa != fb) return fa ? -1 : 1;
            if (a.hasA11y != b.hasA11y) return a.hasA11y ? -1 : 1;
            return String.valueOf(a.label).compareTo(String.valueOf(b.label));
        });
        return out;
    }

    // 清除缓存，下轮 installed() 重新查询
    public static void invalidate() { sCache = null; }
}
