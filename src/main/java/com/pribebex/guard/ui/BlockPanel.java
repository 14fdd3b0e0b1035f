/*
 * Builds the blocked-app panel: a dimmed full-size frame holding a centred white card with the app
 * label, package name and block reason, plus uninstall and keep buttons. The caller supplies
 * onClose to dismiss the panel and onFinish to run after uninstalling. Keep runs only onClose.
 * Uninstall runs Killer.uninstall on a background thread, then runs both callbacks back on the
 * main thread.
 */
package com.pribebex.guard.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribebex.guard.core.Killer;

/**
 * Modal panel shown after an app is blocked, offering to uninstall it or keep it.
 */
public final class BlockPanel {

    /**
     * Only the static build method is used; no instances are made.
     */
    private BlockPanel() {
    }

    public static View build(Context ctx, String pkg, String label, String reason,
                             Runnable onClose, Runnable onFinish) {
        // The background uninstall thread uses this application context rather than ctx.
        final Context app = ctx.getApplicationContext();
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(0xCC0B0D11);
        root.setPadding(UIKit.dp(ctx, 20), UIKit.dp(ctx, 20), UIKit.dp(ctx, 20), UIKit.dp(ctx, 20));

        LinearLayout card = UIKit.col(ctx);
        card.setBackground(UIKit.round(UIKit.BG, 20, ctx));
        card.setPadding(UIKit.dp(ctx, 18), UIKit.dp(ctx, 20), UIKit.dp(ctx, 18), UIKit.dp(ctx, 16));

        LinearLayout head = UIKit.row(ctx);
        head.addView(UIKit.iconBadge(ctx, "alert", UIKit.DANGER_SOFT, UIKit.DANGER));
        LinearLayout hv = UIKit.col(ctx);
        hv.setPadding(UIKit.dp(ctx, 12), 0, 0, 0);
        hv.addView(UIKit.text(ctx, "已拦截一个应用", 17, UIKit.INK, true));
        TextView sub = UIKit.text(ctx, "安盾卫士已阻止它继续运行", 12, UIKit.INK2, false);
        sub.setPadding(0, UIKit.dp(ctx, 4), 0, 0);
        hv.addView(sub);
        // Zero width with weight 1 lets the text column take all the width left beside the badge.
        head.addView(hv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(head);

        LinearLayout info = UIKit.col(ctx);
        info.setBackground(UIKit.round(UIKit.SOFT, 12, ctx));
        info.setPadding(UIKit.dp(ctx, 12), UIKit.dp(ctx, 11), UIKit.dp(ctx, 12), UIKit.dp(ctx, 11));
        // When label is null, the package name is shown in its place.
        info.addView(UIKit.text(ctx, label == null ? pkg : label, 14, UIKit.INK, true));
        TextView pk = UIKit.text(ctx, pkg, 11, UIKit.INK3, false);
        pk.setPadding(0, UIKit.dp(ctx, 4), 0, 0);
        info.addView(pk);
        // A null reason shows a fixed default message instead.
        TextView rs = UIKit.text(ctx, reason == null ? "命中拦截规则" : reason, 12, UIKit.DANGER, false);
        rs.setPadding(0, UIKit.dp(ctx, 8), 0, 0);
        rs.setLineSpacing(UIKit.dp(ctx, 3), 1f);
        info.addView(rs);
        LinearLayout.LayoutParams ip = UIKit.lpMatch();
        ip.topMargin = UIKit.dp(ctx, 14);
        info.setLayoutParams(ip);
        card.addView(info);

        LinearLayout actions = UIKit.row(ctx);
        LinearLayout.LayoutParams alp = UIKit.lpMatch();
        alp.topMargin = UIKit.dp(ctx, 16);
        actions.setLayoutParams(alp);

        TextView clean = UIKit.button(ctx, "卸载该应用", true);
        clean.setBackground(UIKit.round(UIKit.DANGER, 12, ctx));
        // Both buttons use zero width with weight 1, so they split the row evenly at 46 dp high,
        // with 8 dp between them.
        clean.setLayoutParams(new LinearLayout.LayoutParams(0, UIKit.dp(ctx, 46), 1f));
        actions.addView(clean);

        TextView keep = UIKit.button(ctx, "先放着", false);
        LinearLayout.LayoutParams kl = new LinearLayout.LayoutParams(0, UIKit.dp(ctx, 46), 1f);
        kl.leftMargin = UIKit.dp(ctx, 8);
        keep.setLayoutParams(kl);
        actions.addView(keep);
        card.addView(actions);

        // The card spans the frame's width, wraps its height and is centred in the frame.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        root.addView(card, cp);

        keep.setOnClickListener(v -> {
            // Keep only closes the panel; a null callback is skipped.
            if (onClose != null) onClose.run();
        });
        clean.setOnClickListener(v -> {
            // The button is disabled and relabelled before the thread starts, so another tap
            // cannot start a second uninstall.
            clean.setEnabled(false);
            clean.setText("正在卸载…");
            // Killer.uninstall runs on a named background thread. Once it returns, onClose and
            // then onFinish are posted to the main looper, since they may touch views.
            new Thread(() -> {
                Killer.uninstall(app, pkg);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (onClose != null) onClose.run();
                    if (onFinish != null) onFinish.run();
                });
            }, "block-uninstall").start();
        });
        return root;
    }
}
