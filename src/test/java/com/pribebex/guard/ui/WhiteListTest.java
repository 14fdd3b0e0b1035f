/*
 * Drives WhiteActivity under Robolectric against two fake installed apps. It covers the whitelist
 * editor and the custom pick-to-block mode, acting through on-screen views and then reading back
 * the Prefs state they write. Each test resets the fake device, installs the apps, opens the
 * activity and waits for its list before acting.
 */
package com.pribebex.guard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 6: WhiteActivity, the whitelist editor and (mode=custom) the pick-to-block list. */
@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

    @Test
    public void whitelistMode() {
        Prefs prefs = setUp();
        View root = open(new Intent());
        List<EditText> in = edits(root);

        // The filter field searches both label and package while ignoring case: "wech" hits only a
        // label, and "DEMO.no" hits only a package.
        in.get(0).setText("wech");
        assertNotNull(Device.find(root, "com.tencent.mm"));
        assertNull(Device.find(root, "com.demo.notes"));
        in.get(0).setText("DEMO.no");
        assertNotNull(Device.find(root, "com.demo.notes"));
        assertNull(Device.find(root, "com.tencent.mm"));
        // Clearing the filter brings every row back, so both toggles can be found below.
        in.get(0).setText("");

        Switch notes = toggle(root, "com.demo.notes"), wechat = toggle(root, "com.tencent.mm");
        // By default one app starts trusted and the other does not, so flipping each one is stored
        // as a deviation from those defaults.
        assertFalse(notes.isChecked());
        assertTrue(wechat.isChecked());
        notes.performClick();
        wechat.performClick();
        assertEquals(Collections.singleton("com.demo.notes"), prefs.whiteAdded());
        assertEquals(Collections.singleton("com.tencent.mm"), prefs.whiteRemoved());

        // A typed value that is not in package form gets a toast and is never stored.
        in.get(1).setText("bad");
        Device.click(root, "添加");
        assertEquals("包名格式不对", ShadowToast.getTextOfLatestToast());
        in.get(1).setText("com.typed.app");
        Device.click(root, "添加");
        assertTrue(prefs.whiteAdded().contains("com.typed.app"));
        assertFalse(prefs.whiteAdded().contains("bad"));

        // The reset empties both deviation sets, and the toggles go back to their default states.
        Device.click(root, "恢复默认可信名单");
        assertTrue(prefs.whiteAdded().isEmpty());
        assertTrue(prefs.whiteRemoved().isEmpty());
        assertTrue(toggle(root, "com.tencent.mm").isChecked());
        assertFalse(toggle(root, "com.demo.notes").isChecked());
    }

    @Test
    public void customMode() {
        Prefs prefs = setUp();
        View root = open(new Intent().putExtra("mode", "custom"));
        assertNull(Device.find(root, "恢复默认可信名单"));

        // The row button toggles membership in the block list and changes its label. A second
        // click removes the app, and the first label returns.
        Device.click(row(root, "com.demo.notes"), "拦截");
        assertEquals(Collections.singletonList("com.demo.notes"), prefs.customDbList());
        Device.click(row(root, "com.demo.notes"), "已加入");
        assertTrue(prefs.customDbList().isEmpty());
        assertNotNull(Device.find(row(root, "com.demo.notes"), "拦截"));
    }

    private static Prefs setUp() {
        Device.reset();
        Device.install("com.demo.notes", "Notes", false);
        Device.install("com.tencent.mm", "WeChat", false);
        return Prefs.get(Device.app());
    }

    /** Starts WhiteActivity and waits for its background app list. */
    private static View open(Intent i) {
        i.setClass(Device.app(), WhiteActivity.class);
        View root = Robolectric.buildActivity(WhiteActivity.class, i).setup().get().getWindow().getDecorView();
        // The app list loads in the background, so this polls until a known row exists.
        Device.await(() -> Device.find(root, "com.demo.notes") != null);
        return root;
    }

    private static ViewGroup row(View root, String pkg) {
        // This assumes the package text sits two levels below its row container.
        return (ViewGroup) Device.find(root, pkg).getParent().getParent();
    }

    private static Switch toggle(View root, String pkg) {
        ViewGroup r = row(root, pkg);
        // This relies on the switch being the row's last child.
        return (Switch) r.getChildAt(r.getChildCount() - 1);
    }

    /**
     * The search is depth-first in layout order, so index 0 is the filter field and index 1 is the
     * package entry field.
     */
    private static List<EditText> edits(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(edits(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
