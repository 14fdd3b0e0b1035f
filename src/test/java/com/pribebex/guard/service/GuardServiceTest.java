/*
 * Drives GuardService under Robolectric against the fake device and checks what it produces. It
 * looks at RescueActivity starts carrying a blocked package and a reason, force-stop lines in the
 * shell log, the block counter and the notification text. Threats come from the running-process
 * scan, the front app in XAccessibility.sForeground, newly enabled accessibility services,
 * full-screen overlays, volume jumps and direct GuardService.threat calls. The loop runs on its
 * own thread with delayed posts, so the helpers poll through Device.await while followRealTime
 * moves Robolectric's clock. Two tests hold the Prefs class lock to keep the loop thread's work
 * waiting until their checks are done.
 */
package com.pribebex.guard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Scanner;
import com.pribebex.guard.core.VirusDb;
import com.pribebex.guard.ui.RescueActivity;
import com.pribebex.guard.ui.RescueLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Job 11 (real-time guard: each check of the loop, notification count, escalation, volume at max) and GuardService's debounce rules. */
@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

    /**
     * Set by create and destroyed after each test, so one test's loop does not carry into the
     * next.
     */
    private ServiceController<GuardService> svc;
    private final Prefs p = Prefs.get(Device.app());

    @Before public void setUp() {
        Device.reset();
        // The front app is a static shared by all tests; clearing it stops a value left by one
        // test from counting as the front app in the next.
        XAccessibility.sForeground = null;
        // Waits for the signature rules so matches do not depend on when loading ends.
        Device.await(VirusDb::loaded);
    }

    @After public void tearDown() { if (svc != null) svc.destroy(); }

    private void create() { svc = Robolectric.buildService(GuardService.class).create(); }

    /**
     * Last real time pushed into the clock. It is static so each call advances only by the time
     * elapsed since the previous call.
     */
    private static long clockAt = System.currentTimeMillis();

    /** Robolectric's SystemClock stands still, and the loop's postDelayed(1800) runs only when it moves: keep it with real time. */
    static void followRealTime() {
        long now = System.currentTimeMillis();
        // Clamped at zero so the clock never goes back if the wall clock steps backwards.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, now - clockAt)));
        clockAt = now;
    }

    /** Waits for a RescueActivity start that matches, dropping other starts. */
    static Intent page(Predicate<Intent> want) {
        // A one-element array lets the lambda hand its match out.
        Intent[] hit = new Intent[1];
        Device.await(() -> {
            followRealTime();
            // Every queued start is drained on each poll, and the assert fails the test if any of
            // them targets another activity.
            for (Intent i; (i = Device.nextActivity()) != null; ) {
                assertEquals(RescueActivity.class.getName(), i.getComponent().getClassName());
                if (want.test(i)) { hit[0] = i; return true; }
            }
            return false;
        });
        return hit[0];
    }

    /** Waits for the block pages of all pkgs, in any order; returns their reasons by package. */
    static Map<String, String> blockPages(String... pkgs) {
        Map<String, String> seen = new HashMap<>();
        // One page wait per package. The predicate accepts a listed package only the first time,
        // because putIfAbsent returns null just then, so a repeat page for a seen package is
        // dropped and the map ends with one reason per package.
        for (String ignored : pkgs) {
            page(i -> Arrays.asList(pkgs).contains(i.getStringExtra(RescueLauncher.EXTRA_BLOCK_PKG))
                    && seen.putIfAbsent(i.getStringExtra(RescueLauncher.EXTRA_BLOCK_PKG), i.getStringExtra(RescueLauncher.EXTRA_REASON)) == null);
        }
        return seen;
    }

    static String blockPage(String pkg) { return blockPages(pkg).get(pkg); }

    /**
     * Counts exact force-stop lines, so a package whose name prefixes another's is not counted
     * twice.
     */
    private static long stops(String pkg) { return Device.read("log").stream().filter(("am force-stop " + pkg)::equals).count(); }

    private static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    /**
     * Installs a user app labelled with its own name and marks it running.
     */
    private static void running(String pkg) { Device.install(pkg, pkg, false); Device.add("running", pkg); }

    @Test
    public void loopStopsThreatsAndCountsThemInTheNotification() {
        running("com.trojan.dropper");
        create();
        // Checked right after create, before the loop blocks anything.
        assertTrue(text(shadowOf(svc.get()).getLastForegroundNotification()).startsWith("已拦截 0 次威胁"));

        // running-process scan: a signature package in the background
        blockPage("com.trojan.dropper");
        assertEquals(1, stops("com.trojan.dropper"));
        // One signature block gives exactly one stop and one block in the counter.
        assertEquals(1, p.statBlocks());
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The updated text is read from NotificationManager under NOTI_ID, not from the foreground
        // notification captured at start.
        assertTrue(text(shadowOf(nm).getNotification(GuardService.NOTI_ID)).startsWith("已拦截 1 次威胁"));

        // the custom list, on the front app
        running("com.evil.custom");
        p.addCustom("com.evil.custom");
        XAccessibility.sForeground = "com.evil.custom";
        blockPage("com.evil.custom");
        // The count is only required to be at least one, and the package must be gone from the
        // running list afterwards.
        assertTrue(stops("com.evil.custom") >= 1);
        assertFalse(Device.read("running").contains("com.evil.custom"));

        // a new front app with a signature
        running("com.lockscreen.ransom.demo");
        XAccessibility.sForeground = "com.lockscreen.ransom.demo";
        blockPage("com.lockscreen.ransom.demo");
        assertEquals(1, stops("com.lockscreen.ransom.demo"));
        // Three blocks so far, one per package; the notification is polled because its update may
        // lag behind the page.
        Device.await(() -> text(shadowOf(nm).getNotification(GuardService.NOTI_ID)).startsWith("已拦截 3 次威胁"));
    }

    @Test
    public void fullScreenOverlayAndNewAccessibilityServiceAreHandledAsLocks() {
        running("com.user.reader");
        Device.a11y("com.user.reader");
        create();
        // the first pass records the enabled accessibility services (the reader) and ends with the process scan
        Device.await(() -> Device.read("log").contains("ps -A -o PID,NAME"));
        // the next check, about 7 s on, reads none; the reader is still known when it shows again
        Device.a11y();
        // 10.5 s from now leaves room for the check about 7 s on to run while no accessibility
        // service is enabled.
        long at = System.currentTimeMillis() + 10_500;
        Device.await(() -> { followRealTime(); return System.currentTimeMillis() > at; });
        running("com.bad.overlay");
        Device.add("overlay", "com.bad.overlay");
        running("com.evil.a11y");
        // The reader is enabled again alongside the new service, so only com.evil.a11y should be
        // treated as new.
        Device.a11y("com.user.reader", "com.evil.a11y");

        Map<String, String> reasons = blockPages("com.evil.a11y", "com.bad.overlay");
        assertTrue(reasons.get("com.evil.a11y").startsWith("检测到新的无障碍服务被启用"));
        assertEquals(1, stops("com.evil.a11y"));
        assertTrue(reasons.get("com.bad.overlay").startsWith("检测到全屏悬浮窗遮挡"));
        assertEquals(1, stops("com.bad.overlay"));
        // The full-screen overlay entry is cleared once its owner is handled.
        assertTrue(Device.read("overlay").isEmpty());
        assertEquals(0, stops("com.user.reader"));
    }

    @Test
    public void stubbornAppIsDisabledOnlyWhenEscalating() {
        running("com.stubborn.app");
        Device.add("stubborn", "com.stubborn.app");
        create();
        // Set after create, so the setting is read when each threat is handled.
        p.setEscalateKill(false);
        // r1 and r2 are distinct reasons, so the second threat on the same package is not dropped
        // by the 6 s same-threat debounce.
        GuardService.threat(Device.app(), threat("com.stubborn.app", "r1"));
        assertTrue(blockPage("com.stubborn.app").contains("进程顽固"));
        // Without escalation the page names the stubborn process and no disable command runs.
        assertFalse(Device.read("log").contains("pm disable-user --user 0 com.stubborn.app"));

        p.setEscalateKill(true);
        GuardService.threat(Device.app(), threat("com.stubborn.app", "r2"));
        blockPage("com.stubborn.app");
        // With escalation the overlay op is denied and the app is disabled for user 0, and it is
        // the only disabled package.
        assertTrue(Device.read("log").contains("appops set com.stubborn.app SYSTEM_ALERT_WINDOW deny"));
        assertTrue(Device.read("log").contains("pm disable-user --user 0 com.stubborn.app"));
        assertEquals(1, Device.read("disabled").size());
    }

    @Test
    public void volumeRaisedToMaxStopsTheFrontAppThatCanDrawOverlays() {
        // The front app holds the overlay permission, which this check requires.
        Device.install("com.loud.locker", "Loud", false, "android.permission.SYSTEM_ALERT_WINDOW");
        Device.add("running", "com.loud.locker");
        XAccessibility.sForeground = "com.loud.locker";
        create();
        AudioManager am = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // the stop runs on the loop thread: with that thread held on Prefs' lock, the main thread goes on without it
        synchronized (Prefs.class) {
            // Five steps from max-4 up to max. Each step sends a settings change and idles the
            // main looper so the observer sees every step.
            for (int v = max - 4; v <= max; v++) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                Device.app().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Still zero while the lock is held, because the stop waits on the loop thread.
            assertEquals(0, stops("com.loud.locker"));
        }
        // Once the lock is released, the loop thread goes on and the page and a single stop
        // appear.
        assertTrue(blockPage("com.loud.locker").startsWith("音量被强制拉到最大"));
        assertEquals(1, stops("com.loud.locker"));
    }

    @Test
    public void debounces() throws Exception {
        // start: 800 ms
        while (shadowOf(Device.app()).getNextStartedService() != null) { }
        Thread.sleep(850);
        GuardService.start(Device.app());
        GuardService.start(Device.app());
        assertNotNull(shadowOf(Device.app()).getNextStartedService());
        // Two back-to-back starts yield one started service, because the second falls within 800
        // ms.
        assertEquals(null, shadowOf(Device.app()).getNextStartedService());
        Thread.sleep(850);
        GuardService.start(Device.app());
        assertNotNull(shadowOf(Device.app()).getNextStartedService());

        // the same threat twice within 6 s is handled once; another reason at once
        create();
        GuardService.threat(Device.app(), threat("com.some.app", "r1"));
        GuardService.threat(Device.app(), threat("com.some.app", "r1"));
        GuardService.threat(Device.app(), threat("com.some.app", "r2"));
        page(i -> i.getStringExtra(RescueLauncher.EXTRA_REASON).startsWith("r2"));
        // One stop for r1 and one for r2; waiting for the r2 page gives the earlier threats time
        // to be handled.
        assertEquals(2, stops("com.some.app"));

        // holds: shorter than rescueHoldMs dropped, then one rescue per 4 s
        GuardService.onVolumeHold(KeyEvent.KEYCODE_VOLUME_UP, p.rescueHoldMs() - 1);
        assertEquals(0, holdsBefore("m1"));
        GuardService.onVolumeHold(KeyEvent.KEYCODE_VOLUME_UP, p.rescueHoldMs());
        GuardService.onVolumeHold(KeyEvent.KEYCODE_VOLUME_UP, p.rescueHoldMs());
        // Two full-length holds in a row open one rescue, since the second comes within 4 s of the
        // first.
        assertEquals(1, holdsBefore("m2"));
    }

    /** Sends a marker threat through the loop thread and counts the hold rescues opened before its page. */
    private static int holdsBefore(String marker) {
        // Each marker is a new reason, so the 6 s same-threat debounce does not drop it.
        GuardService.threat(Device.app(), threat("com.some.app", marker));
        int[] holds = {0};
        page(i -> {
            // Hold rescues are told apart by their reason text and counted while the marker page
            // is awaited.
            if ("长按音量上键".equals(i.getStringExtra(RescueLauncher.EXTRA_REASON))) holds[0]++;
            return i.getStringExtra(RescueLauncher.EXTRA_REASON).startsWith(marker);
        });
        return holds[0];
    }

    /**
     * A bare threat with only package, label and reason; every other field keeps its default.
     */
    static Scanner.Threat threat(String pkg, String reason) {
        Scanner.Threat t = new Scanner.Threat();
        t.pkg = pkg; t.label = pkg; t.reason = reason;
        return t;
    }
}
