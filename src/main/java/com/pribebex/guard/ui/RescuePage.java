/*
 * Builds the rescue settings screen as one scrolling column of cards: a manual rescue button,
 * three trigger sections (shake, repeated volume presses, alternating up/down), a custom
 * volume-key sequence, the escalation switch and a fixed explanation. Every control writes
 * straight to Prefs when touched, and most then call a.refreshCurrent(); the steppers depend on
 * that call because they never update their own number. The values shown are read once from Prefs
 * when build starts.
 */
package com.pribebex.guard.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribebex.guard.core.Prefs;

/**
 * 救机页
 */
public class RescuePage extends BasePage {

    /**
     * Receives the new value from stepper; it is only called when the clamped value differs from
     * the current one.
     */
    public interface IntSetter { void set(int v); }

    public RescuePage(MainActivity activity) { super(activity); }

    @Override public View build() {
        // Read once; every toggle and stepper below shows the value held here when build ran.
        Prefs p = Prefs.get(c);
        LinearLayout root = UIKit.col(c);
        root.addView(header("救机", "被困住时的最后一道出口"));

        //── 立即救机 ──
        LinearLayout rescueCard = UIKit.card(c);
        rescueCard.setBackground(UIKit.round(UIKit.ACCENT_SOFT, 16, c));
        LinearLayout rRow = UIKit.row(c);
        rRow.addView(UIKit.iconBadge(c, "rescue", UIKit.BG, UIKit.ACCENT));
        LinearLayout rTxt = UIKit.col(c); rTxt.setPadding(UIKit.dp(c,13),0,0,0);
        rTxt.addView(UIKit.text(c, "现在就能进救机", 16, UIKit.INK, true));
        TextView st = UIKit.text(c, "弹出全部应用列表，正在运行的排在最前，你自己决定停哪个、卸哪个。", 12, UIKit.INK2, false);
        st.setPadding(0,UIKit.dp(c,5),0,0); st.setLineSpacing(UIKit.dp(c,3),1f); rTxt.addView(st);
        rRow.addView(rTxt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rescueCard.addView(rRow);
        TextView go = UIKit.button(c, "立即进入救机", true);
        LinearLayout.LayoutParams g=UIKit.lpMatch(); g.topMargin=UIKit.dp(c,14); go.setLayoutParams(g);
        // Goes through RescueLauncher.showRescue, so a manual entry also bumps the Prefs counter
        // and tries the overlay before the activity.
        go.setOnClickListener(v -> RescueLauncher.showRescue(c, "手动进入救机"));
        rescueCard.addView(go);
        root.addView(rescueCard);

        //── 触发 · 摇晃 ──
        root.addView(section("触发方式 · 摇晃"));
        LinearLayout shake = UIKit.card(c); shake.setPadding(UIKit.dp(c,16),UIKit.dp(c,4),UIKit.dp(c,16),UIKit.dp(c,6));
        shake.addView(UIKit.item(c,"rescue","连续摇晃手机","日常不易误触发，被锁机时最好用",UIKit.OK_SOFT,UIKit.OK,
                UIKit.toggle(c, p.shakeEnabled(), (b,ck)->{ p.setShakeEnabled(ck); a.refreshCurrent(); })));
        shake.addView(UIKit.divider(c));
        // Range 2 to 8; at 2, for example, minus computes max(2, 1) = 2, equal to the current
        // value, so nothing is saved.
        shake.addView(stepper("摇晃次数", "在时间窗口内连续达到该次数才触发", p.shakeCount(), 2, 8, "次", n->{ p.setShakeCount(n); a.refreshCurrent(); }));
        shake.addView(UIKit.divider(c));
        // The stored sensitivity is rounded for display and the setter only ever gets whole
        // numbers from 6 to 20; for example 12.6 shows as 13 and plus saves 14.
        shake.addView(stepper("识别灵敏度", "数值越小越灵敏（越省力）", Math.round(p.shakeSensitivity()), 6, 20, "", n->{ p.setShakeSensitivity(n); a.refreshCurrent(); }));
        root.addView(shake);

        //── 触发 · 音量键 ──
        root.addView(section("触发方式 · 音量键"));
        LinearLayout vol = UIKit.card(c); vol.setPadding(UIKit.dp(c,16),UIKit.dp(c,4),UIKit.dp(c,16),UIKit.dp(c,6));
        vol.addView(UIKit.item(c,"bolt","连按音量上键","音量已到顶也能计数，适合屏幕被挡死时",UIKit.ACCENT_SOFT,UIKit.ACCENT,
                UIKit.toggle(c, p.rescueVol(), (b,ck)->{ p.setRescueVol(ck); a.refreshCurrent(); })));
        vol.addView(UIKit.divider(c));
        // Allowed 4 to 20 presses, saved through setRescueVolCount.
        vol.addView(stepper("触发次数", "连续按同一个音量键达到该次数即触发", p.rescueVolCount(), 4, 20, "次", n->{ p.setRescueVolCount(n); a.refreshCurrent(); }));
        vol.addView(UIKit.divider(c));
        // Only writes volDownInstead; nothing else on this page reads it.
        vol.addView(UIKit.item(c,"bolt","改用音量下键","担心和调节音量混淆时，可换下键触发",UIKit.SOFT,UIKit.INK2,
                UIKit.toggle(c, p.volDownInstead(), (b,ck)->{ p.setVolDownInstead(ck); a.refreshCurrent(); })));
        root.addView(vol);

        //── 触发 · 组合键 ──
        root.addView(section("触发方式 · 组合键"));
        LinearLayout combo = UIKit.card(c); combo.setPadding(UIKit.dp(c,16),UIKit.dp(c,4),UIKit.dp(c,16),UIKit.dp(c,6));
        combo.addView(UIKit.item(c,"rescue","音量上 + 下 交替连按","两个键一起乱按才触发，日常使用几乎不会误触",UIKit.OK_SOFT,UIKit.OK,
                UIKit.toggle(c, p.rescueBoth(), (b,ck)->{ p.setRescueBoth(ck); a.refreshCurrent(); })));
        combo.addView(UIKit.divider(c));
        combo.addView(stepper("交替轮数", "上、下各按满该次数即触发", p.rescueBothCount(), 2, 8, "轮", n->{ p.setRescueBothCount(n); a.refreshCurrent(); }));
        root.addView(combo);

        //── 自定义手势 ──
        root.addView(section("自定义手势"));
        LinearLayout gesture = UIKit.card(c);
        gesture.addView(UIKit.text(c, "音量键序列", 15, UIKit.INK, true));
        TextView gt = UIKit.text(c, "自己定一串只有你知道的按键顺序，按对了就直接进救机。写法：up 表示音量加，down 表示音量减，逗号分隔，例如 up,up,down,down。留空则关闭。", 12, UIKit.INK2, false);
        gt.setPadding(0,UIKit.dp(c,6),0,0); gt.setLineSpacing(UIKit.dp(c,3),1f); gesture.addView(gt);
        EditText ge = new EditText(c); ge.setHint("up,up,down,down"); ge.setTextSize(14);
        ge.setSingleLine(true); ge.setHintTextColor(UIKit.INK3); ge.setTextColor(UIKit.INK);
        ge.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        ge.setText(p.customGesture());
        LinearLayout.LayoutParams geP=UIKit.lpMatch(); geP.topMargin=UIKit.dp(c,10); ge.setLayoutParams(geP);
        gesture.addView(ge);
        TextView save = UIKit.button(c, "保存手势", false);
        LinearLayout.LayoutParams sP=UIKit.lpMatch(); sP.topMargin=UIKit.dp(c,10); save.setLayoutParams(sP);
        save.setOnClickListener(v -> {
            // A null Editable becomes empty and surrounding spaces are trimmed; the text is stored
            // as typed, with no check that it holds only up and down.
            String seq = ge.getText() == null ? "" : ge.getText().toString().trim();
            // An empty string is saved as is, and the toast then reports the gesture as turned
            // off.
            p.setCustomGesture(seq);
            a.toast(seq.isEmpty() ? "已关闭自定义手势" : "已保存：" + seq);
            a.refreshCurrent();
        });
        gesture.addView(save);
        root.addView(gesture);

        //── 处置强度 ──
        root.addView(section("处置强度"));
        LinearLayout esc = UIKit.card(c); esc.setPadding(UIKit.dp(c,16),UIKit.dp(c,4),UIKit.dp(c,16),UIKit.dp(c,4));
        // Unlike the other switches, this one only writes the pref and does not call
        // refreshCurrent.
        esc.addView(UIKit.item(c,"alert","顽固病毒升级处置","进程杀不掉时，摘除无障碍与悬浮窗，并停用该应用",UIKit.WARN_SOFT,UIKit.WARN,
                UIKit.toggle(c, p.escalateKill(), (b,ck)->p.setEscalateKill(ck))));
        root.addView(esc);

        LinearLayout tip = UIKit.card(c); tip.setBackground(UIKit.round(UIKit.SOFT, 14, c));
        tip.addView(UIKit.text(c, "救机时会做什么", 14, UIKit.INK, true));
        TextView tt = UIKit.text(c, "1. 先摘掉正在遮挡屏幕的悬浮窗与无障碍权限，保证界面能显示\n"
            + "2. 列出全部应用，运行中的优先排列\n"
            + "3. 你点哪个就处置哪个，可强制停止，也可直接卸载\n"
            + "4. 全部动作会重试多轮，杀不掉会自动升级手段", 12, UIKit.INK2, false);
        tt.setPadding(0,UIKit.dp(c,9),0,0); tt.setLineSpacing(UIKit.dp(c,4),1f); tip.addView(tt);
        root.addView(tip);
        return scroller(root);
    }

    /**
     * Builds a title and description beside a minus, number and plus row; val is captured once, so
     * each click computes from the value at build time.
     */
    private View stepper(String title, String desc, int val, int min, int max, String suffix, IntSetter set) {
        LinearLayout col = UIKit.col(c); col.setPadding(0,UIKit.dp(c,10),0,UIKit.dp(c,10));
        LinearLayout top = UIKit.row(c);
        LinearLayout txt = UIKit.col(c); txt.addView(UIKit.text(c, title, 15, UIKit.INK, true));
        TextView d = UIKit.text(c, desc, 12, UIKit.INK2, false); d.setPadding(0,UIKit.dp(c,4),0,0); txt.addView(d);
        top.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView num = UIKit.text(c, val + suffix, 15, UIKit.ACCENT, true); num.setGravity(Gravity.CENTER);
        num.setPadding(UIKit.dp(c,8),0,UIKit.dp(c,8),0);
        TextView minus = UIKit.smallButton(c, "－", UIKit.INK);
        // Clamped to min, and an equal result skips the setter; the label never changes here, so a
        // second tap before the page refreshes computes from the same val again.
        minus.setOnClickListener(v -> { int n = Math.max(min, val - 1); if (n != val) set.set(n); });
        TextView plus = UIKit.smallButton(c, "＋", UIKit.INK);
        // Clamped to max the same way: at 8 in the range 2 to 8, min(8, 9) = 8 and nothing is
        // saved.
        plus.setOnClickListener(v -> { int n = Math.min(max, val + 1); if (n != val) set.set(n); });
        LinearLayout ar = UIKit.row(c); ar.addView(minus); ar.addView(num); ar.addView(plus);
        top.addView(ar); col.addView(top); return col;
    }
}
