/*
 * Waits for VirusDb to load, then opens MainActivity on tab 2 and checks the built-in database
 * counts. It edits the custom list through the page's input, where each line is all or nothing,
 * and confirms a wildcard entry makes Scanner flag a matching app as custom. It then checks
 * removal and the two links to WhiteActivity, with and without the custom pick mode.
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
import com.pribebex.guard.core.Scanner;
import com.pribebex.guard.core.VirusDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 5 and issue 9: the virus database page (VaultPage) in MainActivity, its custom list and its ways out. */
@RunWith(RobolectricTestRunner.class)
public class VaultPageTest {

    @Test
    public void customListIsEditedFromThePage() {
        Device.reset();
        Prefs prefs = Prefs.get(Device.app());
        Device.await(VirusDb::loaded);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        a.select(2);
        List<String> t = Device.texts(root);
        // Each tile shows its number before its caption, so the three pairs must appear in this
        // order: 8, 3 and 5.
        assertTrue(t.toString(), Collections.indexOfSubList(t, Arrays.asList("8", "包名特征", "3", "家族通配", "5", "高危特征词")) >= 0);

        // Commas split one input into several entries, and the toast counts how many were added.
        assertEquals("已加入 2 条", add(root, "com.a.b, com.c.d"));
        assertEquals("已加入 1 条", add(root, "com.foo.*"));
        assertEquals(Arrays.asList("com.a.b", "com.c.d", "com.foo.*"), prefs.customDbList());
        assertTrue(Device.texts(root).contains("已添加 3 条"));
        Device.install("com.foo.bar", "Foo Bar", false);
        // The matching app is caught by the wildcard com.foo.* and marked as a custom hit.
        Scanner.Threat hit = Scanner.scan(Device.app(), null).threats.get(0);
        assertEquals("com.foo.bar", hit.pkg);
        assertTrue(hit.custom);

        // All or nothing: one bad token saves none of the line.
        assertEquals("包名格式不对：foo", add(root, "com.x.y foo"));
        assertEquals("请输入包名", add(root, "  "));
        // Separators alone leave no names, so the input is rejected as if it were empty.
        assertEquals("请输入包名", add(root, ",;"));
        assertEquals(3, prefs.customDbList().size());

        // The first 移除 button belongs to the first entry, so com.a.b is removed and the others
        // keep their order.
        Device.click(root, "移除");
        assertEquals(Arrays.asList("com.c.d", "com.foo.*"), prefs.customDbList());
        assertFalse(Device.texts(root).contains("com.a.b"));

        Device.click(root, "从应用列表选");
        Intent pick = Device.nextActivity();
        assertEquals(WhiteActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("custom", pick.getStringExtra("mode"));
        Device.click(root, "管理与查看白名单");
        Intent white = Device.nextActivity();
        assertEquals(WhiteActivity.class.getName(), white.getComponent().getClassName());
        assertFalse(white.hasExtra("mode"));
    }

    /** Types text into the page's input, presses 加入病毒库 and returns the toast. */
    private static String add(View root, String text) {
        // Clearing toasts first means the returned text can only come from this press.
        ShadowToast.reset();
        edit(root).setText(text);
        Device.click(root, "加入病毒库");
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
