/*
 * Holds the colour palette and small static factories that build the app's views in code, without
 * layouts from resources. Sizes are passed in dp and converted through dp() before use, and shapes
 * are GradientDrawables with rounded corners. Higher-level helpers such as card, item, iconBadge
 * and toggle are built from the lower ones, so a change to a colour or size here shows up on every
 * page that uses them. A Context is needed only for density and for creating views.
 */
package com.pribebex.guard.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * 轻量样式工具。
 *
 * 这里不用任何第三方 UI 库（无 Compose / 无 XML）：全部用 Android 自带的 View + GradientDrawable
 * 在 Java 里搭，颜色统一在这里定义。
 */
public final class UIKit {
    /**
     * The private constructor keeps the class a static-only holder.
     */
    private UIKit() {}

    /* ── 颜色 ── */
    public static final int ACCENT = 0xFF2E6BE6;       // 强调蓝
    public static final int ACCENT_SOFT = 0xFFEEF3FE;
    public static final int BG = 0xFFFFFFFF;           // 白
    public static final int CARD_BORDER = 0xFFEDEFF3;  // 卡片描边 / 分割线
    public static final int INK = 0xFF14161A;
    public static final int INK2 = 0xFF6B7280;
    public static final int INK3 = 0xFFA3AAB4;
    public static final int SOFT = 0xFFF6F7F9;
    public static final int OK = 0xFF1FA971;           // 成功绿
    public static final int OK_SOFT = 0xFFEBF7F1;
    public static final int WARN = 0xFFE9A23B;
    public static final int WARN_SOFT = 0xFFFDF5E7;
    public static final int DANGER = 0xFFE5484D;
    public static final int DANGER_SOFT = 0xFFFDEDED;

