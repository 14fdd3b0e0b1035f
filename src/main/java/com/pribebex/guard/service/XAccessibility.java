/*
 * Accessibility service that watches the foreground package and the volume keys and forwards both
 * to GuardService. A static instance is set on connect and cleared on unbind or destroy. Other
 * code uses it to ask whether the service is connected, to read the active app window, or to find
 * a near-fullscreen overlay owned by a non-exempt package. Key state is kept per instance across
 * down, repeat and up events, and keys are only observed, never consumed.
 */
package com.pribebex.guard.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Whitelist;

import java.util.List;

/**
 * Tracks foreground-window changes and volume-key events and reports them to GuardService.
 */
public class XAccessibility extends AccessibilityService {

    /**
     * Static handle that lets the static helpers reach the live service; null means not connected.
     */
    private static volatile XAccessibility sInstance;

    /** Current foreground package (simple cache, only used for heuristic checks). */
    public static volatile String sForeground;

    // Volume key hold tracking.
    private long downAt = 0;
    /**
     * downCode is the volume key whose press began at downAt; a downAt of 0 means no press is
     * being tracked.
     */
    private int downCode = 0;
    /**
     * Set once onVolumeHold has fired for the current press, so a hold is reported only once.
     */
    private boolean holdFired = false;

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        sInstance = this;
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                // Adds key filtering, which onKeyEvent needs in order to receive keys, and
                // interactive windows, which getWindows in the static helpers needs, on top of the
                // flags already set.
                info.flags = info.flags
                        | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                        | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                // Events of the same type are delivered at most once every 80 ms.
                info.notificationTimeout = 80;
                setServiceInfo(info);
            }
        } catch (Throwable ignored) {
        }
        // Called even when updating the info failed, so GuardService still learns the service is
        // connected.
        GuardService.notifyA11yChanged();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        try {
            int t = event.getEventType();
            if (t == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    || t == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                CharSequence p = event.getPackageName();
                if (p != null) {
                    String pkg = p.toString();
                    // Only a change of package is forwarded, so repeated events from the same app
                    // do not call onForeground again.
                    if (!pkg.equals(sForeground)) {
                        sForeground = pkg;
                        GuardService.onForeground(pkg);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override public boolean onKeyEvent(KeyEvent event) {
        if (event == null) return false;
        try {
            int code = event.getKeyCode();
            if (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN) {
                return false;
            }
            int act = event.getAction();
            if (act == KeyEvent.ACTION_DOWN) {
                // A fresh press starts timing. A down on the other volume key restarts timing with
                // that key. Repeats of the same key keep the original downAt.
                if (downAt == 0 || downCode != code) {
                    downAt = System.currentTimeMillis();
                    downCode = code;
                    holdFired = false;
                }
                // Repeat count crossing a threshold ~ continuous press.
                if (!holdFired && event.getRepeatCount() > 0) {
                    long dur = System.currentTimeMillis() - downAt;
                    if (dur >= 2400) {
                        holdFired = true;
                        GuardService.onVolumeHold(code, dur);
                    }
                }
                // Every down event, repeats included, is reported along with its repeat count.
                GuardService.onVolumeKey(code, event.getRepeatCount());
            } else if (act == KeyEvent.ACTION_UP) {
                // If no repeat crossed the threshold, a release after 2400 ms or more still
                // reports the hold once; a shorter press reports no hold.
                if (downCode == code && downAt > 0) {
                    long dur = System.currentTimeMillis() - downAt;
                    if (!holdFired && dur >= 2400) {
                        GuardService.onVolumeHold(code, dur);
                    }
                }
                // Tracking is reset so that the next down starts a new press.
                downAt = 0;
                downCode = 0;
                holdFired = false;
            }
        } catch (Throwable ignored) {
        }
        return false; // never consume; just observe
    }

    @Override public void onInterrupt() {
    }

    @Override public boolean onUnbind(Intent i) {
        sInstance = null;
        return super.onUnbind(i);
    }

    @Override public void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    /**
     * True from connection until unbind or destroy.
     */
    public static boolean connected() {
        return sInstance != null;
    }

    public static XAccessibility instance() {
        return sInstance;
    }

    /** The connected accessibility service as a Context, or null. */
    public static Context windowContext() {
        // The service itself serves as the Context; the result is null when the service is not
        // connected.
        return sInstance;
    }

    /**
     * Scans all accessibility windows and reports the package that owns a
     * near-fullscreen accessibility-overlay or system window, unless that
     * package is exempt.
     *
     * Returns null if no such window is found.
     */
    public static String fullscreenOverlayPkg() {
        XAccessibility service = sInstance;
        if (service == null) return null;
        try {
            List<AccessibilityWindowInfo> wins = service.getWindows();
            if (wins == null) return null;
            DisplayMetrics dm = service.getResources().getDisplayMetrics();
            int screenW = dm.widthPixels;
            int screenH = dm.heightPixels;
            if (screenW <= 0 || screenH <= 0) return null;
            for (AccessibilityWindowInfo w : wins) {
                int ty = w.getType();
                if (ty != AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY
                        && ty != AccessibilityWindowInfo.TYPE_SYSTEM) continue;
                Rect r = new Rect();
                w.getBoundsInScreen(r);
                // A window counts only if it covers at least 95% of the screen width and 85% of
                // its height; on a 1080x2400 screen that means a width of at least 1026 and a
                // height of at least 2040.
                if (r.width() < screenW * 0.95f || r.height() < screenH * 0.85f) continue;
                AccessibilityNodeInfo root = w.getRoot();
                // A window with no root node or no package name cannot be attributed, so it is
                // skipped.
                if (root == null) continue;
                CharSequence pkg = root.getPackageName();
                if (pkg == null) continue;
                String name = pkg.toString();
                if (isExemptPkg(service, name)) continue;
                // Returns the first qualifying window in the order getWindows gives.
                return name;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean isExemptPkg(Context ctx, String pkg) {
        // A null name counts as exempt, so it is never reported.
        if (pkg == null) return true;
        if (pkg.equals(ctx.getPackageName())) return true;
        // Exempt: this app and its sibling packages, the framework, system UI, permission and
        // installer apps, settings, call and dialer apps, messaging, and keyboards.
        if (pkg.startsWith(Apps.SELF)) return true;
        if (pkg.equals("android")) return true;
        if (pkg.equals("com.android.systemui")) return true;
        if (pkg.equals("com.android.permissioncontroller")) return true;
        if (pkg.equals("com.google.android.permissioncontroller")) return true;
        if (pkg.equals("com.android.packageinstaller")) return true;
        if (pkg.equals("com.google.android.packageinstaller")) return true;
        if (pkg.equals("com.android.settings")) return true;
        if (pkg.equals("com.android.incallui")) return true;
        if (pkg.equals("com.android.server.telecom")) return true;
        if (pkg.equals("com.google.android.dialer")) return true;
        // Keyboards are matched by substring, so any name containing "inputmethod" or ".ime" is
        // exempt.
        if (pkg.contains("inputmethod") || pkg.contains(".ime")) return true;
        if (pkg.equals("com.android.mms")) return true;
        if (pkg.equals("com.android.inputmethod.latin")) return true;
        if (pkg.equals("com.google.android.inputmethod.latin")) return true;
        try {
            // If the whitelist check throws, the package is treated as not exempt.
            if (Whitelist.isWhitelisted(ctx, pkg)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Package name of the active application-type window, or null if unknown.
     */
    public static String topAppPkg() {
        XAccessibility service = sInstance;
        if (service == null) return null;
        try {
            List<AccessibilityWindowInfo> wins = service.getWindows();
            if (wins == null) return null;
            for (AccessibilityWindowInfo w : wins) {
                // Only the active application window counts; overlay and system windows are
                // ignored, and the first match is returned.
                if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                if (!w.isActive()) continue;
                AccessibilityNodeInfo root = w.getRoot();
                if (root == null) continue;
                CharSequence pkg = root.getPackageName();
                if (pkg != null) return pkg.toString();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
