/*
 * Switches a package's camera, record-audio and external-storage app ops off through Killer.appOp
 * when a qualifying app leaves the foreground, and back on when it returns. onForeground drives
 * the cycle: it keeps the last foreground package in sLastFg, blocks the previous package and
 * restores the new one. sBlocked is the shared record of which packages are currently off.
 * ensureLoaded fills it from Prefs once per process, and persist writes it back after each change,
 * so recover can undo blocks left behind when the process dies. Every public entry point checks
 * Sz.isReady() before touching ops, except restoreAll, which relies on its callers.
 */
package com.pribebex.guard.core;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 【隐私守护】让可疑后台 App 无法偷偷访问摄像头/麦克风/存储。
 *
 * 实现方式：
 *  - App 离开前台时通过 Killer.appOp 禁用其 摄像头/录音/存储 op，回到前台时立即恢复。
 *  - 仅对非系统、不在白名单、且声明了摄像头或录音权限的 App 生效。
 *
 * 持久化：
 *  - 被禁用的包名集合存于 Prefs（privacy_blocked）。
 *  - {@link #recover} 把上次因强杀/重启而未来得及 restore 的 op 放回(防止某 App 永远失去权限)。
 */
public final class PrivacyGuard {

    private PrivacyGuard() { }

    /**
     * block, restore and restoreAll all iterate these three groups, so adding an op name here
     * changes every path together.
     */
    private static final String[] OPS_CAMERA = { "CAMERA" };
    private static final String[] OPS_MIC = { "RECORD_AUDIO" };
    private static final String[] OPS_STORAGE = { "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE" };

    /**
     * Packages whose ops are currently switched off. block, restore and restoreAll change it, and
     * persist mirrors it into Prefs.
     */
    private static final Set<String> sBlocked = new HashSet<>();
    /**
     * Previous foreground package, used to detect a switch. restoreAll clears it so the next event
     * does not block a stale app.
     */
    private static String sLastFg;
    private static boolean sLoaded;
    private static final String SP_KEY = "privacy_blocked";

    /* ======= 持久化(跨进程重启恢复) ======= */

    private static synchronized void ensureLoaded(Context ctx) {
        if (sLoaded) return;
        // The flag is set before the read, so a failing Prefs read is not retried and sBlocked
        // stays empty for the rest of the process.
        sLoaded = true;
        try {
            sBlocked.clear();
            sBlocked.addAll(Prefs.get(ctx).privacyBlocked());
        } catch (Throwable ignored) { }
    }

    private static synchronized void persist(Context ctx) {
        // Prefs receives a new LinkedHashSet built from sBlocked rather than the live set.
        try { Prefs.get(ctx).setPrivacyBlocked(new LinkedHashSet<>(sBlocked)); }
        catch (Throwable ignored) { }
    }

    /** 前台变化时调用。关闭开关时自动 restore 之前禁用的 App。 */
    public static void onForeground(Context ctx, String pkg) {
        if (!Sz.isReady()) return;
        ensureLoaded(ctx);
        // While the switch is off, every foreground event restores whatever is still blocked, so
        // turning the feature off takes effect at the next app switch.
        if (!Prefs.get(ctx).privacyGuard()) {
            // 刚被关掉：把之前禁用的一次性恢复
            if (!sBlocked.isEmpty()) restoreAll(ctx);
            return;
        }
        // Repeated events for the same package are ignored. A null pkg passes through and is
        // stored as sLastFg.
        if (pkg != null && pkg.equals(sLastFg)) return;
        String prev = sLastFg;
        sLastFg = pkg;
        try {
            // 上一个应用失去焦点 → 判断是否需要禁用它的隐私权限
            if (prev != null && !prev.equals(pkg) && shouldProtect(ctx, prev)) {
                block(ctx, prev);
            }
            // 当前应用拿到焦点 → 如果它本来被禁用了权限，立即恢复
            if (pkg != null && sBlocked.contains(pkg)) {
                restore(ctx, pkg);
            }
        } catch (Throwable ignored) { }
    }

    /** 禁掉一个应用的 摄像头/录音/存储 权限。 */
    public static void block(Context ctx, String pkg) {
        // shouldProtect runs first, so whitelisted, system or camera/record-less packages never
        // enter sBlocked.
        if (!shouldProtect(ctx, pkg)) return;
        if (!Sz.isReady()) return;
        ensureLoaded(ctx);
        // An already-blocked package returns here, so incPrivacy counts each block cycle once.
        if (sBlocked.contains(pkg)) return;
        int tried = 0;
        for (String op : OPS_CAMERA) { Killer.appOp(pkg, op, true); tried++; }
        for (String op : OPS_MIC) { Killer.appOp(pkg, op, true); tried++; }
        for (String op : OPS_STORAGE) { Killer.appOp(pkg, op, true); tried++; }
        if (tried > 0) {
            sBlocked.add(pkg);
            persist(ctx);
            try { Prefs.get(ctx).incPrivacy(); } catch (Throwable ignored) { }
        }
    }

    /** 恢复单个应用的 摄像头/录音/存储 权限。 */
    public static void restore(Context ctx, String pkg) {
        if (pkg == null) return;
        if (!Sz.isReady()) return;
        ensureLoaded(ctx);
        for (String op : OPS_CAMERA) Killer.appOp(pkg, op, false);
        for (String op : OPS_MIC) Killer.appOp(pkg, op, false);
        for (String op : OPS_STORAGE) Killer.appOp(pkg, op, false);
        // Ops are reset even when pkg was not recorded. Only an actual removal triggers a Prefs
        // write.
        if (sBlocked.remove(pkg)) persist(ctx);
    }

    /** 重新启用全部受控应用的权限。 */
    public static void restoreAll(Context ctx) {
        ensureLoaded(ctx);
        // Iterates over a copy because sBlocked is cleared right after the loop.
        for (String pkg : new HashSet<>(sBlocked)) {
            if (pkg == null) continue;
            for (String op : OPS_CAMERA) Killer.appOp(pkg, op, false);
            for (String op : OPS_MIC) Killer.appOp(pkg, op, false);
            for (String op : OPS_STORAGE) Killer.appOp(pkg, op, false);
        }
        sBlocked.clear();
        sLastFg = null;
        persist(ctx);
    }

    /**
     * 把上次因意外强杀/重启而没来得及 restore 的 op 放回。
     * 避免某些 App 永远丢失 摄像头/麦克风 权限。Shizuku 未就绪时不做处理。
     */
    public static void recover(Context ctx) {
        ensureLoaded(ctx);
        // The empty check comes first, so a start with nothing persisted does nothing. When Sz is
        // not ready, the persisted set is kept for a later call.
        if (sBlocked.isEmpty()) return;
        if (!Sz.isReady()) return;
        restoreAll(ctx);
    }

    /** 已被守护禁用权限的应用数量。 */
    public static int protectedCount() { return sBlocked.size(); }

    /** 当前被禁用的包名集合快照。 */
    public static Set<String> currentlyBlocked() {
        // Callers get a copy, so iterating it is unaffected by later blocks or restores.
        return new LinkedHashSet<>(sBlocked);
    }

    private static boolean shouldProtect(Context ctx, String pkg) {
        if (pkg == null) return false;
        if (Apps.SELF.equals(pkg)) return false;
        if (Whitelist.isWhitelisted(ctx, pkg)) return false;
        Apps.Entry e = Apps.find(ctx, pkg);
        if (e == null) return false;
        if (e.system) return false;                  // 系统应用不动
        // 只处理有摄像头/录音权限声明的 App
        return e.hasCamera || e.hasRecord;
    }

    /** 某包是否被授权了指定权限(用于精细化判断)。 */
    public static boolean hasPerm(Context ctx, String pkg, String perm) {
        // Any thrown error is reported as not granted.
        try {
            return ctx.getPackageManager().checkPermission(perm, pkg)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) { return false; }
    }
}
