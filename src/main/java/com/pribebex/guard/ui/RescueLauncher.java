/*
 * Routes rescue and block requests to the screen, first through RescueOverlay and, when that
 * cannot show, by starting RescueActivity with the reason, package and label as extras. If the
 * start throws or the process is not visible right after the start request, the same intent is
 * posted as a high-importance full-screen-intent notification. The public entry points differ only
 * in the extras they pass, and all share the private open path, which always runs on the main
 * thread.
 */
package com.pribebex.guard.ui;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Prefs;

/**
 * 拉起救机/拦截页的统一入口。
 *
 * <p>优先用屏内覆盖当场盖在当前屏之上；覆盖盖不住时退而打开 RescueActivity，
 * 仍未能显示则发全屏意图通知。</p>
 */
public final class RescueLauncher {

    /**
     * Extra keys for the RescueActivity intent; open puts each one only when its value is
     * non-null, so a missing key stands for null.
     */
    public static final String EXTRA_REASON  = "reason";
    public static final String EXTRA_BLOCK_PKG   = "block_pkg";
    public static final String EXTRA_BLOCK_LABEL = "block_label";

    /**
     * Notification channel id; postFullScreen creates the channel under this id again on every
     * post before notifying.
     */
    public static final String CH_RESCUE = "xx_guard_rescue";

    private RescueLauncher() {}

    /** 通用入口。 */
    public static void showRescue(final Context c, final String reason) {
        // The counter is bumped before any display attempt, so it counts requests, not successful
        // displays; a Prefs failure must not stop the rescue.
        try { Prefs.get(c).incRescue(); } catch (Throwable ignored) {}
        //屏内覆盖当场弹；盖不住时退回打开 RescueActivity
        RescueOverlay.showRescue(c, reason, new Runnable() {
            @Override public void run() { open(c, reason, null, null); }
        });
    }

    /** 拦截类：带目标包名/名称，方便用户直接操作该应用。 */
    public static void showBlock(final Context c, final String pkg,
                                 final String label, final String reason) {
        // Unlike showRescue, this path leaves the Prefs counter alone.
        RescueOverlay.showBlock(c, pkg, label, reason, new Runnable() {
            @Override public void run() { open(c, reason, pkg, label); }
        });
    }

    /** 锁机拦截：把是否已强制停止并入原因；有包名走拦截页，否则走救机页。 */
    public static void showLockBlock(Context c, String pkg, String reason, boolean killed) {
        // Example: reason null and killed true give 检测到锁机行为（已强制停止）; a null or empty pkg then goes
        // to showRescue, otherwise the block page gets a null label.
        String r = reason != null ? reason : "检测到锁机行为";
        if (killed) r += "（已强制停止）";
        if (pkg == null || pkg.isEmpty()) { showRescue(c, r); return; }
        showBlock(c, pkg, null, r);
    }

    private static void open(Context c, String reason, String pkg, String label) {
        //可能从后台线程调用，统一切到主线程再处理。
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters open on the main looper with the same arguments; the caller returns at
            // once and learns nothing about whether the page appeared.
            new Handler(Looper.getMainLooper()).post(() -> open(c, reason, pkg, label));
            return;
        }
        Intent i = new Intent(c, RescueActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (reason != null) i.putExtra(EXTRA_REASON, reason);
        if (pkg != null)    i.putExtra(EXTRA_BLOCK_PKG, pkg);
        if (label != null)  i.putExtra(EXTRA_BLOCK_LABEL, label);

        boolean started = false;
        try { c.startActivity(i); started = true; } catch (Throwable ignored) {}

        //兜底：若未能盖到顶层，发全屏意图通知，给用户点击入口。
        if (!started || !selfVisible(c)) postFullScreen(c, i, pkg == null ? "救机模式" : "已拦截可疑应用");
    }

    /** 本应用进程是否处于前台可见状态。 */
    private static boolean selfVisible(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                // Only the process named exactly com.pribebex.guard counts; lower importance
                // values are more foreground, so both foreground and visible return true.
                if (Apps.SELF.equals(p.processName))
                    return p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static void postFullScreen(Context c, Intent intent, String title) {
        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CH_RESCUE, "救机与拦截提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setShowBadge(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
            // Request code 1000 with FLAG_UPDATE_CURRENT and notify id 1001 are fixed, so a later
            // post replaces the earlier intent's extras and notification.
            PendingIntent pi = PendingIntent.getActivity(c, 1000, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(c, CH_RESCUE);
            b.setSmallIcon(android.R.drawable.stat_sys_warning)
             .setContentTitle(title).setContentText("点一下打开处理界面")
             .setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
             .setCategory(Notification.CATEGORY_CALL)
             .setContentIntent(pi).setFullScreenIntent(pi, true);
            nm.notify(1001, b.build());
        } catch (Throwable ignored) {}
    }
}
