package com.pribebex.guard.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribebex.guard.core.Killer;
import com.pribebex.guard.core.Scanner;

/** Full-device scan page: scan with progress, threat list with force-stop/permission-strip,
 *  and uninstall after confirmation. */
public class ScanPage extends BasePage {

    // Scan state (single job)
    private static volatile boolean sBusy;
    /**
     * sDone and sTotal are written by the scan worker's progress callback; being static they
     * outlive page rebuilds, so a page built mid-scan can draw the progress of a job started by an
     * earlier build.
     */
    private static volatile int sDone, sTotal;
    /**
     * Takes the callback's cur argument as it is; build resets a null value to an empty string
     * before drawing.
     */
    private static volatile String sCur = "";
    /**
     * Last finished report, shared by all instances; stays null until the first scan completes,
     * and renderResults shows the placeholder card while it is null.
     */
    private static volatile Scanner.Report sLast;

    /** When set, the next build of this page starts a scan immediately. */
    public static volatile boolean AUTO = false;

    /**
     * These views belong to one build; worker callbacks reach them through sPage, the newest
     * build, whichever build started the scan.
     */
    private ProgressBar bar;
    private TextView stateText;
    private LinearLayout resultBox;
    // Set on every build, so a page built again mid-scan gets the worker's progress and its end
    private static volatile ScanPage sPage;

    public ScanPage(MainActivity a) { super(a); }

    @Override public View build() {
        // A worker started by an earlier build draws on this one from now on; the old views are
        // left alone.
        sPage = this;
        LinearLayout p = UIKit.col(c);
        p.addView(header("病毒扫描", "本地特征比对 · 不联网不上传"));

        LinearLayout card = UIKit.card(c);
        LinearLayout r = UIKit.row(c);
        r.addView(UIKit.iconBadge(c, "scan", UIKit.ACCENT_SOFT, UIKit.ACCENT));
        LinearLayout info = UIKit.col(c); info.setPadding(UIKit.dp(c, 13), 0, 0, 0);
        info.addView(UIKit.text(c, sBusy ? "正在扫描…" : "全盘检测", 16, UIKit.INK, true));
        if (sCur == null) sCur = "";
        // While busy, the counters come from the static fields, so reopening the page mid-scan
        // shows, for example, "12/80" at once.
        stateText = UIKit.text(c, sBusy ? "已检查 " + sDone + "/" + sTotal : "点击下方按钮开始", 12, UIKit.INK2, false);
        stateText.setPadding(0, UIKit.dp(c, 4), 0, 0);
        info.addView(stateText);
        r.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView start = UIKit.smallButton(c, sBusy ? "扫描中" : "开始", UIKit.ACCENT);
        // The button is disabled during a scan, and startScan checks sBusy too, so this page never
        // starts a second job.
        start.setEnabled(!sBusy);
        start.setOnClickListener(v -> startScan());
        r.addView(start);
        card.addView(r);
        bar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Busy with done 12 of total 80 gives (int)(12*100f/80) = 15. A total of 0 shows 0. When
        // idle, the bar is full if a report exists and empty if not.
        bar.setProgress(sBusy ? (sTotal == 0 ? 0 : (int) (sDone * 100f / sTotal)) : (sLast == null ? 0 : 100));
        LinearLayout.LayoutParams bl = UIKit.lpMatch(); bl.topMargin = UIKit.dp(c, 12);
        card.addView(bar, bl);
        p.addView(card);

        p.addView(section("检测结果"));
        resultBox = UIKit.col(c);
        p.addView(resultBox);
        // Must run after resultBox is assigned, because renderResults clears and refills it.
        renderResults();

        // Auto-start when requested, but not while a scan is already running.
        if (AUTO && !sBusy) { AUTO = false; startScan(); }
        return scroller(p);
    }

    /**
     * Returns at once if a scan is running. Otherwise it resets the counters before the worker
     * starts, so progress drawn afterwards begins from zero.
     */
    private void startScan() {
        if (sBusy) return;
        sBusy = true; sDone = 0; sTotal = 0;
        stateText.setText("正在读取应用列表…");
        new Thread(() -> {
            Scanner.Report rep = Scanner.scan(c, (done, total, cur) -> {
                // The static counters are updated first so that a newer build can read the
                // current progress when it is drawn.
                sDone = done; sTotal = total; sCur = cur;
                ScanPage pg = sPage;
                pg.a.runOnUiThread(() -> {
                    // Guards against a callback that runs before the progress bar exists.
                    if (pg.bar == null) return;
                    pg.bar.setProgress(total == 0 ? 0 : (int) (done * 100f / total));
                    pg.stateText.setText("已检查 " + done + "/" + total + " · " + cur);
                });
            });
            // The report is stored before sBusy is cleared, so a build that reads sBusy as false
            // after this point finds the new report in sLast.
            sLast = rep;
            sBusy = false;
            // The refresh and the toast go to the newest build's activity.
            MainActivity ma = sPage.a;
            ma.runOnUiThread(() -> {
                ma.refreshCurrent();
                if (rep.threats.isEmpty()) ma.toast("未发现威胁，设备状态良好");
                else ma.toast("发现 " + rep.threats.size() + " 个风险应用");
            });
        }, "scan-worker").start();
    }

