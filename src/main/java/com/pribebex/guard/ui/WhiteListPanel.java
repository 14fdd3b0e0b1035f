/*
 * Lists installed apps with a search box, and lets each app be toggled either in the whitelist or,
 * in custom mode, in the custom block list; a package name can also be added by hand. build()
 * creates the fixed views and then calls load(), which reads and sorts apps on a background thread
 * and hands the result to the UI thread. render() is the only redraw path. It filters the loaded
 * apps by the query, shows at most limit rows, and is re-run after search edits, manual adds,
 * resets, custom-block toggles and "show more". The fields query, limit and all are only changed
 * on the UI thread.
 */
package com.pribebex.guard.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Whitelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 白名单内容面板：搜索框 + 拉取并展示应用列表 + 开关 + 手动加包名。
 * 供独立的白名单页面复用。
 */
public class WhiteListPanel {

    private final Context context;
    private final Runnable onClose;
    /**
     * Decides which Prefs list the add button and the row controls write to, and whether the reset
     * button is shown.
     */
    private final boolean customMode;   // true: 勾选的是「自定义病毒包名拦截」

    private String query = "";
    /**
     * The number of rows render shows. It goes back to 40 on every search edit and grows by 60
     * with each "show more".
     */
    private int limit = 40;
    /**
     * Stays empty until the background load delivers. A render before that, for example from
     * typing in the search box, shows the "no apps" caption.
     */
    private List<Apps.Entry> all = new ArrayList<>();
    private LinearLayout listBox;
    private EditText search;

    public WhiteListPanel(Context context, boolean customMode, Runnable onClose) {
        this.context = context;
        this.customMode = customMode;
        this.onClose = onClose;
    }

