/*
 * Builds a full-screen rescue view that lists installed apps, puts the currently running ones
 * first, and offers per-app stop and uninstall plus a stop-all action. The build method creates
 * the static layout and a load task that scans apps on a background thread and posts the results
 * to the main thread. The render method then rebuilds the list, and each row's buttons rerun that
 * same load task through a shared one-slot holder. Every background result is handed to the main
 * looper before any view is touched.
 */
package com.pribebex.guard.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Killer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 救机模式：列出正在运行的应用，让用户手动停止 / 卸载。
 */
public final class RescuePanel {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private RescuePanel() {}

    /** @param onExit 退出回调。可空。 */
    public static View build(final Context ctx, String intro, final Runnable onExit) {
        // Background threads and toasts use the application context so they do not hold the
        // caller's context after the view goes away, while views are still built with the caller's
        // context.
        final Context appCtx = ctx.getApplicationContext();
        LinearLayout root = UIKit.col(ctx); root.setBackgroundColor(UIKit.BG);
        root.setPadding(UIKit.dp(ctx, 18), UIKit.dp(ctx, 16), UIKit.dp(ctx, 18), UIKit.dp(ctx, 16));

        // 顶部：图标 + 标题 + 副标题 + 退出按钮
        LinearLayout top = UIKit.row(ctx);
        top.addView(UIKit.iconBadge(ctx, "rescue", UIKit.DANGER_SOFT, UIKit.DANGER));
        LinearLayout texts = UIKit.col(ctx); texts.setPadding(UIKit.dp(ctx, 12), 0, 0, 0);
        texts.addView(UIKit.text(ctx, "救机模式", 20, UIKit.INK, true));
        // A null intro falls back to the default prompt.
        TextView s = UIKit.text(ctx, intro == null ? "请选择要终止的应用" : intro, 12, UIKit.INK2, false);
        s.setPadding(0, UIKit.dp(ctx, 4), 0, 0);
        texts.addView(s);
        top.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView exitBtn = UIKit.smallButton(ctx, "退出", UIKit.INK2);
        // A null onExit makes the exit button a no-op.
        exitBtn.setOnClickListener(v -> { if (onExit != null) onExit.run(); });
        top.addView(exitBtn);
        root.addView(top);

        // 中部：操作区（全部停止 + 刷新）+ 列表
        final LinearLayout body = UIKit.col(ctx);
        LinearLayout actions = UIKit.row(ctx);
        LinearLayout.LayoutParams ap = UIKit.lpMatch(); ap.topMargin = UIKit.dp(ctx, 14);
        actions.setLayoutParams(ap);
        final TextView killAll = UIKit.button(ctx, "强制停止全部运行中应用", true);
        killAll.setBackground(UIKit.round(UIKit.DANGER, 12, ctx));
        // Zero width with weight 1 lets the stop-all button take whatever width the fixed 76dp
        // refresh button leaves.
        killAll.setLayoutParams(new LinearLayout.LayoutParams(0, UIKit.dp(ctx, 46), 1));
        actions.addView(killAll);
        TextView refreshBtn = UIKit.button(ctx, "刷新", false);
        LinearLayout.LayoutParams rp = UIKit.lp(UIKit.dp(ctx, 76), UIKit.dp(ctx, 46));
        rp.leftMargin = UIKit.dp(ctx, 8); refreshBtn.setLayoutParams(rp);
        actions.addView(refreshBtn);
        body.addView(actions);

        // 列表容器：分"正在运行"和"全部应用"两段
        final LinearLayout list = UIKit.col(ctx);
        LinearLayout.LayoutParams lp = UIKit.lpMatch(); lp.topMargin = UIKit.dp(ctx, 12);
        body.addView(list, lp);

        // 加载逻辑：主线程发起 → IO 线程扫 → 主线程渲染
        final Handler main = new Handler(Looper.getMainLooper());
        // This is a one-element array so the load lambda, defined later, can be reached from click
        // handlers and from rows built in render, which only receive the array.
        final Runnable[] refreshHolder = new Runnable[1];
        // This flag is held in an array so it survives across renders and the toggle lambda can
        // flip it, and it keeps its value after a refresh.
        final boolean[] showAll = {false};

        // Each run starts a new thread, so repeated taps can overlap; every result posts its own
        // render, and render clears the list first, so the last one to arrive is what stays on
        // screen.
        Runnable load = () -> new Thread(() -> {
            List<Apps.Entry> all = new ArrayList<>(Apps.installed(appCtx, true));
            Map<String, Integer> running = Apps.runningPids(appCtx);
            // 正在运行的先排一段，下面再放"全部"
            List<Apps.Entry> runningList = new ArrayList<>();
            // Running entries keep the order of the installed list; the map is only used for
            // membership here.
            for (Apps.Entry e : all) if (running.containsKey(e.pkg)) runningList.add(e);
            // The list is only changed from here onward on the main looper; the scan itself never
            // touches views.
            main.post(() -> render(ctx, list, runningList, all, showAll, refreshHolder, running));
        }, "rescue-load").start();
        refreshHolder[0] = load;

        refreshBtn.setOnClickListener(v -> {
            // A placeholder is shown until the posted render clears the list again.
            list.removeAllViews();
            list.addView(UIKit.caption(ctx, "正在刷新…"));
            refreshHolder[0].run();
        });

        killAll.setOnClickListener(v -> {
            // The button is disabled before the thread starts, so a second tap cannot queue
            // another stop-all while this one runs.
            killAll.setEnabled(false); killAll.setText("正在清理…");
            new Thread(() -> {
                int n = 0;
                // Any throwable is swallowed and the count stays 0, so the toast reports zero
                // stopped apps instead of crashing.
                try { n = Killer.killAll(appCtx, null, true); } catch (Throwable ignored) {}
                final int count = n;
                main.post(() -> {
                    Toast.makeText(appCtx, "已停止 " + count + " 个运行中的应用", Toast.LENGTH_SHORT).show();
                    killAll.setEnabled(true); killAll.setText("强制停止全部运行中应用");
                    // The list reloads after the toast, so stopped apps drop out of the running
                    // section.
                    refreshHolder[0].run();
                });
            }, "rescue-killall").start();
        });

        ScrollView sc = new ScrollView(ctx);
        sc.setFillViewport(true); sc.setBackgroundColor(UIKit.BG);
        sc.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the scroll area fill the space under the header inside
        // root.
        LinearLayout.LayoutParams scL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(sc, scL);

        // 首次加载
        load.run();
        return root;
    }

