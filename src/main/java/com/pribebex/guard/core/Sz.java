/*
 * Reports the state of the Shizuku or Sui privileged service and asks for its permission, and also
 * checks a few ordinary system permissions. Each query wraps its library or framework call in
 * try/catch and returns a fixed fallback when the call throws. init() registers Shizuku binder and
 * permission callbacks once; each callback calls fire(), which passes the change to every
 * registered Listener on the main thread. state() reduces binder liveness, permission and service
 * version to one ST_ code, and stateText/stateHint turn that code into display text. request() and
 * launchManager() form the permission flow, falling back to opening a manager app.
 */
package com.pribebex.guard.core;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rikka.shizuku.Shizuku;
import rikka.sui.Sui;

/**
 * Shizuku 统一状态入口：服务存活、授权、版本查询与授权申请，
 * 以及若干系统权限（无障碍 / 悬浮窗 / 使用情况 / 通知）的状态查询。
 * 所有运行时查询均 try-catch，服务异常时返回安全默认值。
 */
public final class Sz {

    /**
     * Request code passed to Shizuku.requestPermission; the result listener registered in init
     * ignores the code it receives, so any permission result triggers fire().
     */
    public static final int REQ_CODE = 23057;
    public static final String SHIZUKU_PKG = "moe.shizuku.privileged.api";
    public static final String SUI_PKG = "me.weishu.kernelsu";

    /**
     * Codes returned by state(); stateText and stateHint send ST_NOT_INSTALLED and any unknown
     * value to their default branch.
     */
    public static final int ST_OK = 0;
    public static final int ST_NOT_INSTALLED = 1;
    public static final int ST_NOT_RUNNING = 2;
    public static final int ST_NO_PERM = 3;
    public static final int ST_OLD_VERSION = 4;

    public interface Listener { void onSzStateChanged(); }

    /**
     * Copy-on-write lets fire() iterate while a listener registers or unregisters from inside its
     * own callback, without ConcurrentModificationException.
     */
    private static final List<Listener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Cached application context, set by init; requestPermission does nothing until init has
     * received a non-null context.
     */
    private static Context sApp;
    /**
     * Set before the callbacks are registered, so a later init call only refreshes sApp and never
     * adds duplicate Shizuku listeners.
     */
    private static boolean sInit = false;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Sz() {}

    /** 注册状态监听（重复注册会被忽略）。 */
    public static void register(Listener l) { if (l != null && !sListeners.contains(l)) sListeners.add(l); }
    public static void unregister(Listener l) { sListeners.remove(l); }

    /** 对常用调用点提供的便捷服务态查询。 */
    public static boolean running() { return binderAlive(); }
    public static boolean permitted() { return hasPerm(); }

    private static void fire() {
        // Each listener runs in its own try block, so one listener that throws does not stop the
        // rest from being notified.
        Runnable r = () -> { for (Listener l : sListeners) { try { l.onSzStateChanged(); } catch (Throwable ignored) {} } };
        // On the main thread listeners run synchronously before fire returns; from any other
        // thread they are posted and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
    }

    /**
     * 初始化并全局只注册一次 Shizuku 核心回调。
     * 状态更新由 fire() 统一派发给所有 Listener。
     */
    public static void init(Context ctx) {
        // sApp is refreshed on every call, even after the callbacks are registered, and holds the
        // application context rather than the caller's context.
        if (ctx != null) sApp = ctx.getApplicationContext();
        if (sInit) return; sInit = true;
        // The sticky variant also delivers the callback if the binder arrived before registration,
        // so listeners get an initial notification.
        try { Shizuku.addBinderReceivedListenerSticky(new Shizuku.OnBinderReceivedListener() {
            @Override public void onBinderReceived() { fire(); } }); } catch (Throwable ignored) {}
        try { Shizuku.addBinderDeadListener(new Shizuku.OnBinderDeadListener() {
            @Override public void onBinderDead() { fire(); } }); } catch (Throwable ignored) {}
        try { Shizuku.addRequestPermissionResultListener(new Shizuku.OnRequestPermissionResultListener() {
            @Override public void onRequestPermissionResult(int requestCode, int grantResult) { fire(); } }); } catch (Throwable ignored) {}
    }

