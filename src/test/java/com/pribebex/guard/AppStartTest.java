/*
 * Checks App.onCreate on a restart: the crash handler, both notification channels, the install
 * time, the virus database and the GuardService start. It also checks that a privacy block left in
 * Prefs is lifted. Restarted resets the stub device and seeds the block before the real onCreate
 * runs.
 */
package com.pribebex.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pribebex.guard.core.Crash;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.VirusDb;
import com.pribebex.guard.service.GuardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Job 1: App.onCreate, here on a restart after a session that left a privacy block behind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.Restarted.class)
public class AppStartTest {

    public static class Restarted extends App {
        @Override public void onCreate() {
            Device.reset();
            // This is stored before super.onCreate, so App finds a leftover block to lift.
            Prefs.get(this).setPrivacyBlocked(Collections.singleton("com.cam.app"));
            super.onCreate();
        }
    }

    @Test
    public void startBringsEveryPartUp() {
        App app = (App) Device.app();
        assertSame(app, App.get());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(Crash.class.getName()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(App.CH_CORE));
        assertNotNull(nm.getNotificationChannel(App.CH_RESCUE));
        assertTrue(Prefs.get(app).installAt() > 0);

        // The lift may finish after onCreate returns, so the test waits up to 15 s for the set to
        // empty. Only then does it check that the shell log shows the camera op set back to allow.
        Device.await(() -> Prefs.get(app).privacyBlocked().isEmpty());
        assertTrue(Device.read("log").contains("appops set com.cam.app CAMERA allow"));
        assertTrue(VirusDb.loaded());
        assertEquals(8, VirusDb.size());
        assertEquals(3, VirusDb.ruleCount());
        assertEquals(5, VirusDb.keywordCount());

        // Robolectric records the service start request; here GuardService is not actually
        // created.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(GuardService.class.getName(), svc.getComponent().getClassName());
    }
}
