/*
 * Opens rescue mode on a fake device with evil apps, one app with a process-name suffix, an
 * ordinary app, a system app and an idle app. It walks the panel's running list through stop,
 * uninstall, stop-all, refresh, show-all and exit. The running count in the header tracks each
 * step. Counts come from the fake running list: six entries give 6, and com.evil.four:push is
 * counted as its package.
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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** Job 9: rescue mode (RescueLauncher.showRescue → RescueActivity → RescuePanel): list, stop, uninstall, stop all, refresh, show all, exit. */
@RunWith(RobolectricTestRunner.class)
public class RescueModeTest {

    private View root;

    /**
     * Presence check by visible text anywhere under the panel root.
     */
    private boolean shows(String text) { return Device.find(root, text) != null; }

    /**
     * Compares against the most recent toast only, so each await must follow the action that
     * raised it.
     */
    private static boolean toast(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

    @Test
    public void rescueModeListsStopsAndUninstalls() {
        Device.reset();
        for (String p : new String[]{"one", "two", "three", "four", "idle"}) Device.install("com.evil." + p, "Evil " + p, false);
        Device.install("com.tencent.mm", "WeChat", false);
        Device.install("com.vendor.sys", "Vendor", true);
        Device.add("running", "com.evil.one", "com.evil.two", "com.evil.three", "com.evil.four:push", "com.tencent.mm", "com.vendor.sys");
        // Marks com.evil.two as stubborn; after stop-all it is expected to end up in the disabled
        // list rather than still running.
        Device.add("stubborn", "com.evil.two");
        // The show-all label embeds the installed-app count, so it is built from the same package
        // manager the panel reads.
        String showAll = "显示全部应用（" + Device.app().getPackageManager().getInstalledApplications(0).size() + "）";

        RescueLauncher.showRescue(Device.app(), "卡住了");
        Intent i = Device.nextActivity();
        assertEquals(RescueActivity.class.getName(), i.getComponent().getClassName());
        Activity act = Robolectric.buildActivity(RescueActivity.class, i).setup().get();
        root = act.findViewById(android.R.id.content);
        Device.await(() -> shows("正在运行 · 6"));
        List<String> texts = Device.texts(root);
        // The running system app is listed above the show-all button, and the idle app is not
        // listed at all.
        assertTrue(texts.contains("卡住了") && texts.indexOf("com.vendor.sys") < texts.indexOf(showAll));
        assertFalse(shows("com.evil.idle"));

        // The row is two parents up from the package text, which scopes the click to that row's
        // stop button.
        Device.click((View) Device.find(root, "com.evil.one").getParent().getParent(), "停止");
        Device.await(() -> toast("已停止 Evil one") && shows("正在运行 · 5"));
        Device.click((View) Device.find(root, "com.evil.three").getParent().getParent(), "卸载");
        Device.await(() -> shows("正在运行 · 4"));
        assertTrue(Device.read("log").contains("pm uninstall --user 0 com.evil.three"));

        Device.click(root, "强制停止全部运行中应用");
        // Of com.evil.two, com.evil.four:push, com.tencent.mm and com.vendor.sys, stop-all stops
        // two and leaves the other two, so 2 remain.
        Device.await(() -> toast("已停止 2 个运行中的应用") && shows("正在运行 · 2"));
        assertEquals(List.of("com.tencent.mm", "com.vendor.sys"), Device.read("running"));
        assertEquals(List.of("com.evil.two"), Device.read("disabled"));

        // Adding com.evil.idle only shows up after 刷新, taking the count from 2 to 3; stop-all then
        // stops just that one.
        Device.add("running", "com.evil.idle");
        Device.click(root, "刷新");
        Device.await(() -> shows("正在运行 · 3"));
        Device.click(root, "强制停止全部运行中应用");
        Device.await(() -> toast("已停止 1 个运行中的应用") && shows("正在运行 · 2"));

        assertFalse(shows("com.evil.one"));
        Device.click(root, showAll);
        assertTrue(shows("com.evil.one"));
        Device.click(root, "收起其它应用");
        assertFalse(shows("com.evil.one"));
        Device.click(root, showAll);
        // Expanding a second time must not add the row again: com.evil.one shows exactly once.
        assertEquals(1, Collections.frequency(Device.texts(root), "com.evil.one"));

        Device.click(root, "退出");
        assertTrue(act.isFinishing());
    }
}
