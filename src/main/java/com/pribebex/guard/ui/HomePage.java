/*
 * Builds the home screen as one scrollable column from a snapshot of state taken each time build()
 * runs: Shizuku readiness, the accessibility and background-service flags, counters and switch
 * values from Prefs, and the VirusDb sizes. The top card summarises the three core conditions,
 * shows the counters and offers scan and rescue buttons. Below it come a permissions card, a
 * policy card of switches and a virus-database card. Permission rows hand off to MainActivity
 * request methods, while policy switches write straight to Prefs. Only the real-time switch asks
 * MainActivity to rebuild the page.
 */
package com.pribebex.guard.ui;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Process;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Sz;
import com.pribebex.guard.core.VirusDb;
import com.pribebex.guard.service.GuardService;

import java.util.Date;

public class HomePage extends BasePage {
    public HomePage(MainActivity a) { super(a); }

    @Override public View build() {
        Prefs p = Prefs.get(c);
        LinearLayout page = UIKit.col(c);
        page.addView(header("青盾手机管家", "系统级实时防护 · Shizuku 驱动"));

        boolean shizuku = Sz.isReady();
        boolean a11y = a.a11yOn();
        boolean svc = GuardService.running();
        // Only Shizuku, accessibility and the running service count toward ok; overlay, battery
        // and usage access are shown below but never affect it. For example, Shizuku ready and
        // service running with accessibility off gives ok = 2, so the alert badge and not-ready
        // text are used.
        int ok = 0; if (shizuku) ok++; if (a11y) ok++; if (svc) ok++;

        LinearLayout hero = UIKit.card(c);
        LinearLayout hr = UIKit.row(c);
        hr.addView(UIKit.iconBadge(c, ok == 3 ? "shield" : "alert",
                ok == 3 ? UIKit.OK_SOFT : UIKit.WARN_SOFT,
                ok == 3 ? UIKit.OK : UIKit.WARN));
        LinearLayout ht = UIKit.col(c);
        ht.setPadding(UIKit.dp(c, 13), 0, 0, 0);
        ht.addView(UIKit.text(c, ok == 3 ? "防护已就绪" : "防护未完全就绪", 18, UIKit.INK, true));
        // When not fully ready, the subtitle is built by concatenation, with each present
        // condition contributing an empty string and each missing one its own phrase.
        String sub = ok == 3 ? "正在实时监控锁机行为与应用权限"
                : ((shizuku ? "" : "缺少 Shizuku 授权 · ")
                + (a11y ? "" : "未开启无障碍 · ")
                + (svc ? "" : "后台服务未启动"));
        ht.addView(UIKit.text(c, sub, 12, ok == 3 ? UIKit.OK : UIKit.WARN, false));
        // Width 0 with weight 1 makes the text column take all row width left after the badge.
        hr.addView(ht, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        hero.addView(hr);

        hero.addView(gap(14));
        LinearLayout stats = UIKit.row(c);
        stats.addView(stat("已拦截", String.valueOf(p.statBlocks())));
        stats.addView(stat("扫描次数", String.valueOf(p.statScans())));
        stats.addView(stat("救机次数", String.valueOf(p.statRescue())));
        stats.addView(stat("隐私防护", String.valueOf(p.statPrivacy())));
        hero.addView(stats);

        hero.addView(gap(14));
        LinearLayout btns = UIKit.row(c);
        TextView scan = UIKit.button(c, "一键体检", true);
        scan.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The static ScanPage.AUTO flag is set before a.select(1), so it is already set during the
        // switch to the page at index 1.
        scan.setOnClickListener(v -> {
            ScanPage.AUTO = true;
            a.select(1);
        });
        btns.addView(scan);
        btns.addView(gap(10));
        TextView res = UIKit.button(c, "立即救机", false);
        res.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        res.setOnClickListener(v -> RescueLauncher.showRescue(c, "手动进入救机"));
        btns.addView(res);
        hero.addView(btns);

        // A stored value of 0 is treated as never scanned. Any other value is passed to Date as
        // epoch milliseconds and shown as month-day hour:minute.
        long last = p.lastScanAt();
        TextView ls = UIKit.caption(c, last == 0 ? "尚未扫描，建议先做一次全盘体检"
                : "上次扫描：" + DateFormat.format("MM-dd HH:mm", new Date(last)));
        ls.setPadding(0, UIKit.dp(c, 12), 0, 0);
        hero.addView(ls);
        page.addView(hero);

        page.addView(section("权限与就绪度"));
        LinearLayout perms = UIKit.card(c);
        perms.setPadding(UIKit.dp(c, 16), UIKit.dp(c, 6), UIKit.dp(c, 16), UIKit.dp(c, 6));
        // Each row receives the state read above, so a row turns to the ready pill only after the
        // page is rebuilt.
        perms.addView(permRow("bolt", "Shizuku 授权",
                "强制停止 / 卸载 / 权限回收的核心通道", shizuku, "去授权", v -> a.openShizuku()));
        perms.addView(UIKit.divider(c));
        perms.addView(permRow("finger", "无障碍服务",
                "识别全屏遮罩锁机、读取音量键", a11y, "去开启", v -> a.openAccessibility()));
        perms.addView(UIKit.divider(c));
        perms.addView(permRow("apps", "悬浮窗权限",
                "威胁提示与救机界面置顶显示", a.hasOverlay(), "去开启", v -> a.askOverlay()));
        perms.addView(UIKit.divider(c));
        perms.addView(permRow("clock", "电池白名单",
                "防止后台服务被系统清理", isIgnoringBattery(), "去设置", v -> a.askBattery()));
        perms.addView(UIKit.divider(c));
        perms.addView(permRow("list", "使用情况访问",
                "无无障碍时的前台应用识别", hasUsage(), "去开启", v -> a.askUsage()));
        page.addView(perms);

        page.addView(section("防护策略"));
        LinearLayout pol = UIKit.card(c);
        pol.setPadding(UIKit.dp(c, 16), UIKit.dp(c, 4), UIKit.dp(c, 16), UIKit.dp(c, 4));
        // The new value is saved first, then the service is started or stopped, then
        // a.refreshCurrent() rebuilds so the top card re-reads GuardService.running(). The other
        // switches below only save their pref and trigger no rebuild.
        pol.addView(switchRow("实时防护", "常驻监控与自动处置", p.protectionOn(), (b, on) -> {
            p.setProtectionOn(on);
            if (on) GuardService.start(c); else GuardService.stop(c);
            a.refreshCurrent();
        }));
        pol.addView(UIKit.divider(c));
        pol.addView(switchRow("锁机病毒检测", "全屏悬浮窗 / 遮罩劫持", p.lockGuard(),
                (b, on) -> p.setLockGuard(on)));
        pol.addView(UIKit.divider(c));
        pol.addView(switchRow("音量暴涨检测", "音量被强制连续放大", p.volumeGuard(),
                (b, on) -> p.setVolumeGuard(on)));
        pol.addView(UIKit.divider(c));
        pol.addView(switchRow("后台隐私防护", "退到后台即收回相机 / 麦克风 / 存储",
                p.privacyGuard(), (b, on) -> p.setPrivacyGuard(on)));
        pol.addView(UIKit.divider(c));
        pol.addView(switchRow("开机自启动", "重启后自动恢复防护", p.autoStart(),
                (b, on) -> p.setAutoStart(on)));
        page.addView(pol);

        page.addView(gap(18));
        LinearLayout vdb = UIKit.card(c);
        vdb.setBackground(UIKit.round(UIKit.SOFT, 14, c));
        vdb.addView(UIKit.text(c, "本地病毒库", 14, UIKit.INK, true));
        // Counts come from static VirusDb methods and are read once per build.
        TextView vi = UIKit.text(c, "特征 " + VirusDb.size() + " 条 · 家族规则 " + VirusDb.ruleCount()
                + " 条 · 高危特征词 " + VirusDb.keywordCount() + " 个\n全部离线判定，不上传任何数据。", 12, UIKit.INK2, false);
        vi.setPadding(0, UIKit.dp(c, 8), 0, 0);
        vi.setLineSpacing(UIKit.dp(c, 3), 1);
        vdb.addView(vi);
        page.addView(vdb);

        return scroller(page);
    }

    /**
     * Builds one counter cell with the number above its caption, and weight 1 so the four cells
     * split the row width equally.
     */
    private View stat(String cap, String num) {
        LinearLayout cell = UIKit.col(c);
        cell.setGravity(Gravity.CENTER);
        cell.addView(UIKit.text(c, num, 20, UIKit.INK, true));
        TextView l = UIKit.text(c, cap, 11, UIKit.INK3, false);
        l.setPadding(0, UIKit.dp(c, 4), 0, 0);
        cell.addView(l);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    /**
     * A ready row shows a pill and has no click handler. A row that is not ready shows a button,
     * and both the button and the whole row use the same listener, so either tap starts the same
     * request.
     */
    private View permRow(String icon, String title, String sub, boolean ok,
                         String btn, View.OnClickListener go) {
        View ctl;
        if (ok) {
            ctl = UIKit.pill(c, "已就绪", UIKit.OK, UIKit.OK_SOFT);
        } else {
            TextView b = UIKit.smallButton(c, btn, UIKit.ACCENT);
            b.setOnClickListener(go);
            ctl = b;
        }
        View row = UIKit.item(c, icon, title, sub,
                ok ? UIKit.OK_SOFT : UIKit.WARN_SOFT, ok ? UIKit.OK : UIKit.WARN, ctl);
        if (!ok) row.setOnClickListener(go);
        return row;
    }

    /**
     * Every policy row uses the fixed "check" icon and one color pair whatever its state; only the
     * toggle reflects the current value.
     */
    private View switchRow(String title, String sub, boolean on,
                           CompoundButton.OnCheckedChangeListener l) {
        return UIKit.item(c, "check", title, sub,
                UIKit.SOFT, UIKit.INK2, UIKit.toggle(c, on, l));
    }

    /**
     * A null PowerManager or any thrown error counts as not exempt, so the row falls back to
     * showing its button.
     */
    private boolean isIgnoringBattery() {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Throwable t) { return false; }
    }

    /**
     * Only MODE_ALLOWED counts as granted; any other mode, or any error such as a null service,
     * returns false.
     */
    private boolean hasUsage() {
        try {
            AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) { return false; }
    }
}
