/*
 * Checks the privacy guard. With it on, GuardService sets the camera, microphone and storage app
 * ops of an app with the camera permission to ignore once the app leaves the front, and back to
 * allow when it returns. Turning the guard off restores allow and empties the blocked list. front
 * feeds XAccessibility a window-state event, and ops reads the fake device's appops record; the
 * test expects no appops lines for com.tencent.mm or the app without those permissions.
 */
package com.pribebex.guard.service;

import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityEvent;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 15: privacy guard, run by GuardService as the front app changes (XAccessibility window events). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyGuardTest {

    private XAccessibility a11y;

    /**
     * Builds the event type the service receives on a window change, tagged with the package.
     */
    private void front(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        a11y.onAccessibilityEvent(e);
    }

    /** Whether the four privacy ops of pkg are all set to mode. */
    private static boolean ops(String pkg, String mode) {
        for (String op : new String[]{"CAMERA", "RECORD_AUDIO", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"}) {
            // Each recorded line has the form package, op and mode separated by spaces.
            if (!Device.read("appops").contains(pkg + " " + op + " " + mode)) return false;
        }
        return true;
    }

    @Test
    public void backgroundAppsLoseCameraMicAndStorage() {
        Device.reset();
        Prefs p = Prefs.get(Device.app());
        p.setPrivacyGuard(true);
        String cam = "android.permission.CAMERA";
        Device.install("com.cam.a", "A", false, cam);
        Device.install("com.cam.b", "B", false, cam, "android.permission.RECORD_AUDIO");
        Device.install("com.tencent.mm", "WeChat", false, cam);
        Device.install("com.plain.d", "D", false, "android.permission.INTERNET");
        // Both services are created; events go to XAccessibility, and their effect is read from
        // appops.
        ServiceController<GuardService> svc = Robolectric.buildService(GuardService.class).create();
        a11y = Robolectric.buildService(XAccessibility.class).create().get();

        front("com.cam.a");
        front("com.cam.b");
        // com.cam.a left the front when com.cam.b came up, so its ops go to ignore.
        Device.await(() -> ops("com.cam.a", "ignore"));
        front("com.cam.a");
        // Back at the front, com.cam.a is allowed, and com.cam.b, now behind it, is ignored.
        Device.await(() -> ops("com.cam.a", "allow") && ops("com.cam.b", "ignore"));
        front("com.tencent.mm");
        front("com.plain.d");
        front("com.cam.b");
        // com.cam.b returns and is allowed again while com.cam.a, in the background since then, is
        // ignored.
        Device.await(() -> ops("com.cam.b", "allow") && ops("com.cam.a", "ignore"));
        // Front changes are handled in order, so leaving mm and d is done by now.
        assertTrue(Device.read("appops").stream().noneMatch(l -> l.startsWith("com.tencent.mm ") || l.startsWith("com.plain.d ")));

        p.setPrivacyGuard(false);
        front("com.plain.d");
        // After switching off and one more front change, com.cam.a is allowed again and
        // privacyBlocked is empty.
        Device.await(() -> ops("com.cam.a", "allow") && p.privacyBlocked().isEmpty());
        svc.destroy();
    }
}