    public View build() {
        LinearLayout root = UIKit.col(context);
        root.setPadding(UIKit.dp(context, 18), UIKit.dp(context, 12), UIKit.dp(context, 18), UIKit.dp(context, 28));
        root.setBackgroundColor(UIKit.BG);

        // 顶部：返回 + 标题
        LinearLayout top = UIKit.row(context);
        top.setPadding(0, UIKit.dp(context, 6), 0, UIKit.dp(context, 6));
        ImageView back = UIKit.icon(context, "back", 22, UIKit.INK);
        LinearLayout bk = UIKit.row(context);
        bk.setPadding(0, UIKit.dp(context, 6), UIKit.dp(context, 12), UIKit.dp(context, 6));
        bk.addView(back);
        bk.setOnClickListener(v -> onClose.run());
        top.addView(bk);

        LinearLayout t = UIKit.col(context);
        t.addView(UIKit.text(context, customMode ? "选择要拦截的应用" : "白名单", 20, UIKit.INK, true));
        t.addView(UIKit.text(context, customMode
                ? "加入后，这些应用一启动就会被拦下并提示卸载"
                : "白名单内的应用不会被扫描、拦截或收回权限", 12, UIKit.INK2, false));
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        // 搜索
        search = new EditText(context);
        search.setHint("搜索应用名或包名");
        search.setTextSize(14);
        search.setSingleLine(true);
        search.setHintTextColor(UIKit.INK3);
        search.setTextColor(UIKit.INK);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setBackground(UIKit.roundStroke(UIKit.SOFT, 11, UIKit.CARD_BORDER, context));
        search.setPadding(UIKit.dp(context, 12), UIKit.dp(context, 10), UIKit.dp(context, 12), UIKit.dp(context, 10));
        LinearLayout.LayoutParams lpS = UIKit.lpMatch();
        lpS.topMargin = UIKit.dp(context, 8);
        root.addView(search, lpS);

        // Every text change stores the trimmed query, resets paging to 40 and redraws the list.
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable e) {
                query = e.toString().trim(); limit = 40; render();
            }
        });

        // 手动添加包名
        LinearLayout addRow = UIKit.row(context);
        addRow.setPadding(0, UIKit.dp(context, 10), 0, 0);
        EditText pkg = new EditText(context);
        pkg.setHint("手动输入包名，如 com.example.app");
        pkg.setTextSize(13);
        pkg.setSingleLine(true);
        pkg.setHintTextColor(UIKit.INK3);
        pkg.setTextColor(UIKit.INK);
        pkg.setInputType(InputType.TYPE_CLASS_TEXT);
        pkg.setBackground(UIKit.roundStroke(UIKit.SOFT, 11, UIKit.CARD_BORDER, context));
        pkg.setPadding(UIKit.dp(context, 12), UIKit.dp(context, 9), UIKit.dp(context, 12), UIKit.dp(context, 9));
        addRow.addView(pkg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView add = UIKit.smallButton(context, "添加", UIKit.ACCENT);
        LinearLayout.LayoutParams lpA = UIKit.lp(UIKit.dp(context, 62), UIKit.dp(context, 38));
        lpA.leftMargin = UIKit.dp(context, 8);
        add.setLayoutParams(lpA);
        // Adds a single name only, with no splitting, using the custom database page's pattern
        // without its wildcard. Invalid text stays in the field; on success the field is
        // cleared and the list is redrawn so the row controls reflect the new entry.
        add.setOnClickListener(v -> {
            String s = pkg.getText().toString().trim();
            if (!s.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) { toast("包名格式不对"); return; }
            if (customMode) Prefs.get(context).addCustom(s);
            else            Prefs.get(context).addWhite(s);
            pkg.setText(""); render();
        });
        addRow.addView(add);
        root.addView(addRow);

        // Only whitelist mode offers the reset, since there is no default list for custom blocking
        // here.
        if (!customMode) {
            TextView reset = UIKit.smallButton(context, "恢复默认可信名单", UIKit.INK2);
            LinearLayout.LayoutParams lpR = UIKit.lpMatch();
            lpR.topMargin = UIKit.dp(context, 10);
            reset.setLayoutParams(lpR);
            reset.setOnClickListener(v -> { Prefs.get(context).resetWhite(); render(); });
            root.addView(reset);
        }

        listBox = UIKit.col(context);
        LinearLayout.LayoutParams lpL = UIKit.lpMatch();
        lpL.topMargin = UIKit.dp(context, 12);
        root.addView(listBox, lpL);

        // Called last because load() writes into listBox and returns early while it is null.
        load();
        return root;
    }

    private void load() {
        if (listBox == null) return;
        listBox.removeAllViews();
        listBox.addView(UIKit.caption(context, "正在读取应用列表…"));

        new Thread(() -> {
            // Copied into a new list so that sorting does not reorder the list returned by
            // Apps.installed.
            List<Apps.Entry> loaded = new ArrayList<>(Apps.installed(context, true));
            Collections.sort(loaded, new Comparator<Apps.Entry>() {
                public int compare(Apps.Entry a, Apps.Entry b) {
                    // Non-system apps come before system apps, and each group is ordered by label.
                    // String.valueOf turns a null label into "null", so the comparison cannot
                    // throw and the app sorts as that text.
                    if (a.system != b.system) return a.system ? 1 : -1;
                    return String.valueOf(a.label).compareTo(String.valueOf(b.label));
                }
            });
            // The result must be applied on the UI thread. An Activity context uses runOnUiThread,
            // and any other context posts through listBox.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> { all = loaded; render(); });
            } else {
                listBox.post(() -> { all = loaded; render(); });
            }
        }, "apps-load").start();
    }

    private void render() {
        if (listBox == null) return;
        listBox.removeAllViews();
        if (all.isEmpty()) { listBox.addView(UIKit.caption(context, "暂无可选应用")); return; }

        Prefs prefs = Prefs.get(context);
        List<Apps.Entry> filtered = new ArrayList<>();
        // Matching is a case-insensitive substring test on the label or the package name. Example:
        // the query "EXAMPLE" becomes "example" and matches the package "com.example.app". A null
        // label is skipped, and only the package is tested.
        String q = query.toLowerCase();
        for (Apps.Entry e : all) {
            if (!q.isEmpty()) {
                boolean hit = (e.label != null && e.label.toLowerCase().contains(q))
                           || e.pkg.toLowerCase().contains(q);
                if (!hit) continue;
            }
            filtered.add(e);
        }
        if (filtered.isEmpty()) { listBox.addView(UIKit.caption(context, "没有匹配的应用")); return; }

        // Example: with 100 matches and limit 40, 40 rows are shown plus a button showing the
        // total of 100. One tap raises limit to 100, every row is shown, and the button goes away.
        int show = Math.min(filtered.size(), limit);
        for (int i = 0; i < show; i++) listBox.addView(appRow(filtered.get(i), prefs));

        if (filtered.size() > show) {
            TextView more = UIKit.button(context, "显示更多（共 " + filtered.size() + " 个）", false);
            LinearLayout.LayoutParams lpM = UIKit.lpMatch();
            lpM.topMargin = UIKit.dp(context, 10);
            more.setLayoutParams(lpM);
            more.setOnClickListener(v -> { limit += 60; render(); });
            listBox.addView(more);
        }
    }

    /**
     * Builds one app row: icon, label with the package under it, a system tag for system apps,
     * then either the block button or the whitelist toggle.
     */
    private View appRow(Apps.Entry e, Prefs prefs) {
        LinearLayout r = UIKit.row(context);
        r.setPadding(UIKit.dp(context, 14), UIKit.dp(context, 11), UIKit.dp(context, 14), UIKit.dp(context, 11));
        r.setBackground(UIKit.roundStroke(UIKit.BG, 12, UIKit.CARD_BORDER, context));

        ImageView iv = new ImageView(context);
        // Apps with no icon get a generic drawn icon, so every row keeps the same layout.
        if (e.icon != null) iv.setImageDrawable(e.icon);
        else iv.setImageDrawable(new IconDrawable(context, "apps", UIKit.INK3));
        int sz = UIKit.dp(context, 34);
        LinearLayout.LayoutParams lpI = UIKit.lp(sz, sz);
        lpI.rightMargin = UIKit.dp(context, 11);
        r.addView(iv, lpI);

        LinearLayout col = UIKit.col(context);
        // Falls back to the package name when there is no label, so the title line is never empty.
        col.addView(UIKit.text(context, e.label == null ? e.pkg : e.label, 14, UIKit.INK, true));
        TextView p = UIKit.text(context, e.pkg, 11, UIKit.INK3, false);
        p.setPadding(0, UIKit.dp(context, 3), 0, 0);
        col.addView(p);
        r.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (e.system) {
            TextView tag = UIKit.pill(context, "系统", UIKit.INK2, UIKit.SOFT);
            LinearLayout.LayoutParams lpT = UIKit.lp(UIKit.dp(context, 42), UIKit.dp(context, 22));
            lpT.rightMargin = UIKit.dp(context, 8);
            r.addView(tag, lpT);
        }

        if (customMode) {
            // 自定义病毒库模式：勾选 = 加入对这个包名的拦截（一启动就拦下 + 弹窗提示卸载）
            boolean blocked = prefs.isCustom(e.pkg);
            TextView act = UIKit.smallButton(context, blocked ? "已加入" : "拦截",
                    blocked ? UIKit.INK2 : UIKit.DANGER);
            act.setOnClickListener(v -> {
                if (prefs.isCustom(e.pkg)) prefs.removeCustom(e.pkg);
                else prefs.addCustom(e.pkg);
                render();
            });
            r.addView(act);
        } else {
            // Shown as on only when the Whitelist check passes and the package is not in the
            // user's removed set. Flipping the toggle writes to Prefs without redrawing, because
            // the toggle already shows its own new state.
            boolean whitelisted = Whitelist.isWhitelisted(context, e.pkg) && !prefs.whiteRemoved().contains(e.pkg);
            r.addView(UIKit.toggle(context, whitelisted, (b, checked) -> {
                if (checked) prefs.addWhite(e.pkg); else prefs.removeWhite(e.pkg);
            }));
        }
        return r;
    }

    /**
     * Any failure while showing the toast is swallowed, so it never interrupts the add flow.
     */
    private void toast(String s) { try { Toast.makeText(context, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} }
}
