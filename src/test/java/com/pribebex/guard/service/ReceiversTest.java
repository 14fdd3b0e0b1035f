/*
 * Checks the broadcast receivers that start the guard or report an install. startsGuard sends a
 * broadcast and looks for a GuardService start. With auto-start off neither boot nor heartbeat
 * starts it, and with protection off or a guard already created the heartbeat does not. With
 * everything allowed, boot, package replaced and heartbeat each start it. The install test calls
 * PkgReceiver directly and expects a block page, and with GuardService running also a force-stop
 * and a reason saying so.
 */
package com.pribebex.guard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.ui.RescueLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 14: BootReceiver and HeartbeatReceiver start the guard; PkgReceiver reports a new threat. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /** Sends the broadcast and tells whether it started GuardService. */
    private static boolean startsGuard(Intent broadcast) {
        // Drains earlier starts so only this broadcast's start is seen.
        while (shadowOf(Device.app()).getNextStartedService() != null) { }
        Device.app().sendBroadcast(broadcast);
        Device.await(() -> true);
        Intent s = shadowOf(Device.app()).getNextStartedService();
        // Any started service other than GuardService does not count.
        return s != null && GuardService.class.getName().equals(s.getComponent().getClassName());
    }

    /** GuardService.start ignores calls within 800 ms of the last one. */
    private static void debounce() throws InterruptedException { Thread.sleep(850); }

    @Test
    public void bootAndHeartbeatStartTheGuard() throws Exception {
        Device.reset();
        Prefs p = Prefs.get(Device.app());
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        Intent beat = new Intent(Device.app(), HeartbeatReceiver.class);
        // Waits past the debounce left by earlier starts before the first check.
        debounce();
        p.setAutoStart(false);
        // The || stops at the first true, which fails the assert either way.
        assertFalse(startsGuard(boot) || startsGuard(beat));
        p.setAutoStart(true);
        p.setProtectionOn(false);
        assertFalse(startsGuard(beat));
        p.setProtectionOn(true);
        ServiceController<GuardService> svc = Robolectric.buildService(GuardService.class).create();
        // A guard already created means the heartbeat starts nothing.
        assertFalse(startsGuard(beat));
        svc.destroy();

        assertTrue(startsGuard(boot));
        // Each successful start is followed by a pause, since a start within 800 ms of the last is
        // ignored.
        debounce();
        assertTrue(startsGuard(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        debounce();
        assertTrue(startsGuard(beat));
    }

    /** Robolectric drops PkgReceiver's data scheme from its manifest filter, so the test hands it the broadcast. */
    private static Intent added(String pkg) {
        new PkgReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Intent[] block = new Intent[1];
        // Polls until an activity start arrives; it must be the block page for this package.
        Device.await(() -> (block[0] = Device.nextActivity()) != null);
        assertEquals(pkg, block[0].getStringExtra(RescueLauncher.EXTRA_BLOCK_PKG));
        return block[0];
    }

    @Test
    public void installedThreatIsReported() {
        Device.reset();
        Device.install("com.lockscreen.ransom.demo", "Ransom", false);
        // With no GuardService running the receiver still opens the block page.
        added("com.lockscreen.ransom.demo");

        ServiceController<GuardService> svc = Robolectric.buildService(GuardService.class).create();
        Device.install("com.fakeupdate.lockphone", "Fake Update", false);
        Intent block = added("com.fakeupdate.lockphone");
        svc.destroy();
        assertTrue(Device.read("log").contains("am force-stop com.fakeupdate.lockphone"));
        // With the service running the package is also force-stopped and the reason ends with a
        // note saying so.
        assertTrue(block.getStringExtra(RescueLauncher.EXTRA_REASON).endsWith("（已强制停止）"));
    }
}
