/*
 * Builds the virus database page as one scrolling column with three parts: a card with the
 * built-in signature counts, an editor and list for user-added blocked package names, and an entry
 * into the whitelist screen. The page keeps no state of its own apart from the input field. Every
 * change to the custom list is written through Prefs and then followed by a.refreshCurrent(),
 * instead of editing the list views in place. The "pick from app list" button opens WhiteActivity
 * with mode "custom", where the same custom list is edited app by app.
 */
package com.pribebex.guard.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.VirusDb;

import java.util.ArrayList;
import java.util.List;

/** 特征库 + 自定义拦截。 */
public class VaultPage extends BasePage {

    /**
     * Kept as a field so doAdd, which runs later from the button's click listener, can read what
     * was typed; it is replaced with a new view on every build().
     */
    private EditText input;

    public VaultPage(MainActivity a) { super(a); }

    @Override
    public View build() {
        Prefs prefs = Prefs.get(c);
        LinearLayout root = UIKit.col(c);
        root.addView(header("病毒库", "内置特征 + 自定义拦截"));

        // === 内置特征库统计 ===
        LinearLayout stat = UIKit.card(c);
        LinearLayout sh = UIKit.row(c);
        sh.addView(UIKit.iconBadge(c, "virus", UIKit.DANGER_SOFT, UIKit.DANGER));
        LinearLayout shT = UIKit.col(c);
        shT.setPadding(UIKit.dp(c, 13), 0, 0, 0);
        shT.addView(UIKit.text(c, "内置病毒特征库", 16, UIKit.INK, true));
        shT.addView(UIKit.text(c, "离线比对，随应用更新", 12, UIKit.INK2, false));
        sh.addView(shT, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stat.addView(sh);
        stat.addView(gap(12));

        LinearLayout nums = UIKit.row(c);
        // Checked once, when the page is built. Until VirusDb reports loaded, the three counts
        // show an ellipsis, and they stay that way until the page is built again.
        boolean loaded = VirusDb.loaded();
        nums.addView(numBox(loaded ? String.valueOf(VirusDb.size()) : "…", "包名特征"));
        nums.addView(numBox(loaded ? String.valueOf(VirusDb.ruleCount()) : "…", "家族通配"));
        nums.addView(numBox(loaded ? String.valueOf(VirusDb.keywordCount()) : "…", "高危特征词"));
        stat.addView(nums);

        TextView note = UIKit.text(c,
                "覆盖锁机、勒索、远控偷拍、无障碍劫持、扣费、盗刷、挖矿、广告推送等常见家族。",
                12, UIKit.INK2, false);
        note.setPadding(0, UIKit.dp(c, 12), 0, 0);
        note.setLineSpacing(UIKit.dp(c, 3), 1f);
        stat.addView(note);
        root.addView(stat);

        // === 自定义拦截 ===
        root.addView(section("自定义病毒库"));
        LinearLayout cust = UIKit.card(c);
        cust.addView(UIKit.text(c, "手动添加包名", 15, UIKit.INK, true));
        TextView tip = UIKit.text(c, "命中即禁止启动，并弹窗询问是否卸载。支持多个包名，一行一个；也支持通配，如 com.foo.* 会拦下整族变种。",
                12, UIKit.INK2, false);
        tip.setPadding(0, UIKit.dp(c, 6), 0, 0);
        cust.addView(tip);

        // Multi-line on purpose, so several package names can be entered at once; doAdd splits
        // them on whitespace, commas and semicolons.
        input = new EditText(c);
        input.setHint("com.example.virus");
        input.setTextSize(14);
        input.setHintTextColor(UIKit.INK3);
        input.setTextColor(UIKit.INK);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setBackground(UIKit.roundStroke(UIKit.SOFT, 10, UIKit.CARD_BORDER, c));
        input.setPadding(UIKit.dp(c, 12), UIKit.dp(c, 11), UIKit.dp(c, 12), UIKit.dp(c, 11));
        LinearLayout.LayoutParams lpIn = UIKit.lpMatch();
        lpIn.topMargin = UIKit.dp(c, 10);
        cust.addView(input, lpIn);

        LinearLayout custBtns = UIKit.row(c);
        custBtns.setPadding(0, UIKit.dp(c, 10), 0, 0);
        TextView add = UIKit.button(c, "加入病毒库", true);
        add.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add.setOnClickListener(v -> doAdd());
        custBtns.addView(add);
        custBtns.addView(gap(10));
        TextView pick = UIKit.button(c, "从应用列表选", false);
        pick.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The "mode" = "custom" extra is what makes WhiteActivity's panel toggle custom blocking
        // instead of whitelist membership.
        pick.setOnClickListener(v -> {
            Intent i = new Intent(c, WhiteActivity.class);
            i.putExtra("mode", "custom");
            c.startActivity(i);
        });
        custBtns.addView(pick);
        cust.addView(custBtns);
        root.addView(cust);

        root.addView(gap(10));

        // 已添加的条目
        List<String> list = prefs.customDbList();
        LinearLayout listCard = UIKit.card(c);
        if (list.isEmpty()) {
            listCard.setBackground(UIKit.round(UIKit.SOFT, 14, c));
            listCard.addView(UIKit.text(c, "还没有自定义条目", 14, UIKit.INK, true));
            TextView e = UIKit.text(c, "添加后，这些包名一启动就会被拦下并提示卸载。", 12, UIKit.INK2, false);
            e.setPadding(0, UIKit.dp(c, 6), 0, 0);
            listCard.addView(e);
        } else {
            listCard.addView(UIKit.text(c, "已添加 " + list.size() + " 条", 13, UIKit.INK3, true));
            for (String p : list) {
                // Each row's remove listener captures its own package name, so it removes only
                // that entry.
                final String pkg = p;
                LinearLayout r = UIKit.row(c);
                r.setPadding(0, UIKit.dp(c, 11), 0, UIKit.dp(c, 11));
                LinearLayout col = UIKit.col(c);
                col.addView(UIKit.text(c, pkg, 14, UIKit.INK, false));
                r.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView rm = UIKit.smallButton(c, "移除", UIKit.INK2);
                // The entry is removed from Prefs first and the refresh comes after it, so the
                // rebuilt list no longer contains the entry.
                rm.setOnClickListener(v -> { prefs.removeCustom(pkg); a.refreshCurrent(); });
                r.addView(rm);
                listCard.addView(r);
                listCard.addView(UIKit.divider(c));
            }
            listCard.addView(gap(2));
        }
        root.addView(listCard);

        // === 白名单 ===
        root.addView(section("白名单"));
        LinearLayout wl = UIKit.card(c);
        wl.setPadding(UIKit.dp(c, 16), UIKit.dp(c, 6), UIKit.dp(c, 16), UIKit.dp(c, 6));
        View wlItem = UIKit.item(c, "check", "管理与查看白名单",
                "微信 / QQ / 快手 / 抖音 / 游戏 / 系统应用默认放行，可手动增删",
                UIKit.OK_SOFT, UIKit.OK,
                UIKit.icon(c, "back", 16, UIKit.INK3));
        // Started with no "mode" extra, so WhiteActivity opens in whitelist mode.
        wlItem.setOnClickListener(v -> c.startActivity(new Intent(c, WhiteActivity.class)));
        wl.addView(wlItem);
        root.addView(wl);

        return scroller(root);
    }

    /**
     * Makes one stat cell, a number over a label. Width 0 with weight 1 splits the row evenly
     * among the three cells, and the 3dp side margins leave a gap between them.
     */
    private View numBox(String num, String label) {
        LinearLayout box = UIKit.col(c);
        box.setGravity(Gravity.CENTER);
        box.setBackground(UIKit.round(UIKit.SOFT, 12, c));
        box.setPadding(UIKit.dp(c, 6), UIKit.dp(c, 12), UIKit.dp(c, 6), UIKit.dp(c, 12));
        box.addView(UIKit.text(c, num, 17, UIKit.INK, true));
        TextView l = UIKit.text(c, label, 11, UIKit.INK3, false);
        l.setPadding(0, UIKit.dp(c, 3), 0, 0);
        box.addView(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(UIKit.dp(c, 3), 0, UIKit.dp(c, 3), 0);
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Validates the typed text and saves all of it or none of it. Example: "com.a.b, com.c.d" is
     * split into two valid names, both are added, and the toast says 2. In "com.a.b foo", the
     * token "foo" has no dot, so a toast names it and nothing is saved.
     */
    private void doAdd() {
        String raw = input == null ? "" : input.getText().toString().trim();
        if (raw.isEmpty()) { a.toast("请输入包名"); return; }
        List<String> pkgs = new ArrayList<>();
        // The split treats runs of separators as a single break. Splitting a string made only of
        // separators yields no tokens, which is why pkgs is checked for empty again afterwards.
        for (String s : raw.split("[\\s,;]+")) {
            String p = s.trim();
            if (p.isEmpty()) continue;
            // Requires at least two dot-separated segments, each made of letters, digits,
            // underscores or the wildcard *, so com.foo.* is admitted as the tip offers.
            if (!p.matches("[A-Za-z0-9_*]+(\\.[A-Za-z0-9_*]+)+")) { a.toast("包名格式不对：" + p); return; }
            pkgs.add(p);
        }
        if (pkgs.isEmpty()) { a.toast("请输入包名"); return; }
        // Everything is saved in one addCustomAll call, and only after every token has passed the
        // check.
        Prefs.get(c).addCustomAll(pkgs);
        a.toast("已加入 " + pkgs.size() + " 条");
        a.refreshCurrent();
    }
}
