/*
 * Opens MainActivity on tab 4 with usage-stats access denied and checks the settings page. Its
 * switches must start on, turn off when clicked, and stay off in Prefs and after the page is shown
 * again. The diagnostic rows must reflect overlay, usage and service state after a re-check, and
 * two links must lead to the whitelist screen and to the virus database tab.
 */
package com.pribebex.guard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the settings page — switches, diagnostics, re-check and links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    private MainActivity act;

    @Before
    public void setUp() {
        Device.reset();
        // The app-op is set before the activity is built, so the page's first render reads it as
        // not granted.
        usage(AppOpsManager.MODE_IGNORED);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.select(4);
        // Drains activities started during launch so link tests see only their own intent.
        while (Device.nextActivity() != null) { }
    }

    private static void usage(int mode) {
        AppOpsManager ops = (AppOpsManager) Device.app().getSystemService(Context.APP_OPS_SERVICE);
        // The mode is keyed by op, this process's uid and the app's package, matching what the
        // page checks.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "com.pribebex.guard", mode);
    }

    private View root() { return act.findViewById(android.R.id.content); }

    /** The last view (switch or pill) of the row whose title is text. */
    private View tail(String text, int up) {
        TextView t = Device.find(root(), text);
        assertNotNull(text + " not in " + Device.texts(root()), t);
        // up picks the row: 1 for diagnostic lines, where the value sits beside the title, and 2
        // for switch rows nested one level deeper.
        ViewGroup row = (ViewGroup) (up == 1 ? t.getParent() : t.getParent().getParent());
        return row.getChildAt(row.getChildCount() - 1);
    }

    private String diag(String key) { return ((TextView) tail(key, 1)).getText().toString(); }

    @Test
    public void switchesPersist() {
        String[] titles = {"实时防护", "升级处置", "自定义库直接拦截", "开机自启动", "摇动手机", "连按音量键", "音量上+下交替连按", "长按音量键"};
        for (String t : titles) {
            Switch sw = (Switch) tail(t, 2);
            assertTrue(t, sw.isChecked());
            sw.performClick();
            Device.await(() -> true);
        }
        Prefs p = Prefs.get(act);
        boolean[] now = {p.protectionOn(), p.escalateKill(), p.blockCustom(), p.autoStart(), p.shakeEnabled(),
                p.rescueVol(), p.rescueBoth(), p.rescueHold()};
        for (int i = 0; i < titles.length; i++) assertFalse(titles[i], now[i]);
        // Selecting the tab again must show the saved values, so each switch is expected
        // unchecked.
        act.select(4);
        for (String t : titles) assertFalse(t, ((Switch) tail(t, 2)).isChecked());
    }

    @Test
    public void diagnosticsShowTheState() {
        assertEquals("可用", diag("root 通道"));
        assertEquals(Sz.stateText(act), diag("Shizuku 授权"));
        // With no Shizuku package installed, both the live state text and the row read 未安装.
        assertEquals("未安装", diag("Shizuku 授权"));
        assertEquals("未连接", diag("无障碍服务"));
        assertEquals("未授予", diag("悬浮窗权限"));
        assertEquals("未授予", diag("使用情况访问"));
        assertFalse(GuardService.running());
        assertEquals("未运行", diag("防护服务"));

        ShadowSettings.setCanDrawOverlays(true);
        usage(AppOpsManager.MODE_ALLOWED);
        // A created GuardService makes running() true, and the re-check click must pick that up
        // along with the two permissions.
        ServiceController<GuardService> svc = Robolectric.buildService(GuardService.class).create();
        try {
            Device.click(root(), "重新检测授权");
            assertEquals("当前状态：未安装", ShadowToast.getTextOfLatestToast());
            assertEquals("已授予", diag("悬浮窗权限"));
            assertEquals("已授予", diag("使用情况访问"));
            assertTrue(GuardService.running());
            assertEquals("运行中", diag("防护服务"));
        } finally {
            // Destroyed in finally so a failed assertion cannot leave the service running for
            // other tests.
            svc.destroy();
        }
    }

    @Test
    public void linksOpenWhitelistAndVault() {
        Device.click(root(), "白名单管理");
        assertEquals(WhiteActivity.class.getName(), Device.nextActivity().getComponent().getClassName());
        // The settings link switches to the database tab, whose first text is its heading.
        Device.click(root(), "病毒库");
        assertEquals("病毒库", Device.texts(root()).get(0));
        assertTrue(Device.texts(root()).contains("内置病毒特征库"));
    }
}