    /**
     * Runs on the main thread and rebuilds the list in this order: running label, running rows,
     * the all-apps section while it is open, toggle button, and hint card. Its arguments come from
     * the load task and the state held in build.
     */
    private static void render(Context ctx, LinearLayout list,
                               final List<Apps.Entry> running, final List<Apps.Entry> all,
                               final boolean[] showAll, final Runnable[] refreshHolder,
                               final Map<String, Integer> pidMap) {
        final Context appCtx = ctx.getApplicationContext();
        list.removeAllViews();

        list.addView(sectionLabel(ctx, "正在运行 · " + running.size()));
        if (running.isEmpty()) {
            list.addView(UIKit.caption(ctx, "当前没有检测到运行中的应用"));
        } else {
            // Every entry here was kept only because pidMap has its package as a key, so the
            // lookup targets an existing entry.
            for (Apps.Entry e : running) list.addView(row(ctx, e, true, pidMap.get(e.pkg), refreshHolder, appCtx));
        }

        // 全部应用折叠区
        final TextView toggle = UIKit.button(ctx,
            (showAll[0] ? "收起其它应用" : ("显示全部应用（" + all.size() + "）")), false);
        LinearLayout.LayoutParams tp = UIKit.lpMatch(); tp.topMargin = UIKit.dp(ctx, 14);
        toggle.setLayoutParams(tp);
        toggle.setOnClickListener(v -> {
            // A click flips the flag and renders the same scan again, which opens or folds the
            // all-apps section and relabels the toggle.
            showAll[0] = !showAll[0];
            render(ctx, list, running, all, showAll, refreshHolder, pidMap);
        });
        if (showAll[0]) {
            // 渲染"全部"段（去掉已在 running 段的）
            list.addView(sectionLabel(ctx, "全部应用 · " + all.size()));
            int shown = 0;
            for (Apps.Entry e : all) {
                if (pidMap.containsKey(e.pkg)) continue;  // 已在上面展示过
                // Because of the post-increment, rows are added while shown is 0 through 200;
                // for example, the entry seen when shown is 200 passes (200 > 200 is false),
                // and the next one breaks, so at most 201 rows appear.
                if (shown++ > 200) break;                  // 限制条数
                list.addView(row(ctx, e, false, 0, refreshHolder, appCtx));
            }
        }
        list.addView(toggle);

        // 提示区
        LinearLayout hint = UIKit.card(ctx); hint.setBackground(UIKit.round(UIKit.SOFT, 14, ctx));
        TextView ht = UIKit.text(ctx,
            "建议顺序：先停运行中的应用 → 仍被挡住就卸载可疑的那个。已在白名单的应用不会被扫描，但这里的按钮随时可用。",
            12, UIKit.INK2, false);
        ht.setLineSpacing(UIKit.dp(ctx, 4), 1f);
        hint.addView(ht);
        LinearLayout.LayoutParams hp = UIKit.lpMatch(); hp.topMargin = UIKit.dp(ctx, 16);
        hint.setLayoutParams(hp);
        list.addView(hint);
    }

