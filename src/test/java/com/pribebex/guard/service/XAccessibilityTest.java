/*
 * Drives XAccessibility under Robolectric in two ways. It feeds the service events and checks that
 * only a window-state change sets the static foreground package, which a live GuardService then
 * acts on by force-stopping that app. It also feeds fake window lists and checks which package
 * fullscreenOverlayPkg reports. Each test gets a fresh service from setUp, which tearDown
 * destroys.
 */
package com.pribebex.guard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.pribebex.guard.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 13: XAccessibility — front-app changes reach GuardService, and full-screen overlay detection. */
@RunWith(RobolectricTestRunner.class)
public class XAccessibilityTest {

    private ServiceController<XAccessibility> xc;
    private XAccessibility x;

    @Before public void setUp() {
        Device.reset();
        // sForeground is static, so a value left by an earlier test would otherwise break the
        // first assertNull.
        XAccessibility.sForeground = null;
        xc = Robolectric.buildService(XAccessibility.class).create();
        x = xc.get();
    }

    @After public void tearDown() { xc.destroy(); }

    /**
     * Takes an event from the platform pool and tags it with the package the service should see as
     * its source.
     */
    private static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        return e;
    }

    @Test
    public void windowChangeSetsForegroundAndReachesGuard() {
        // Creates the GuardService that the test expects to react to the new foreground app; it is
        // destroyed at the end.
        ServiceController<GuardService> svc = Robolectric.buildService(GuardService.class).create();
        Device.install("com.fakeupdate.lockphone", "Update", false);
        Device.add("running", "com.fakeupdate.lockphone");
        // A click event must leave the foreground unset; only TYPE_WINDOW_STATE_CHANGED counts.
        x.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.other.app"));
        assertNull(XAccessibility.sForeground);
        x.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.fakeupdate.lockphone"));
        assertEquals("com.fakeupdate.lockphone", XAccessibility.sForeground);
        Device.await(() -> Device.read("log").contains("am force-stop com.fakeupdate.lockphone"));
        svc.destroy();
    }

    /**
     * Sets type and bounds through the shadow; the package rides on the root node, the only place
     * these windows carry one.
     */
    private static AccessibilityWindowInfo window(int type, Rect bounds, String pkg) {
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setType(type);
        shadowOf(w).setBoundsInScreen(bounds);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(w).setRoot(root);
        return w;
    }

    @Test
    public void fullscreenOverlayOfNonExemptAppIsFound() {
        assertNull(XAccessibility.fullscreenOverlayPkg());   // not connected
        // onServiceConnected is protected, so it is called by reflection; before that call the
        // lookup returns null.
        ReflectionHelpers.callInstanceMethod(x, "onServiceConnected");
        DisplayMetrics dm = x.getResources().getDisplayMetrics();
        Rect full = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        int overlay = AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY;
        List<AccessibilityWindowInfo> wins = new ArrayList<>();
        // Each window misses one condition: a full-screen overlay from the exempt system UI
        // package, a half-height overlay, and a full-screen window that is an application window,
        // not an overlay.
        wins.add(window(overlay, full, "com.android.systemui"));
        wins.add(window(overlay, new Rect(0, 0, dm.widthPixels, dm.heightPixels / 2), "com.bad.overlay"));
        wins.add(window(AccessibilityWindowInfo.TYPE_APPLICATION, full, "com.bad.app"));
        shadowOf(x).setWindows(wins);
        assertNull(XAccessibility.fullscreenOverlayPkg());

        // The same package with a 90% overlay now counts: on an 800-pixel-high display it spans
        // 720 rows, against 400 for the half-height one.
        wins.add(window(overlay, new Rect(0, 0, dm.widthPixels, (int) (dm.heightPixels * 0.9f)), "com.bad.overlay"));
        shadowOf(x).setWindows(wins);
        assertEquals("com.bad.overlay", XAccessibility.fullscreenOverlayPkg());
    }
}
