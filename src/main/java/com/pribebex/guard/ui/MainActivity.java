/*
 * The launcher window: a page area over a bottom bar of five tabs, built with UIKit. select()
 * switches the tab and showPage() builds the current page again; the activity rebuilds on resume
 * and whenever Sz reports a Shizuku change, for which it registers while it lives. The permission
 * helpers that HomePage's rows call open the matching system screens.
 */
package com.pribebex.guard.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pribebex.guard.core.Sz;
import com.pribebex.guard.service.XAccessibility;

/** 主界面：页面区 + 底部五个标签。 */
public class MainActivity extends Activity implements Sz.Listener {

    /**
     * TABS and ICONS are matched by index, and the pages array in onCreate follows the same order,
     * so index i names one tab in all three.
     */
    private static final String[] TABS = {"首页", "扫描", "病毒库", "救机", "设置"};
    private static final String[] ICONS = {"shield", "scan", "virus", "rescue", "settings"};

    /**
     * Built once in onCreate; every rebuild asks the current page for a fresh view.
     */
    private BasePage[] pages;
    private int current = 0;
    private FrameLayout content;
    private LinearLayout bar;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The order matches TABS, so select(4) shows SettingsPage.
        pages = new BasePage[]{new HomePage(this), new ScanPage(this), new VaultPage(this),
                new RescuePage(this), new SettingsPage(this)};
        LinearLayout root = UIKit.col(this);
        root.setBackgroundColor(UIKit.BG);
        root.setFitsSystemWindows(true);
        content = new FrameLayout(this);
        // Height 0 with weight 1 lets the page area take all the height left above the divider and
        // the bar.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(UIKit.divider(this));
        bar = UIKit.row(this);
        root.addView(bar, UIKit.lpMatch());
        setContentView(root);
        // Paired with unregister in onDestroy; while registered, each Shizuku change rebuilds the
        // page.
        Sz.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从系统设置页回来时刷新授权状态
        showPage();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops Sz from calling showPage on an activity that is being
        // destroyed.
        Sz.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSzStateChanged() { showPage(); }

    public void select(int i) {
        current = i;
        showPage();
    }

    public void showPage() {
        // Both the page and the whole bar are rebuilt, so the highlighted tab always follows
        // current.
        content.removeAllViews();
        content.addView(pages[current].build());
        bar.removeAllViews();
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            int color = i == current ? UIKit.ACCENT : UIKit.INK3;
            LinearLayout tab = UIKit.col(this);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, UIKit.dp(this, 8), 0, UIKit.dp(this, 8));
            tab.addView(UIKit.icon(this, ICONS[i], 22, color));
            tab.addView(UIKit.text(this, TABS[i], 11, color, i == current),
                    UIKit.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // idx is a per-iteration copy, so each tab selects its own index rather than the
            // loop's last value.
            tab.setOnClickListener(v -> select(idx));
            bar.addView(tab, UIKit.lpWeight(1));
        }
    }

    public void refreshCurrent() { showPage(); }

    public void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /* ── 权限 ── */
    public boolean a11yOn() { return XAccessibility.connected() || Sz.accessibilityOn(this); }

    public boolean hasOverlay() { return Sz.overlayAllowed(this); }

    public void openShizuku() { Sz.request(this); }

    public void openAccessibility() { open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }

    public void askOverlay() {
        open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    public void askBattery() {
        open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
    }

    public void askUsage() { open(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }

    private void open(Intent i) {
        // Throwable is caught so a device without the matching settings screen shows a toast
        // instead of crashing.
        try { startActivity(i); } catch (Throwable t) { toast("无法打开系统设置页"); }
    }
}
