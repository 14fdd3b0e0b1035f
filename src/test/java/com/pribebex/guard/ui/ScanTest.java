/*
 * Sets up one app for each detection route: the custom list, two signature hits, a behaviour
 * score, and a plain app with a launcher entry. It then runs a scan from ScanPage. The scan is
 * started while holding VirusDb's class lock, so the tab can be left and reopened before the
 * worker finishes. Afterwards it checks the threat order and card texts, then force-stops one
 * threat and uninstalls another twice, the second time through the system uninstall screen.
 */
package com.pribebex.guard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.pribebex.guard.Device;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.VirusDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 4: full scan from ScanPage in MainActivity, then force-stop and uninstall of a threat. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Prefix joined to short permission names to build full permission strings.
     */
    private static final String P = "android.permission.";

    @Test
    public void scanFindsSortsAndHandlesThreats() {
        Device.reset();
        Prefs.get(Device.app()).addCustom("com.evil.custom");
        Device.install("com.evil.custom", "Custom App", false);
        Device.install("com.hidden.camspy", "Cam Tool", false);
        Device.install("com.lockapp.x", "Lock X", false);
        // Sorts first by label, so only the score sort puts it last. 12 + 26 + 18 + 22 = 78.
        Device.install("com.beh.tool", "A锁机助手", false,
                P + "SYSTEM_ALERT_WINDOW", P + "SEND_SMS", P + "RECORD_AUDIO", P + "CAMERA");
        Device.install("com.plain.notes", "Notes", false);
        // The launcher entry keeps Notes out of the threats, while the other apps lack one, which
        // the behaviour reasons below cite.
        Device.launcher("com.plain.notes");
        // Marks the signature-hit camera app as running, so force-stopping it has a target.
        Device.add("running", "com.hidden.camspy");

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        a.select(1);
        // left and reopened mid-scan (the worker waits on VirusDb's lock): the new page gets the scan's end
        synchronized (VirusDb.class) {
            Device.click(root, "开始");
            a.select(0);
            a.select(1);
        }
        // Four threats are expected: the custom app, the two signature hits and the behaviour app;
        // Notes is clean.
        Device.await(() -> "发现 4 个风险应用".equals(ShadowToast.getTextOfLatestToast()));

        List<String> t = Device.texts(root);
        assertTrue(t.contains("命中你的自定义病毒库，已禁止启动"));
        assertTrue(t.contains("命中特征库：Spy.HiddenCam.A"));
        assertTrue(t.contains("命中特征库：Lock.Family.Generic"));
        int beh = t.indexOf("A锁机助手");
        // The custom and signature hits must all come before the behaviour app, even though its
        // label sorts first.
        for (String l : new String[]{"Custom App", "Cam Tool", "Lock X"}) assertTrue(l, t.indexOf(l) >= 0 && t.indexOf(l) < beh);
        assertEquals(-1, t.indexOf("Notes"));
        List<String> behCard = Device.texts(card(root, "com.beh.tool"));
        assertTrue(behCard.contains("高危"));
        assertTrue(behCard.contains("行为可疑：无桌面入口却可录音拍照 / 无桌面入口却可悬浮 / 短信 + 悬浮窗 / 名称命中高危特征"));

        // The action must force-stop the app and deny its overlay app-op through the shell.
        Device.click(card(root, "com.hidden.camspy"), "强制停止并摘除权限");
        Device.await(() -> "已强制停止".equals(ShadowToast.getTextOfLatestToast()));
        List<String> log = Device.read("log");
        assertTrue(log.contains("am force-stop com.hidden.camspy"));
        assertTrue(log.contains("appops set com.hidden.camspy SYSTEM_ALERT_WINDOW deny"));

        uninstall(root, "com.evil.custom");
        Device.await(() -> "已卸载".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Device.read("log").contains("pm uninstall --user 0 com.evil.custom"));

        // Now gone from the phone, pm fails: the system uninstall screen takes over.
        uninstall(root, "com.evil.custom");
        Intent[] next = new Intent[1];
        // A one-element array holds the intent because the lambda can only assign through an
        // effectively final reference.
        Device.await(() -> (next[0] = Device.nextActivity()) != null);
        assertEquals(Intent.ACTION_DELETE, next[0].getAction());
        assertEquals("package:com.evil.custom", next[0].getDataString());
    }

    private static void uninstall(View root, String pkg) {
        // Uninstall asks for confirmation, so the latest alert dialog's positive button is
        // pressed.
        Device.click(card(root, pkg), "卸载");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The threat card whose package line shows pkg. */
    private static View card(View root, String pkg) {
        // The package line sits three levels below its card.
        return (View) Device.find(root, pkg).getParent().getParent().getParent();
    }
}
