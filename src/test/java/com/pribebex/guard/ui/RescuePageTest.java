/*
 * Opens MainActivity on tab 3 and checks that each control on the rescue page writes its Prefs
 * value. The helpers find a row by its title and assume a fixed layout: the switch is the row's
 * last child, and a stepper keeps its minus and plus buttons at indices 0 and 2 of its child 1.
 * range pushes each stepper one step past both ends to show the values are clamped.
 */
package com.pribebex.guard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.IntSupplier;

/** Job 7: the rescue page (MainActivity tab 3): manual entry, trigger switches and steppers, custom gesture, escalation. */
@RunWith(RobolectricTestRunner.class)
public class RescuePageTest {

    private MainActivity a;

    /** The row (switch item or stepper top) holding the text title; found again as the page rebuilds. */
    private ViewGroup row(String title) {
        // The row is looked up afresh on every call, since a click can rebuild the page and drop
        // the old views.
        return (ViewGroup) Device.find(a.findViewById(android.R.id.content), title).getParent().getParent();
    }

    private void toggle(String title) {
        ViewGroup r = row(title);
        r.getChildAt(r.getChildCount() - 1).performClick();
    }

    /** Taps minus (button 0) or plus (button 2) of the stepper titled title n times. */
    private void step(String title, int button, int n) {
        for (int k = 0; k < n; k++) ((ViewGroup) row(title).getChildAt(1)).getChildAt(button).performClick();
    }

    /** Steps down one past min, then up one past max. */
    private void range(String title, IntSupplier value, int min, int max) {
        // Pressing minus value - min + 1 times overshoots by one: from 3 with min 2, two presses
        // go 3 → 2 → 2, so min holds.
        step(title, 0, value.getAsInt() - min + 1);
        assertEquals(title, min, value.getAsInt());
        // From min, max - min + 1 presses of plus overshoot by one: for 2..8 that is seven
        // presses, ending at 8.
        step(title, 2, max - min + 1);
        assertEquals(title, max, value.getAsInt());
    }

    private void saveGesture(String text) {
        View save = Device.find(a.findViewById(android.R.id.content), "保存手势");
        ViewGroup card = (ViewGroup) save.getParent();
        ((EditText) card.getChildAt(card.indexOfChild(save) - 1)).setText(text);
        Device.click(card, "保存手势");
    }

    @Test
    public void rescuePageWritesEverySetting() {
        Device.reset();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.select(3);
        Prefs p = Prefs.get(a);

        Device.click(a.findViewById(android.R.id.content), "立即进入救机");
        Intent i = Device.nextActivity();
        assertEquals(RescueActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("手动进入救机", i.getStringExtra(RescueLauncher.EXTRA_REASON));

        // One toggle each flips four defaults from on to off and turns 改用音量下键 on.
        for (String t : new String[]{"连续摇晃手机", "连按音量上键", "改用音量下键", "音量上 + 下 交替连按", "顽固病毒升级处置"}) toggle(t);
        assertFalse(p.shakeEnabled() || p.rescueVol() || p.rescueBoth() || p.escalateKill());
        assertTrue(p.volDownInstead());

        range("摇晃次数", p::shakeCount, 2, 8);
        // Sensitivity is a float, so it is rounded before being compared with the integer bounds.
        range("识别灵敏度", () -> Math.round(p.shakeSensitivity()), 6, 20);
        range("触发次数", p::rescueVolCount, 4, 20);
        range("交替轮数", p::rescueBothCount, 2, 8);

        // Surrounding spaces are trimmed before saving, and the toast shows the trimmed text.
        saveGesture("  up,down ");
        assertEquals("已保存：up,down", ShadowToast.getTextOfLatestToast());
        assertEquals("up,down", p.customGesture());
        // An empty gesture turns the custom gesture off and stores an empty string.
        saveGesture("");
        assertEquals("已关闭自定义手势", ShadowToast.getTextOfLatestToast());
        assertEquals("", p.customGesture());
    }
}
