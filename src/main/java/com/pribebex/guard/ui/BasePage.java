/*
 * Base for the pages MainActivity shows. A subclass builds its view in build() with the helpers
 * here: they wrap a column in a white scroll view and add a title header, small section labels and
 * spacers. refresh() asks the activity to show the page again.
 */
package com.pribebex.guard.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Base class for a scrollable page shown by MainActivity.
 */
public abstract class BasePage {

    protected final MainActivity a;
    /**
     * The activity also serves as the Context for every view built here.
     */
    protected final Context c;

    public BasePage(MainActivity a) {
        this.a = a;
        this.c = a;
    }

    public void refresh() {
        a.showPage();
    }

    public abstract View build();

    protected ScrollView scroller(LinearLayout inner) {
        ScrollView sv = new ScrollView(c);
        // Fill-viewport lets short content stretch to the full screen height.
        sv.setFillViewport(true);
        sv.setBackgroundColor(UIKit.BG);
        sv.setClipToPadding(false);
        inner.setPadding(UIKit.dp(c, 18), UIKit.dp(c, 6),
                UIKit.dp(c, 18), UIKit.dp(c, 26));
        // The inner column matches the scroll view's width and wraps its content height.
        sv.addView(inner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    protected LinearLayout header(String title, String subtitle) {
        LinearLayout h = UIKit.col(c);
        h.setPadding(0, UIKit.dp(c, 14), 0, UIKit.dp(c, 14));
        TextView t1 = UIKit.text(c, title, 24, UIKit.INK, true);
        h.addView(t1);
        // The subtitle is added only when it is non-empty, so null or "" gives a title-only
        // header.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView t2 = UIKit.text(c, subtitle, 13, UIKit.INK2, false);
            t2.setPadding(0, UIKit.dp(c, 6), 0, 0);
            h.addView(t2);
        }
        return h;
    }

    protected LinearLayout section(String label) {
        LinearLayout h = UIKit.row(c);
        h.setPadding(UIKit.dp(c, 2), UIKit.dp(c, 20), 0, UIKit.dp(c, 8));
        TextView tv = UIKit.text(c, label, 12, UIKit.INK3, true);
        h.addView(tv);
        return h;
    }

    protected View gap(int dp) {
        return UIKit.space(c, dp);
    }
}
