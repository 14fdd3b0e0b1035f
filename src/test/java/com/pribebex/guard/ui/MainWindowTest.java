/*
 * Starts MainActivity from the app's own launcher intent and checks the tab bar, the home page's
 * readiness rows and counters, its action buttons and its policy switches. The helpers find views
 * by their visible text and then walk a fixed number of parents, so they depend on the row layout.
 * setUp drains every activity and service queued during launch, so later nextActivity and
 * getNextStartedService calls see only what a test triggers.
 */
package com.pribebex.guard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Sz;
import com.pribebex.guard.service.GuardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rikka.shizuku.Shizuku;

/** Job 2 (main window and its tabs) and job 3 (home page: readiness, counters, actions, policy switches). */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private Prefs prefs;

    @Before
    public void setUp() {
        Device.reset();
        // Looking the launcher intent up proves the manifest's launcher entry is MainActivity.
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage("com.pribebex.guard");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
        act = ctl.get();
        prefs = Prefs.get(act);
        // Drains queued activity and service starts, one call at a time, until each queue returns
        // null.
        while (Device.nextActivity() != null) { }
        while (shadowOf(Device.app()).getNextStartedService() != null) { }
    }

    private View root() { return act.findViewById(android.R.id.content); }

    /** The row (UIKit.item) that holds the text. */
    private ViewGroup rowOf(String title) {
        TextView t = Device.find(root(), title);
        assertNotNull(title + " not in " + Device.texts(root()), t);
        // Title and value sit in an inner group, so the row is two parents up from the title.
        return (ViewGroup) t.getParent().getParent();
    }

    private String stat(String caption) {
        // A stat tile holds its number as child 0 and its caption below it, so the number is read
        // from the caption's parent.
        return ((TextView) ((ViewGroup) Device.find(root(), caption).getParent()).getChildAt(0)).getText().toString();
    }

    private View last(ViewGroup g) { return g.getChildAt(g.getChildCount() - 1); }

    /**
     * The switch is the row's last child; the await with an already true condition serves as an
     * idle step so the page rebuild posted by the click runs.
     */
    private void flip(String title) {
        last(rowOf(title)).performClick();
        Device.await(() -> true);
    }

    @Test
    public void tabsShowTheirPages() {
        assertTrue(Device.texts(root()).contains("青盾手机管家"));
        String[] tabs = {"扫描", "病毒库", "救机", "设置", "首页"};
        String[] heads = {"病毒扫描", "病毒库", "救机", "设置", "青盾手机管家"};
        for (String t : tabs) assertNotNull(t, Device.find(root(), t));
        for (int i = 0; i < tabs.length; i++) {
            // The bar is found again on each pass because a tab click rebuilds the page.
            ViewGroup bar = (ViewGroup) Device.find(root(), "首页").getParent().getParent();
            // Bar children run 首页, 扫描, 病毒库, 救机, 设置, so (i + 1) % 5 maps tabs[i] to its child: i =
            // 0 gives child 1 (扫描), and i = 4 wraps to child 0 (首页).
            View tab = bar.getChildAt((i + 1) % 5);
            tab.performClick();
            Device.await(() -> true);
            assertEquals(tabs[i], heads[i], Device.texts(root()).get(0));
        }
    }

    @Test
    public void homeShowsReadinessAndRebuildsOnResumeAndSzChange() {
        assertEquals("已就绪", ((TextView) last(rowOf("Shizuku 授权"))).getText().toString());
        assertEquals("去开启", ((TextView) last(rowOf("无障碍服务"))).getText().toString());
        // root ready, no accessibility, no service → not fully ready, and the subtitle names both
        assertTrue(Device.texts(root()).contains("未开启无障碍 · 后台服务未启动"));

        // Shizuku's binder arriving, then dying, reaches the window through Sz's listener
        prefs.incBlocks(); prefs.incBlocks();
        // A non-null binder fires Sz's listener; the counter reading 2 proves that the home page
        // was rebuilt after the two increments.
        Shizuku.onBinderReceived(new Binder(), act.getPackageName());
        Device.await(() -> "2".equals(stat("已拦截")));
        prefs.incBlocks();
        // A null binder counts as the binder dying, and the counter reaching 3 proves that this
        // event rebuilds the page as well.
        Shizuku.onBinderReceived(null, act.getPackageName());
        Device.await(() -> "3".equals(stat("已拦截")));
        assertFalse(Sz.binderAlive());

        prefs.incPrivacy();
        // No binder event here, so only the resume can have refreshed the privacy counter to 1.
        ctl.pause().resume();
        assertEquals("1", stat("隐私防护"));
    }

    @Test
    public void checkupRunsAScanOnTheScanTab() {
        // click without idling, so the worker's posts wait and the page shows the scan's start
        Device.find(root(), "一键体检").performClick();
        assertEquals("病毒扫描", Device.texts(root()).get(0));
        assertTrue(Device.texts(root()).toString(), Device.texts(root()).contains("正在读取应用列表…"));
        Device.await(() -> Device.texts(root()).contains("未发现威胁"));
        // One finished checkup counts as one scan, and the static AUTO flag is expected to be
        // cleared afterwards.
        assertEquals(1, prefs.statScans());
        assertFalse(ScanPage.AUTO);
    }

    @Test
    public void rescueButtonAndPermissionRowsOpenTheirScreens() {
        Device.click(root(), "立即救机");
        Intent i = Device.nextActivity();
        assertEquals(RescueActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("手动进入救机", i.getStringExtra(RescueLauncher.EXTRA_REASON));
        assertEquals(1, prefs.statRescue());
        // Drains any remaining activity starts so the next nextActivity call returns the settings
        // intent.
        while (Device.nextActivity() != null) { }

        Device.click(root(), "无障碍服务");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Device.nextActivity().getAction());
        Device.click(root(), "悬浮窗权限");
        i = Device.nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // The overlay-permission intent must point at this app's own package URI.
        assertEquals("package:com.pribebex.guard", i.getDataString());

        // no Shizuku binder and no manager installed → the download page
        act.openShizuku();
        Device.await(() -> true);
        i = Device.nextActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://shizuku.rikka.app/download/", i.getDataString());
        // the manager installed → it is opened instead
        Device.install(Sz.SHIZUKU_PKG, "Shizuku", false);
        Device.launcher(Sz.SHIZUKU_PKG);
        act.openShizuku();
        Device.await(() -> true);
        assertEquals(Sz.SHIZUKU_PKG, Device.nextActivity().getComponent().getPackageName());
    }

    @Test
    public void policySwitchesPersistAndDriveTheService() throws Exception {
        flip("锁机病毒检测");
        flip("音量暴涨检测");
        flip("后台隐私防护");
        flip("开机自启动");
        assertFalse(prefs.lockGuard());
        assertFalse(prefs.volumeGuard());
        assertTrue(prefs.privacyGuard());
        assertFalse(prefs.autoStart());

        flip("实时防护");
        assertFalse(prefs.protectionOn());
        // Turning protection off must both save the preference and stop GuardService.
        Intent stopped = shadowOf(Device.app()).getNextStoppedService();
        assertEquals(GuardService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(((Switch) last(rowOf("实时防护"))).isChecked());

        Thread.sleep(850); // GuardService.start ignores calls within 800 ms of App.onCreate's
        flip("实时防护");
        assertTrue(prefs.protectionOn());
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(GuardService.class.getName(), started.getComponent().getClassName());
    }
}
