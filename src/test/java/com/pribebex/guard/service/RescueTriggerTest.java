/*
 * Checks the rescue triggers, which open RescueActivity with a reason and no blocked package. Key
 * events go through XAccessibility.onKeyEvent and cover repeated volume-up presses, alternating up
 * and down, a custom gesture and a long hold. Shakes are fed straight to
 * GuardService.onSensorChanged, with and without the shake switch. rescue waits on
 * GuardServiceTest.page for a page with the given reason.
 */
package com.pribebex.guard.service;

import static com.pribebex.guard.service.GuardServiceTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.view.KeyEvent;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.ui.RescueLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 12: rescue triggers (volume keys through XAccessibility, custom gesture, hold, shake and its switch). */
@RunWith(RobolectricTestRunner.class)
public class RescueTriggerTest {

    private ServiceController<GuardService> svc;
    private XAccessibility keys;
    private final Prefs p = Prefs.get(Device.app());

    @Before public void setUp() {
        Device.reset();
        svc = Robolectric.buildService(GuardService.class).create();
        keys = Robolectric.setupService(XAccessibility.class);
    }

    @After public void tearDown() { svc.destroy(); }

    private void key(int action, int code, int repeat) {
        // The service must not consume volume keys, so normal volume control keeps working.
        assertFalse(keys.onKeyEvent(new KeyEvent(0, 0, action, code, repeat)));
    }

    private void press(int... codes) {
        // A press is a down followed by an up, both with repeat count 0.
        for (int c : codes) { key(KeyEvent.ACTION_DOWN, c, 0); key(KeyEvent.ACTION_UP, c, 0); }
    }

    private static void rescue(String reason) {
        page(i -> reason.equals(i.getStringExtra(RescueLauncher.EXTRA_REASON))
                && i.getStringExtra(RescueLauncher.EXTRA_BLOCK_PKG) == null);
    }

    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP, DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;

    @Test
    public void volumeKeysOpenRescue() throws Exception {
        for (int i = 0; i < p.rescueVolCount(); i++) press(UP);
        rescue("连续按音量上键");

        for (int i = 0; i < p.rescueBothCount(); i++) press(UP, DOWN);
        rescue("音量上+下交替连按");

        // Directions are written as words separated by commas.
        p.setCustomGesture("up, down, down");
        press(UP, DOWN, DOWN);
        rescue("自定义手势 up, down, down");

        // a held key: its repeats are no presses, and XAccessibility reports the hold on the first repeat after 2.4 s
        key(KeyEvent.ACTION_DOWN, UP, 0);
        // As many repeats as the press count, yet none of them may count as a press.
        for (int r = 1; r <= p.rescueVolCount(); r++) key(KeyEvent.ACTION_DOWN, UP, r);
        // Sleeps past 2.4 s so the next repeat is the one that reports the hold.
        Thread.sleep(2400);
        key(KeyEvent.ACTION_DOWN, UP, p.rescueVolCount() + 1);
        key(KeyEvent.ACTION_UP, UP, 0);
        rescue("长按音量上键");

        assertEquals("each rescue counted once", 4, p.statRescue());
    }

    @Test
    public void shakeOpensRescueUntilSwitchedOff() {
        GuardService g = svc.get();
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // the rescue runs on the loop thread: with that thread held on Prefs' lock, the shakes return without it
        synchronized (Prefs.class) {
            for (int i = 0; i < p.shakeCount(); i++) {
                // The x value swings between +20 and -20 on each reading, with gravity on z.
                g.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[]{i % 2 == 0 ? 20 : -20, 0, 9.8f}).build());
            }
            // Zero while the lock is held, because the rescue waits on the loop thread.
            assertEquals(0, p.statRescue());
        }
        rescue("连续晃动手机");

        p.setShakeEnabled(false);
        // Twice the usual number of shakes with the switch off; after the main looper idles, no
        // activity has been started.
        for (int i = 0; i < p.shakeCount() * 2; i++) {
            g.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[]{i % 2 == 0 ? 20 : -20, 0, 9.8f}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.nextActivity());
    }
}
