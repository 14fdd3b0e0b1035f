/*
 * Checks both entry points into RescueActivity. showBlock's intent opens a panel that names the
 * flagged app and its reason, and its two buttons either uninstall through the shell or just
 * close. showRescue, with overlay drawing denied, still opens the rescue panel, and its intent
 * carries no block package.
 */
package com.pribebex.guard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pribebex.guard.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Job 10: the block screen (showBlock → RescueActivity → BlockPanel); and rescue without overlay permission (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class BlockScreenTest {

    /**
     * Asserts the intent targets RescueActivity before building it; setup() takes the activity
     * through create, start and resume.
     */
    private static Activity open(Intent i) {
        assertEquals(RescueActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(RescueActivity.class, i).setup().get();
    }

    @Test
    public void blockScreenUninstallsOrKeeps() {
        Device.reset();
        Device.install("com.evil.one", "Evil One", false);
        RescueLauncher.showBlock(Device.app(), "com.evil.one", "Evil One", "命中特征库：Lock.X");
        Intent i = Device.nextActivity();
        Activity act = open(i);
        View root = act.findViewById(android.R.id.content);
        assertTrue(Device.texts(root).containsAll(java.util.List.of("Evil One", "com.evil.one", "命中特征库：Lock.X")));
        // The uninstall button finishes the activity only after the shell command runs, so the
        // test waits for finishing before checking the log.
        Device.click(root, "卸载该应用");
        Device.await(act::isFinishing);
        assertTrue(Device.read("log").contains("pm uninstall --user 0 com.evil.one"));

        // The same intent is opened a second time to test the keep button on a fresh instance.
        Activity kept = open(i);
        Device.click(kept.findViewById(android.R.id.content), "先放着");
        assertTrue(kept.isFinishing());
    }

    @Test
    public void rescueWithoutOverlayPermissionOpensPanel() {
        Device.reset();
        // Denies overlay drawing so the rescue path without that permission is exercised.
        ShadowSettings.setCanDrawOverlays(false);
        RescueLauncher.showRescue(Device.app(), "检测到锁机行为");
        Intent i = Device.nextActivity();
        assertFalse(i.hasExtra(RescueLauncher.EXTRA_BLOCK_PKG));
        assertTrue(Device.texts(open(i).findViewById(android.R.id.content)).containsAll(java.util.List.of("救机模式", "检测到锁机行为")));
    }
}
