/*
 * Keeps at most one full-screen overlay window, held in static fields, and builds its content
 * through a factory whose panel gets hide as its close callback. show checks availability, moves
 * to the main thread when needed and runs the caller's fallback whenever the window cannot be
 * added. showNow always removes the previous window first, then adds the new one and records the
 * WindowManager, view and host that hideNow later uses to remove it.
 */
package com.pribebex.guard.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pribebex.guard.service.XAccessibility;

/**
 * 屏内覆盖:把拦截页/救机页当场画在正在看的屏幕之上。
 *
 * <p>有无障碍服务的窗口 Context 时用 TYPE_ACCESSIBILITY_OVERLAY 覆盖;否则降级成系统悬浮窗
 * (TYPE_APPLICATION_OVERLAY,需悬浮窗权限)。都不可用时返回 false,由上层兜底。</p>
 *
 * <p>本类只做窗口管理(建/拆),面板内容由 {@link BlockPanel}/{@link RescuePanel}(视图工厂)提供。</p>
 */
public final class RescueOverlay {

    private RescueOverlay() {}

    /**
     * Shared by showNow and hideNow, which both run on the main thread; a non-null sView is what
     * showing reports.
     */
    private static WindowManager sWm;
    private static View          sView;
    //展示时所用的 Context(无障碍服务的窗口 Context 或应用 Context)。
    private static Context       sHost;

    /** 能否在屏内覆盖展示:有无障碍窗口 Context,或有悬浮窗权限(降级用)。 */
    public static boolean available(Context context) {
        // The accessibility window context is checked first; without it overlay permission
        // decides, and an exception from that check counts as unavailable.
        if (XAccessibility.windowContext() != null) return true;
        try { return Settings.canDrawOverlays(context); } catch (Throwable t) { return false; }
    }

    /** 当面覆盖展示一个救机页面。 */
    public static boolean showRescue(Context context, String reason) {
        return show(context, () -> RescuePanel.build(context, reason, RescueOverlay::hide), null);
    }

    /** 当面覆盖展示一个拦截处置页。 */
    public static boolean showBlock(Context context, String pkg, String label, String reason) {
        return show(context, () -> BlockPanel.build(context, pkg, label, reason, RescueOverlay::hide, null), null);
    }

    /** 同 {@link #showRescue}，屏内盖不住时回调 {@code fallback}。 */
    public static boolean showRescue(Context context, String reason, Runnable fallback) {
        return show(context, () -> RescuePanel.build(context, reason, RescueOverlay::hide), fallback);
    }

    /** 同 {@link #showBlock}，屏内盖不住时回调 {@code fallback}。 */
    public static boolean showBlock(Context context, String pkg, String label, String reason,
                                    Runnable fallback) {
        return show(context, () -> BlockPanel.build(context, pkg, label, reason, RescueOverlay::hide, null), fallback);
    }

    /**
     * Deferring creation lets the panel be built on the main thread, after the old window is
     * removed, and only when an overlay can be shown.
     */
    private interface ViewFactory { View create(); }

    private static boolean show(final Context context, final ViewFactory factory, final Runnable fallback) {
        // When unavailable, the fallback runs synchronously on the caller's thread and false is
        // returned; a throwing fallback is swallowed.
        if (!available(context)) {
            if (fallback != null) {
                try { fallback.run(); } catch (Throwable ignored) {}
            }
            return false;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the outcome is unknown, so true is returned and a failed showNow
            // triggers the fallback later on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!showNow(context, factory) && fallback != null) {
                    try { fallback.run(); } catch (Throwable ignored) {}
                }
            });
            return true;      //异步转交主线程，先按成功返回（失败走上面的 fallback）
        }
        boolean ok = showNow(context, factory);
        if (!ok && fallback != null) {
            try { fallback.run(); } catch (Throwable ignored) {}
        }
        return ok;
    }

    private static boolean showNow(Context context, ViewFactory factory) {
        try {
            // Removing the old window first keeps a single overlay; if a later step fails, the
            // previous one is already gone and nothing replaces it.
            hideNow();
            Context host = XAccessibility.windowContext();
            boolean fromA11y = host != null;          //有无障碍 → 无障碍覆盖;否则系统悬浮窗
            if (host == null) host = context.getApplicationContext();
            WindowManager wm = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return false;

            //TYPE_ACCESSIBILITY_OVERLAY 只能由无障碍 Context 使用;否则走系统悬浮窗(需已授权)。
            int type = fromA11y
                    ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                    : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            // Full-screen and translucent, laid out under system bars; FLAG_NOT_FOCUSABLE is
            // absent, so the window can take key focus.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = 0; lp.y = 0;
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            View panel = factory.create();

            wm.addView(panel, lp);
            // Recorded only after addView succeeds, so hideNow never tries to remove a view that
            // was never added.
            sWm = wm; sView = panel; sHost = host;
            return true;
        } catch (Throwable t) {
            sWm = null; sView = null; return false;
        }
    }

    /** 收起(主线程安全,可多次调用)。 */
    public static void hide() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(RescueOverlay::hideNow);
            return;
        }
        hideNow();
    }

    private static void hideNow() {
        // Can be repeated: removal is skipped when nothing is recorded, removal errors are
        // ignored, and the fields are always cleared.
        try { if (sWm != null && sView != null) sWm.removeViewImmediate(sView); } catch (Throwable ignored) {}
        sWm = null; sView = null; sHost = null;
    }

    /** 当前是否正在展示覆盖。 */
    public static boolean showing() { return sView != null; }
}
