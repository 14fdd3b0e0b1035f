/*
 * Tests Apps in two ways. First, that runningPids counts the processes ps lists for each installed
 * package and ignores packages that are not installed. Second, that installed() keeps returning
 * the same cached list until invalidate() is called.
 */
package com.pribebex.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pribebex.guard.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Apps: runningPids parsing of ps, and the installed() cache until invalidate(). */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Test
    public void runningPidsCountsInstalledPackages() throws Exception {
        Device.reset();
        Device.install("com.a", "A", false);
        Device.install("com.b", "B", false);
        // "com.a" and "com.a:remote" count as 2 for com.a, and "com.b:push" counts as 1 for com.b.
        // com.ghost is not installed, so both of its lines are dropped.
        Device.add("running", "com.a", "com.a:remote", "com.b:push", "com.ghost", "com.ghost:x");
        assertEquals(Map.of("com.a", 2, "com.b", 1), Apps.runningPids(Device.app()));
    }

    @Test
    public void installedIsCachedUntilInvalidated() throws Exception {
        // App.onCreate's loader thread ends with an invalidate; let it finish first.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("db-load".equals(t.getName())) t.join();
        Device.reset();
        List<Apps.Entry> first = Apps.installed(Device.app());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.late";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.late";
        // Installing straight into the PackageManager skips Device.install's invalidate, so the
        // cache stays stale.
        shadowOf(Device.app().getPackageManager()).installPackage(pi);
        // The cached list object itself is returned again, not a new read.
        assertSame(first, Apps.installed(Device.app()));
        assertNull(Apps.find(Device.app(), "com.late"));
        Apps.invalidate();
        assertEquals("com.late", Apps.find(Device.app(), "com.late").pkg);
    }
}
