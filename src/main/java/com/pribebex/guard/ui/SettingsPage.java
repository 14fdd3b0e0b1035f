/*
 * Builds the settings screen as one vertical column of cards wrapped in a scroller, with every row
 * made by the UIKit helpers. Each toggle writes its value straight to Prefs when it is flipped.
 * The diagnostic card reads Shizuku, root, accessibility, overlay, usage-access and service state
 * once, at build time, and colours each result with a pill. Labels and states are captured only
 * while build runs, so actions that change them call a.refreshCurrent() afterwards.
 */
package com.pribebex.guard.ui;

import static com.pribebex.guard.ui.UIKit.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribebex.guard.core.Crash;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Shell;
import com.pribebex.guard.core.Sz;
import com.pribebex.guard.service.GuardService;
import com.pribebex.guard.service.XAccessibility;

/**
 * The page content is created fresh by build(); the constructor only passes the activity on to
 * BasePage.
 */
public class SettingsPage extends BasePage {
    public SettingsPage(MainActivity a) { super(a); }

    /**
     * Every value shown is read from Prefs or system state at this moment, so it stays as it is
     * until build runs again.
     */
    @Override public View build() {
        Prefs p = Prefs.get(c);
        LinearLayout page = col(c);

        page.addView(header("设置", "全部本地生效，不联网"));

        // ── 防护 ──
        page.addView(section("防护"));
        LinearLayout sec = card(c);
        // card() pads 16dp on every side, and each item row already has 10dp vertical padding, so
        // the card's vertical padding is cut to 4dp to keep the rows tight.
        sec.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 4));
        sec.addView(item(c, "shield", "实时防护", "常驻后台监控并自动处置", ACCENT_SOFT, ACCENT,
                toggle(c, p.protectionOn(), (b, v) -> { p.setProtectionOn(v); a.refreshCurrent(); })));
        sec.addView(divider(c));
        sec.addView(item(c, "alert", "升级处置", "顽固时停用应用并清理后台", WARN_SOFT, WARN,
                toggle(c, p.escalateKill(), (b, v) -> p.setEscalateKill(v))));
        sec.addView(divider(c));
        sec.addView(item(c, "virus", "自定义库直接拦截", "命中即禁止启动并询问卸载", DANGER_SOFT, DANGER,
                toggle(c, p.blockCustom(), (b, v) -> p.setBlockCustom(v))));
        sec.addView(divider(c));
        sec.addView(item(c, "clock", "开机自启动", "重启后自动恢复防护", SOFT, INK2,
                toggle(c, p.autoStart(), (b, v) -> p.setAutoStart(v))));
        page.addView(sec);

        // ── 救机触发 ──
        page.addView(section("救机触发"));
        LinearLayout rs = card(c);
        rs.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 4));
        rs.addView(item(c, "rescue", "摇动手机",
                "连续摇动 " + p.shakeCount() + " 次触发", OK_SOFT, OK,
                toggle(c, p.shakeEnabled(), (b, v) -> p.setShakeEnabled(v))));
        rs.addView(divider(c));
        rs.addView(item(c, "bolt", "连按音量键",
                "连按 " + p.rescueVolCount() + " 次触发（与暴涨检测互不影响）", ACCENT_SOFT, ACCENT,
                toggle(c, p.rescueVol(), (b, v) -> p.setRescueVol(v))));
        rs.addView(divider(c));
        rs.addView(item(c, "rescue", "音量上+下交替连按",
                "组合键触发，更防误触", OK_SOFT, OK,
                toggle(c, p.rescueBoth(), (b, v) -> p.setRescueBoth(v))));
        rs.addView(divider(c));
        rs.addView(item(c, "clock", "长按音量键",
                "按住 " + (p.rescueHoldMs() / 1000) + " 秒触发救机", WARN_SOFT, WARN,
                toggle(c, p.rescueHold(), (b, v) -> p.setRescueHold(v))));
        page.addView(rs);

        // ── 系统自检 ──
        page.addView(section("系统自检"));
        LinearLayout dg = card(c);
        dg.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 6));
        // Only ST_OK gets the OK pill; every other value is shown in the warning colours.
        int st = Sz.state(c);
        dg.addView(diagRow("Shizuku 授权", Sz.stateText(c), st == Sz.ST_OK));
        dg.addView(divider(c));
        // A non-positive version is shown as not connected. The pill is OK only from version 11
        // upward, so versions 1 to 10 show their number in the warning colour.
        dg.addView(diagRow("Shizuku 服务版本", Sz.serviceVersion() > 0 ? "v" + Sz.serviceVersion() : "未连接", Sz.serviceVersion() >= 11));
        dg.addView(divider(c));
        dg.addView(diagRow("执行身份 UID", Sz.uid() > 0 ? String.valueOf(Sz.uid()) : "未授权", Sz.uid() > 0));
        dg.addView(divider(c));
        dg.addView(diagRow("root 通道", Shell.hasRoot() ? "可用" : "不可用（走 Shizuku）", Shell.hasRoot()));
        dg.addView(divider(c));
        dg.addView(diagRow("无障碍服务", XAccessibility.connected() ? "已连接" : "未连接", XAccessibility.connected()));
        dg.addView(divider(c));
        dg.addView(diagRow("悬浮窗权限", Settings.canDrawOverlays(c) ? "已授予" : "未授予", Settings.canDrawOverlays(c)));
        dg.addView(divider(c));
        dg.addView(diagRow("使用情况访问", Sz.usageAllowed(c) ? "已授予" : "未授予", Sz.usageAllowed(c)));
        dg.addView(divider(c));
        dg.addView(diagRow("防护服务", GuardService.running() ? "运行中" : "未运行", GuardService.running()));
        dg.addView(divider(c));
        // A trailing arrow icon takes the place of a switch, which marks the row as tappable.
        View redo = item(c, "scan", "重新检测授权", "授权后状态没刷新的点这里", ACCENT_SOFT, ACCENT, icon(c, "back", 16, INK3));
        redo.setOnClickListener(v -> {
            // A permission request is made only when Shizuku is running but access has not been
            // granted; the toast and the refresh happen on every tap either way.
            if (!Sz.permitted() && Sz.running()) Sz.requestPermission();
            a.toast("当前状态：" + Sz.stateText(a));
            a.refreshCurrent();
        });
        dg.addView(redo);
        page.addView(dg);

        // ── 日志 ──
        page.addView(section("运行记录"));
        LinearLayout lg = card(c);
        lg.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 4));
        View logErr = item(c, "alert", "崩溃记录",
                Crash.has(c) ? "上次运行有异常记录，点开查看" : "没有异常记录", DANGER_SOFT, DANGER, icon(c, "back", 16, INK3));
        logErr.setOnClickListener(v -> {
            String t = Crash.last(c);
            // A null or blank record gives a toast instead of an empty dialog.
            if (t == null || t.trim().isEmpty()) { a.toast("没有异常记录"); return; }
            new AlertDialog.Builder(c)
                    .setTitle("最近的异常记录")
                    .setMessage(t)
                    .setPositiveButton("知道了", null)
                    .setNeutralButton("清除", (d, w) -> { Crash.clear(c); a.refreshCurrent(); })
                    .show();
        });
        lg.addView(logErr);
        page.addView(lg);

        // ── 其他 ──
        page.addView(section("其他"));
        LinearLayout other = card(c);
        other.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 4));
        View wl = item(c, "check", "白名单管理", "常用应用与系统应用放行", OK_SOFT, OK, icon(c, "back", 16, INK3));
        // Starts WhiteActivity as a separate activity, using the page's context.
        wl.setOnClickListener(v -> c.startActivity(new Intent(c, WhiteActivity.class)));
        other.addView(wl);
        other.addView(divider(c));
        View vi = item(c, "virus", "病毒库", "内置特征与自定义条目", DANGER_SOFT, DANGER, icon(c, "back", 16, INK3));
        // Hands index 2 to the activity's select instead of starting a new activity.
        vi.setOnClickListener(v -> a.select(2));
        other.addView(vi);
        page.addView(other);

        // ── 关于 ──
        page.addView(section("关于"));
        LinearLayout about = card(c);
        // Swaps the white stroked card background for a plain SOFT fill and keeps the default 16dp
        // padding.
        about.setBackground(round(SOFT, 14, c));
        about.addView(text(c, "示例手机管家", 15, INK, true));
        TextView av = text(c, "版本 1.0.0 · 支持 Android 10 及以上\n核心能力依赖 Shizuku 提供系统级执行权限；无障碍服务用于识别全屏遮罩锁机与读取音量键，不读取界面文字内容。", 12, INK2, false);
        av.setPadding(0, dp(c, 8), 0, 0);
        // Adds 4dp of extra spacing, with a multiplier of 1, between the lines of the multi-line
        // note.
        av.setLineSpacing(dp(c, 4), 1f);
        about.addView(av);
        page.addView(about);

        // The column is wrapped so that the long list of cards can scroll.
        return scroller(page);
    }

    /**
     * Gives the key on the left and the status pill on the right; ok picks the OK colours,
     * otherwise the WARN colours.
     */
    private View diagRow(String k, String v, boolean ok) {
        LinearLayout r = row(c);
        r.setPadding(0, dp(c, 12), 0, dp(c, 12));
        TextView tk = text(c, k, 14, INK, false);
        // A width of 0 with weight 1 lets the label take all the leftover width, which pushes the
        // pill to the right edge.
        r.addView(tk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        r.addView(pill(c, v, ok ? OK : WARN, ok ? OK_SOFT : WARN_SOFT));
        return r;
    }
}