    /**
     * Reads sLast once into a local, so the whole list comes from one report even if a worker
     * replaces it meanwhile.
     */
    private void renderResults() {
        resultBox.removeAllViews();
        Scanner.Report rep = sLast;
        if (rep == null) {
            LinearLayout box = UIKit.card(c);
            box.setBackground(UIKit.round(UIKit.SOFT, 14, c));
            box.addView(UIKit.text(c, "还没有扫描记录", 14, UIKit.INK, true));
            TextView sub = UIKit.text(c, "扫描会逐项核对包名特征库，并用无障碍 / 悬浮窗 / 短信 / 设备管理器等高危权限组合给可疑应用打分。", 12, UIKit.INK2, false);
            sub.setPadding(0, UIKit.dp(c, 8), 0, 0); sub.setLineSpacing(UIKit.dp(c, 3), 1f);
            box.addView(sub);
            resultBox.addView(box);
            return;
        }
        LinearLayout box = UIKit.card(c);
        box.setBackground(UIKit.round(rep.threats.isEmpty() ? UIKit.OK_SOFT : UIKit.WARN_SOFT, 14, c));
        box.addView(UIKit.text(c, rep.threats.isEmpty() ? "未发现威胁" : "发现 " + rep.threats.size() + " 个风险",
                16, rep.threats.isEmpty() ? UIKit.OK : UIKit.WARN, true));
        // Duration is ms divided by 1000.0, so 2350 ms is shown as 2.35.
        TextView m = UIKit.text(c, "共检查 " + rep.scanned + " 个应用 · 白名单跳过 " + rep.skipped + " 个 · 耗时 " + (rep.ms / 1000.0) + " 秒", 12, UIKit.INK2, false);
        m.setPadding(0, UIKit.dp(c, 6), 0, 0); box.addView(m);
        resultBox.addView(box);

        resultBox.addView(gap(10));
        // Every threat card is followed by a 10-unit gap, including the last one.
        for (Scanner.Threat t : rep.threats) {
            resultBox.addView(threatCard(t));
            resultBox.addView(gap(10));
        }
    }

    private View threatCard(final Scanner.Threat t) {
        LinearLayout card = UIKit.card(c);
        LinearLayout top = UIKit.row(c);
        top.addView(appIcon(t));
        LinearLayout tc = UIKit.col(c); tc.setPadding(UIKit.dp(c, 12), 0, UIKit.dp(c, 8), 0);
        tc.addView(UIKit.text(c, t.label == null ? t.pkg : t.label, 15, UIKit.INK, true));
        TextView pk = UIKit.text(c, t.pkg, 11, UIKit.INK3, false); pk.setPadding(0, UIKit.dp(c, 3), 0, 0);
        tc.addView(pk);
        top.addView(tc, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Only LEVEL_HIGH gets the high-danger pill and colours; every other level shows the plain
        // risk pill.
        boolean high = t.level == Scanner.LEVEL_HIGH;
        top.addView(UIKit.pill(c, high ? "高危" : "风险", high ? UIKit.DANGER : UIKit.WARN, high ? UIKit.DANGER_SOFT : UIKit.WARN_SOFT));
        card.addView(top);

        TextView reason = UIKit.text(c, t.reason, 12, UIKit.INK2, false);
        reason.setPadding(0, UIKit.dp(c, 10), 0, 0);
        reason.setLineSpacing(UIKit.dp(c, 3), 1f);
        card.addView(reason);

        LinearLayout act = UIKit.row(c); act.setPadding(0, UIKit.dp(c, 12), 0, 0);
        TextView del = UIKit.smallButton(c, "强制停止并摘除权限", UIKit.ACCENT);
        // Runs off the UI thread: first kill, then clear the accessibility and overlay
        // permissions, then choose the toast by checking on the UI thread whether the process is
        // still alive.
        del.setOnClickListener(v -> {
            new Thread(() -> {
                Killer.kill(c, t.pkg);
                Killer.clearA11yAndOverlay(c, t.pkg);
                a.runOnUiThread(() -> {
                    if (Killer.isAlive(t.pkg)) a.toast("进程顽固，已摘除权限并升级处置");
                    else a.toast("已强制停止");
                });
            }).start();
        });
        act.addView(del);
        act.addView(gap(10));
        TextView un = UIKit.smallButton(c, "卸载", UIKit.DANGER);
        un.setOnClickListener(v -> confirmUninstall(t));
        act.addView(un);
        card.addView(act);
        return card;
    }

    /**
     * Asks for confirmation before uninstalling; cancelling does nothing.
     */
    private void confirmUninstall(final Scanner.Threat t) {
        new AlertDialog.Builder(c)
                .setTitle("卸载 " + (t.label == null ? t.pkg : t.label))
                .setMessage("将通过 Shizuku 静默卸载（--user 0）。如果失败会跳转系统卸载界面。")
                .setNegativeButton("取消", null)
                .setPositiveButton("卸载", (d, w) -> {
                    new Thread(() -> {
                        boolean ok = Killer.uninstall(c, t.pkg);
                        // If the silent uninstall fails, the system uninstall screen opens through
                        // ACTION_DELETE with a package: URI. Any exception from startActivity is
                        // dropped, so no message appears if that also fails.
                        if (!ok) {
                            a.runOnUiThread(() -> {
                                try {
                                    Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + t.pkg));
                                    c.startActivity(i);
                                } catch (Throwable ignored) {}
                            });
                        } else a.runOnUiThread(() -> { a.toast("已卸载"); a.refreshCurrent(); });
                    }).start();
                })
                .show();
    }

    /**
     * Uses the app's own icon when its info and icon are present, otherwise a drawn fallback icon,
     * always sized as a fixed 40dp square.
     */
    private View appIcon(Scanner.Threat t) {
        ImageView iv = new ImageView(c);
        if (t.app != null && t.app.icon != null) iv.setImageDrawable(t.app.icon);
        else iv.setImageDrawable(new IconDrawable(c, "virus", UIKit.DANGER));
        int s = UIKit.dp(c, 40); iv.setLayoutParams(UIKit.lp(s, s));
        return iv;
    }
}
