/*
 * Checks Killer against the fake Device. kill reports success only when the package really stops,
 * and only that success adds to the block counter. killAll disables resisting packages only when
 * escalation is asked for. uninstall fails once the package is gone, and clearA11yAndOverlay
 * strips one package's accessibility services and denies its overlay op. Each test begins with
 * Device.reset so lists left by earlier tests are cleared.
 */
package com.pribebex.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pribebex.guard.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Killer's rules: kill and its block count, killAll with and without escalation, uninstall, clearA11yAndOverlay. */
@RunWith(RobolectricTestRunner.class)
public class KillerTest {

    private final Context ctx = Device.app();

    @Test
    public void killCountsOnlyRealStops() {
        Device.reset();
        Device.install("com.x.app", "X", false);
        Device.install("com.y.app", "Y", false);
        // com.y.app runs only as a process with a colon suffix, and it is also marked stubborn, so
        // the kill on it below must report failure.
        Device.add("running", "com.x.app", "com.y.app:svc");
        Device.add("stubborn", "com.y.app");
        // Read as a baseline so the final check compares a difference rather than an absolute
        // count that may carry over through the shared Prefs.
        int blocks = Prefs.get(ctx).statBlocks();
        assertTrue(Killer.kill(ctx, "com.x.app").success);
        assertFalse(Killer.kill(ctx, "com.y.app").success);
        // Without a privileged channel nothing ran, even though ps (failing too) lists nothing.
        ReflectionHelpers.setStaticField(Shell.class, "sRoot", Boolean.FALSE);
        // Both fields are set together: the check time marks the forced sRoot value as just
        // checked.
        ReflectionHelpers.setStaticField(Shell.class, "sRootCheckedAt", System.currentTimeMillis());
        assertFalse(Killer.kill(ctx, "com.x.app").success);
        // Only the first kill of com.x.app adds one; the stubborn failure and the unprivileged
        // failure leave the count unchanged.
        assertEquals(blocks + 1, Prefs.get(ctx).statBlocks());
    }

    @Test
    public void killAllEscalatesOnlyWhenAsked() {
        Device.reset();
        for (String p : new String[]{"com.x.app", "com.y.app", "com.tencent.mm"}) Device.install(p, p, false);
        Device.add("stubborn", "com.y.app");
        Device.add("running", "com.x.app", "com.y.app", "com.tencent.mm");
        // Three packages run, but only com.x.app is stopped: com.y.app resists and com.tencent.mm
        // is still running at the end. The count is therefore 1, and nothing is disabled without
        // escalation.
        assertEquals(1, Killer.killAll(ctx, null, false));
        assertEquals(List.of(), Device.read("disabled"));
        // com.x.app is marked running again so the escalating pass has it to stop as well.
        Device.add("running", "com.x.app");
        // With escalation the count is 2, com.x.app stopped again and com.y.app disabled, which
        // counts as handled.
        assertEquals(2, Killer.killAll(ctx, null, true));
        assertEquals(List.of("com.y.app"), Device.read("disabled"));
        assertEquals(List.of("com.tencent.mm"), Device.read("running"));
    }

    @Test
    public void uninstallAndStripRights() {
        Device.reset();
        Device.install("com.x.app", "X", false);
        assertTrue(Killer.uninstall(ctx, "com.x.app"));
        // The second uninstall of the same package returns false because it is already gone.
        assertFalse(Killer.uninstall(ctx, "com.x.app"));

        // The setting holds two entries for com.x.app, in short and full class form, and one for
        // com.x.apps, whose name only shares the prefix. The expected result keeps com.x.apps, so
        // matching is on the whole package before the slash.
        Device.add("secure", "enabled_accessibility_services=com.x.app/.A:com.good/.B:com.x.apps/.C:com.x.app/com.x.app.D");
        Killer.clearA11yAndOverlay(ctx, "com.x.app");
        assertEquals(List.of("enabled_accessibility_services=com.good/.B:com.x.apps/.C"), Device.read("secure"));
        assertTrue(Device.read("appops").contains("com.x.app SYSTEM_ALERT_WINDOW deny"));
    }
}