    /**
     * Used for both section headings and applies a small bottom gap before the rows.
     */
    private static TextView sectionLabel(Context ctx, String s) {
        TextView t = UIKit.text(ctx, s, 12, UIKit.INK3, true);
        t.setPadding(UIKit.dp(ctx, 2), 0, 0, UIKit.dp(ctx, 8));
        return t;
    }

    /** 单行：图标 + 名称(副文) + 标签 + 停止 + 卸载按钮 */
    private static View row(Context ctx, final Apps.Entry e, boolean isRunning, int pidCount,
                             final Runnable[] refreshHolder, final Context appCtx) {
        // Builds one card row. Its stop and uninstall buttons each start their own thread and then
        // rerun the shared load task, which replaces this row and its disabled button with a
        // freshly built one.
        final String pkg = e.pkg;
        LinearLayout row = UIKit.row(ctx);
        row.setPadding(UIKit.dp(ctx, 13), UIKit.dp(ctx, 10), UIKit.dp(ctx, 13), UIKit.dp(ctx, 10));
        row.setBackground(UIKit.roundStroke(UIKit.BG, 12, UIKit.CARD_BORDER, ctx));

        ImageView icon = new ImageView(ctx);
        // Entries without an icon get a generic drawn placeholder.
        if (e.icon != null) icon.setImageDrawable(e.icon);
        else icon.setImageDrawable(new IconDrawable(ctx, "apps", UIKit.INK3));
        int sz = UIKit.dp(ctx, 32);
        LinearLayout.LayoutParams ip = UIKit.lp(sz, sz); ip.rightMargin = UIKit.dp(ctx, 10);
        row.addView(icon, ip);

        LinearLayout mid = UIKit.col(ctx);
        LinearLayout titleRow = UIKit.row(ctx);
        titleRow.addView(UIKit.text(ctx, e.label == null ? pkg : e.label, 14, UIKit.INK, true));
        if (isRunning) {
            TextView tag = UIKit.pill(ctx, pidCount > 0 ? "运行中 " + pidCount : "运行中",
                UIKit.OK, UIKit.OK_SOFT);
            // The pill widens from 56dp to 72dp when it also shows the process count.
            LinearLayout.LayoutParams tp = UIKit.lp(UIKit.dp(ctx, pidCount > 0 ? 72 : 56), UIKit.dp(ctx, 20));
            tp.leftMargin = UIKit.dp(ctx, 6); titleRow.addView(tag, tp);
        }
        mid.addView(titleRow);
        TextView pkgTxt = UIKit.text(ctx, pkg, 11, UIKit.INK3, false);
        pkgTxt.setPadding(0, UIKit.dp(ctx, 3), 0, 0);
        mid.addView(pkgTxt);
        row.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // 停止
        TextView stop = UIKit.smallButton(ctx, "停止", UIKit.INK);
        stop.setOnClickListener(v -> {
            // The button stays disabled until the refresh rebuilds the row.
            stop.setEnabled(false); stop.setText("处理中");
            new Thread(() -> {
                Killer.Result r = Killer.kill(appCtx, pkg);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The success flag chooses the message, and on failure the user is pointed to
                    // uninstalling instead.
                    String msg = r.success ? "已停止 " + (e.label != null ? e.label : pkg)
                                           : "没能停止，建议直接卸载";
                    Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show();
                    // The holder is null-checked before use, so a missing load task just skips the
                    // refresh.
                    if (refreshHolder != null && refreshHolder[0] != null) refreshHolder[0].run();
                });
            }, "rescue-kill").start();
        });
        row.addView(stop);

        // 卸载
        TextView del = UIKit.smallButton(ctx, "卸载", UIKit.DANGER);
        LinearLayout.LayoutParams dp = UIKit.lp(UIKit.dp(ctx, 50), UIKit.dp(ctx, 34));
        dp.leftMargin = UIKit.dp(ctx, 6); del.setLayoutParams(dp);
        del.setOnClickListener(v -> {
            del.setEnabled(false); del.setText("卸载中");
            new Thread(() -> {
                // The list refreshes once this call returns, whatever its outcome.
                Killer.uninstall(appCtx, pkg);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // 卸载调用返回后刷新列表
                    if (refreshHolder != null && refreshHolder[0] != null) refreshHolder[0].run();
                });
            }, "rescue-del").start();
        });
        row.addView(del);

        // The top margin spaces consecutive rows 8dp apart in the list column.
        LinearLayout.LayoutParams rp = UIKit.lpMatch(); rp.topMargin = UIKit.dp(ctx, 8);
        row.setLayoutParams(rp);
        return row;
    }
}