    /**
     * applyDimension returns a float and the cast truncates it. 16dp at density 2.625 gives 42 px,
     * while 0.8dp at density 1 gives 0, which divider guards against.
     */
    public static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    /**
     * rp is a corner radius in dp; it is converted here so callers pass the same number on every
     * screen density.
     */
    public static GradientDrawable round(int color, float rp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, rp));
        return g;
    }

    public static GradientDrawable roundStroke(int color, float rp, int stroke, Context c) {
        GradientDrawable g = round(color, rp, c);
        // The stroke width is fixed at 1dp; the stroke argument is the colour, not the width.
        g.setStroke(dp(c, 1), stroke);
        return g;
    }

    /**
     * Returns the same view, so a background can be set inline inside an addView call.
     */
    public static View bg(View v, Drawable d) { v.setBackground(d); return v; }

    /* ── 文字 ── */
    public static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Turning off font padding makes the text bounds hug the glyphs, so the padding that
        // callers set is the real spacing.
        t.setIncludeFontPadding(false);
        // Bold text uses the medium family plus the BOLD style; setTextSize(float) takes its value
        // in sp.
        t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }
    public static TextView title(Context c, CharSequence s) { return text(c, s, 19, INK, true); }
    public static TextView sub(Context c, CharSequence s) { return text(c, s, 13, INK2, false); }
    public static TextView caption(Context c, CharSequence s) { return text(c, s, 12, INK3, false); }

    /* ── 容器 ── */
    public static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    public static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        // Gives 16dp corners, a 1dp border and 16dp padding on every side; callers that need
        // tighter rows override the padding afterwards.
        l.setBackground(roundStroke(BG, 16, CARD_BORDER, c));
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        l.setElevation(dp(c, 1));
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    public static LinearLayout.LayoutParams lpMatch() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    /**
     * A width of 0 with a weight lets the parent LinearLayout share its leftover width in
     * proportion to the weights.
     */
    public static LinearLayout.LayoutParams lpWeight(float w) {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w);
    }
    public static void margin(View v, int l, int t, int r, int b) {
        // Only a view that already has margin-capable layout params is changed; a view with no
        // params yet is left as it is, so call this after the params are set or the view is added.
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) p).setMargins(l, t, r, b);
            v.setLayoutParams(p);
        }
    }

    public static View space(Context c, int hp) {
        View v = new View(c);
        // Makes a vertical gap of hp dp; its 1px width and lack of a background keep it invisible.
        v.setLayoutParams(lp(1, dp(c, hp)));
        return v;
    }

    public static View divider(Context c) {
        View d = new View(c);
        d.setBackgroundColor(CARD_BORDER);
        d.setLayoutParams(lpMatch());
        // The height is forced to at least 1 px because dp(c, 0.8f) truncates to 0 at density 1.
        d.getLayoutParams().height = Math.max(1, dp(c, 0.8f));
        return d;
    }

    /* ── 按钮 ── */
    public static TextView button(Context c, CharSequence s, boolean primary) {
        TextView b = text(c, s, 15, primary ? BG : INK, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 18), dp(c, 13), dp(c, 18), dp(c, 13));
        GradientDrawable bg = round(primary ? ACCENT : BG, 12, c);
        // Secondary buttons get a 1dp outline because their fill matches the white card behind
        // them.
        if (!primary) bg.setStroke(dp(c, 1), 0xFFE3E7EC);
        // With a null mask the ripple is clipped to the rounded content drawable, so it follows
        // the 12dp corners.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33FFFFFF : 0x11000000), bg, null));
        // The button is clickable and focusable so the ripple reacts and focus navigation can
        // reach it; smallButton sets only clickable.
        b.setClickable(true); b.setFocusable(true);
        return b;
    }

    public static TextView smallButton(Context c, CharSequence s, int color) {
        TextView b = text(c, s, 13, color, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(BG); bg.setCornerRadius(dp(c, 10));
        bg.setStroke(dp(c, 1), 0xFFE3E7EC);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x11000000), bg, null));
        b.setClickable(true);
        return b;
    }

    public static TextView pill(Context c, CharSequence s, int fg, int bgc) {
        TextView t = text(c, s, 11, fg, true);
        t.setPadding(dp(c, 9), dp(c, 4), dp(c, 9), dp(c, 4));
        // fg colours the label and bgc colours the rounded fill behind it.
        t.setBackground(round(bgc, 8, c));
        return t;
    }

    /* ── 图标 ── */
    public static ImageView icon(Context c, String name, int dp, int color) {
        // The int parameter named dp does not hide the method: Java keeps method and variable
        // names apart, so dp(c, dp) still converts, giving a square view of that many dp.
        ImageView v = new ImageView(c);
        v.setImageDrawable(new IconDrawable(c, name, color));
        v.setLayoutParams(lp(dp(c, dp), dp(c, dp)));
        return v;
    }

    /** 圆角色块里的图标块（列表项左侧） */
    public static FrameLayout iconBadge(Context c, String name, int bgc, int fg) {
        FrameLayout fl = new FrameLayout(c);
        // Builds a 42dp badge with a 21dp icon centred inside it, both tinted by the colours
        // passed in.
        int size = dp(c, 42);
        fl.setLayoutParams(lp(size, size));
        fl.setBackground(round(bgc, 13, c));
        ImageView v = new ImageView(c);
        v.setImageDrawable(new IconDrawable(c, name, fg));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(c, 21), dp(c, 21));
        p.gravity = Gravity.CENTER;
        fl.addView(v, p);
        return fl;
    }

    /** 强调色 Switch */
    public static Switch toggle(Context c, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch sw = new Switch(c);
        // Order matters here. A ColorStateList uses the first state set that matches, so the
        // checked entry must come before the empty catch-all, or the unchecked colours would
        // always win.
        int[][] states = new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} };
        int[] thumb = new int[]{ ACCENT, BG };
        int[] track = new int[]{ ACCENT_SOFT, 0xFFE6E9EE };
        sw.setThumbTintList(new ColorStateList(states, thumb));
        sw.setTrackTintList(new ColorStateList(states, track));
        // The checked state is set before the listener is attached, so building the switch never
        // fires the listener and never writes the value back.
        sw.setChecked(on);
        sw.setOnCheckedChangeListener(l);
        sw.setPadding(0, 0, dp(c, 4), 0);
        return sw;
    }

    /** 列表项：左圆角图标 + 标题 + 副文 + 尾部视图 */
    public static LinearLayout item(Context c, String iconName, String title, String sub, int iconBg, int iconFg, View trailing) {
        // Lays out the badge, then a weighted text column, then the optional trailing view, with
        // 10dp of vertical padding.
        LinearLayout row = row(c);
        row.setPadding(0, dp(c, 10), 0, dp(c, 10));
        row.addView(iconBadge(c, iconName, iconBg, iconFg));
        LinearLayout col = col(c);
        col.setPadding(dp(c, 12), 0, dp(c, 8), 0);
        col.addView(text(c, title, 15, INK, true));
        // A null or empty sub leaves the row with only the title line.
        if (sub != null && !sub.isEmpty()) {
            TextView s = text(c, sub, 12, INK2, false);
            s.setPadding(0, dp(c, 4), 0, 0);
            col.addView(s);
        }
        // The weight-1 column takes the remaining width, so the trailing view always sits at the
        // right edge.
        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // trailing may be null for rows that have neither a switch nor an arrow.
        if (trailing != null) row.addView(trailing);
        return row;
    }

    /**
     * Clears the top byte and writes a times 255 into it, so a = 0.5 gives 127 and 0xFF112233
     * becomes 0x7F112233. a is expected to lie between 0 and 1, since larger values spill past the
     * byte.
     */
    public static int alpha(int color, float a) { return (color & 0x00FFFFFF) | ((int) (a * 255) << 24); }

    /**
     * Returns true when the running SDK level is at least sdk.
     */
    public static boolean api(int sdk) { return Build.VERSION.SDK_INT >= sdk; }
    public static int getColor(Context c, int id) {
        // Context.getColor exists from API 23; older releases fall back to the deprecated
        // Resources.getColor.
        return api(23) ? c.getColor(id) : c.getResources().getColor(id);
    }

    /** TextView 判空后再设置文字 */
    public static void setText(TextView t, CharSequence s) { if (t != null) t.setText(s); }
}