    // ====================== 基础运行时查询 ======================

    /** 是否安装 Shizuku 或 KernelSU 管理器（两个包都不存在即返回 false）。 */
    public static boolean installed(Context ctx) {
        if (ctx == null) return false;
        PackageManager pm = ctx.getPackageManager();
        for (String p : new String[]{SHIZUKU_PKG, SUI_PKG}) {
            try { pm.getPackageInfo(p, 0); return true; } catch (Throwable ignored) {}
        }
        return false;
    }

    /** 当前是否是 Sui 实现。 */
    public static boolean isSui() { try { return Sui.isSui(); } catch (Throwable t) { return false; } }

    /** binder 是否存活（服务进程在线）。 */
    public static boolean binderAlive() { try { return Shizuku.pingBinder(); } catch (Throwable t) { return false; } }

    /** 是否已授予权限（v11+ 用 checkSelfPermission；pre-v11 已过时，视为未授权）。 */
    public static boolean hasPerm() {
        try {
            // Returns false when the binder is dead, without asking the service for permission.
            if (!binderAlive()) return false;
            try {
                // If isPreV11 throws, the exception is swallowed and the normal
                // checkSelfPermission path decides.
                if (Shizuku.isPreV11()) return false;
            } catch (Throwable ignored) {}
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    /** 是否可用于执行提权命令（Shizuku/Sui 授权 或 root）。 */
    public static boolean isReady() { return hasPerm() || Shell.hasRoot(); }

    /** 服务侧进程 UID；未授权时为 -1。 */
    public static int uid() { try { return hasPerm() ? Shizuku.getUid() : -1; } catch (Throwable t) { return -1; } }

    /** Shizuku 服务版本；binder 不在线时为 -1，< 11 已过时。 */
    public static int serviceVersion() { try { return binderAlive() ? Shizuku.getVersion() : -1; } catch (Throwable t) { return -1; } }

    // ====================== 状态机 ======================

    /** 统一状态机：基于 binder 存活 / 权限 / 版本。 */
    public static int state(Context ctx) {
        // Order matters: permission is checked first, then liveness, then version. Example: binder
        // alive, not granted, getVersion returns 10 → ST_OLD_VERSION; getVersion throws → -1 →
        // ST_NO_PERM.
        if (hasPerm()) return ST_OK;
        if (!binderAlive()) return installed(ctx) ? ST_NOT_RUNNING : ST_NOT_INSTALLED;
        int v = serviceVersion();
        // v > 0 excludes the -1 that serviceVersion returns on failure, so an unreadable version
        // is reported as ST_NO_PERM and not as outdated.
        if (v > 0 && v < 11) return ST_OLD_VERSION;
        return ST_NO_PERM; // 服务在线但无权限
    }

    /** 状态中文名。 */
    public static String stateText(Context ctx) {
        // state() is recomputed on every call, so stateText and stateHint called one after the
        // other can disagree if the service changes between them.
        switch (state(ctx)) {
            case ST_OK: return "已授权";
            case ST_NO_PERM: return "未授权";
            case ST_NOT_RUNNING: return "服务未运行";
            case ST_OLD_VERSION: return "Shizuku 版本过旧";
            default: return "未安装";
        }
    }

    /** 操作建议文案。 */
    public static String stateHint(Context ctx) {
        switch (state(ctx)) {
            case ST_OK: return "系统级执行通道已就绪";
            case ST_NO_PERM: return "点下方按钮，在弹窗里选择「允许」";
            case ST_NOT_RUNNING: return "请打开 Shizuku，点「启动服务」";
            case ST_OLD_VERSION: return "请升级 Shizuku 到 11 以上版本";
            default: return "请先安装 Shizuku 并启动服务";
        }
    }

    /** 用户拒绝后是否应展示授权说明。 */
    public static boolean shouldShowRationale() {
        // Returns false when the binder is down, since the rationale query needs the service.
        try { return binderAlive() && Shizuku.shouldShowRequestPermissionRationale(); }
        catch (Throwable t) { return false; }
    }

    /** 使用 init() 缓存的应用上下文直接发起授权。 */
    public static void requestPermission() { if (sApp != null) request(sApp); }

    // ====================== 授权 ======================

    /** 向 Shizuku/Sui 服务发起权限申请，弹出授权对话框。 */
    public static void request(Context ctx) {
        if (ctx == null) return;
        // Ensures the result listener is registered, so the dialog's outcome reaches listeners
        // through fire().
        init(ctx);
        // Shizuku permission calls are made on the main thread; from any other thread this
        // re-posts itself with the same context and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(() -> request(ctx)); return; }
        try {
            // Without a live binder no dialog can be shown, so the manager app is opened instead.
            if (!binderAlive()) { launchManager(ctx); return; }
            // Already granted: no dialog is shown, but listeners are still notified so callers
            // refresh.
            if (hasPerm()) { fire(); return; }
            try {
                Shizuku.requestPermission(REQ_CODE); // 弹 Shizuku/Sui 授权框
            } catch (Throwable e) {
                launchManager(ctx); // 请求失败 → 回退管理器授权
            }
        } catch (Throwable t) { launchManager(ctx); }
    }

    /** 拉起管理器作为兜底（优先 Shizuku 包名，其次 KernelSU 包名，再退到发布页）。 */
    public static void launchManager(Context ctx) {
        if (ctx == null) return;
        // Tries SHIZUKU_PKG first, then SUI_PKG; the first package with a launch intent is
        // started. NEW_TASK is added because ctx may be an application context.
        for (String pkg : new String[]{SHIZUKU_PKG, SUI_PKG}) {
            try {
                Intent it = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                if (it != null) {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(it);
                    return;
                }
            } catch (Throwable ignored) {}
        }
        // Neither manager is launchable: opens the download page in a viewer; if no app handles
        // it, the failure is swallowed.
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/download/"));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Throwable ignored) {}
    }

    // ====================== 其他查询 ======================

    /** 是否安装标准 Shizuku 管理器。 */
    public static boolean shizukuInstalled(Context ctx) {
        // Unlike installed(), checks only SHIZUKU_PKG; a null ctx throws inside the try and yields
        // false.
        try { ctx.getPackageManager().getPackageInfo(SHIZUKU_PKG, 0); return true; } catch (Throwable t) { return false; }
    }

    /** 本应用的无障碍服务是否已开启。 */
    public static boolean accessibilityOn(Context ctx) {
        try {
            AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null) return false;
            // Matches on package name only, so any enabled accessibility service from this app's
            // package counts as on.
            for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                if (info.getResolveInfo() != null && info.getResolveInfo().serviceInfo != null
                        && ctx.getPackageName().equals(info.getResolveInfo().serviceInfo.packageName)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 获取当前所有已启用的无障碍服务的包名列表（去重，不含 null）。
     */
    public static List<String> enabledA11yPackages(Context ctx) {
        List<String> r = new ArrayList<>();
        try {
            AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null) return r;
            for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                if (info.getResolveInfo() != null && info.getResolveInfo().serviceInfo != null) {
                    String pkg = info.getResolveInfo().serviceInfo.packageName;
                    // Packages are deduplicated with a linear contains check and kept in the order
                    // the system lists the services.
                    if (pkg != null && !r.contains(pkg)) r.add(pkg);
                }
            }
        } catch (Throwable ignored) {}
        return r;
    }

    /** 是否允许悬浮窗（叠加层权限）。 */
    public static boolean overlayAllowed(Context ctx) {
        try { return Settings.canDrawOverlays(ctx); } catch (Throwable t) { return false; }
    }

    /** 是否允许使用情况访问（UsageStats）。 */
    public static boolean usageAllowed(Context ctx) {
        try {
            AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) return false;
            // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all give false.
            return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) { return false; }
    }

    /** 通知总开关。 */
    public static boolean notifAllowed(Context ctx) {
        // Unlike the other checks, a thrown exception here yields true, while a null
        // NotificationManager yields false.
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            return nm.areNotificationsEnabled();
        } catch (Throwable t) { return true; }
    }

}
