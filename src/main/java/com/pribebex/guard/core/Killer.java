/*
 * Stops, strips and uninstalls apps through Shell (Shizuku, else root). kill force-stops a package
 * over a few rounds until ps no longer lists it, and counts each successful stop as a block.
 * clearA11yAndOverlay takes a package's accessibility services out of the secure setting and
 * denies its overlay op; killA11yHolders and killAll apply these to every package that holds an
 * enabled accessibility service or runs, skipping this app and whitelisted (and so system) ones.
 */
package com.pribebex.guard.core;

import android.content.Context;

import com.pribebex.guard.App;

import java.util.LinkedHashSet;
import java.util.Set;

/** 强制停止 / 摘除权限 / 停用 / 卸载。 */
public final class Killer {

    private Killer() { }

    public static final class Result {
        public boolean success;
    }

    /** 多轮 am force-stop，直到进程不在（命令没跑通不算）；成功计一次拦截。 */
    public static Result kill(Context ctx, String pkg) {
        Result r = new Result();
        for (int round = 0; round < 3 && !r.success; round++) {
            r.success = Shell.execRetry("am force-stop " + pkg, 2, 150).ok && !isAlive(pkg);
        }
        if (r.success) Prefs.get(ctx).incBlocks();
        return r;
    }

    /** ps 里是否还有该包（含 pkg:xxx 子进程）。 */
    public static boolean isAlive(String pkg) {
        return Apps.isRunning(App.get(), pkg);
    }

    /** 从已启用无障碍中摘掉该包的服务，并拒绝其悬浮窗。 */
    public static void clearA11yAndOverlay(Context ctx, String pkg) {
        String cur = Shell.out("settings get secure enabled_accessibility_services");
        StringBuilder keep = new StringBuilder();
        for (String s : cur.split(":")) {
            if (s.isEmpty() || s.equals("null") || s.startsWith(pkg + "/")) continue;
            if (keep.length() > 0) keep.append(':');
            keep.append(s);
        }
        if (!keep.toString().equals(cur)) {
            Shell.exec("settings put secure enabled_accessibility_services '" + keep + "'");
        }
        Shell.exec("appops set " + pkg + " SYSTEM_ALERT_WINDOW deny");
    }

    /** 处置所有持有已启用无障碍服务的非白名单应用，外加 extra。 */
    public static void killA11yHolders(Context ctx, Set<String> extra) {
        Set<String> targets = new LinkedHashSet<>();
        for (String p : Sz.enabledA11yPackages(ctx)) {
            if (!Whitelist.isWhitelisted(ctx, p)) targets.add(p);
        }
        if (extra != null) targets.addAll(extra);
        for (String p : targets) {
            clearA11yAndOverlay(ctx, p);
            kill(ctx, p);
        }
    }

    /** 停掉全部运行中的非白名单应用（外加 extra）；escalate 时停不掉就停用。返回停止个数。 */
    public static int killAll(Context ctx, Set<String> extra, boolean escalate) {
        Set<String> targets = new LinkedHashSet<>();
        for (String p : Apps.runningPids(ctx).keySet()) {
            if (!Whitelist.isWhitelisted(ctx, p)) targets.add(p);
        }
        if (extra != null) targets.addAll(extra);
        int n = 0;
        for (String p : targets) {
            boolean stopped = kill(ctx, p).success;
            if (!stopped && escalate) {
                Shell.exec("pm disable-user --user 0 " + p);
                stopped = !isAlive(p);
            }
            if (stopped) n++;
        }
        return n;
    }

    /** pm uninstall --user 0；pm 回答 Success 即成功。 */
    public static boolean uninstall(Context ctx, String pkg) {
        return Shell.exec("pm uninstall --user 0 " + pkg).all().contains("Success");
    }

    /** appops set：off → ignore，否则 allow。 */
    public static void appOp(String pkg, String op, boolean off) {
        Shell.exec("appops set " + pkg + " " + op + (off ? " ignore" : " allow"));
    }
}
