/*
 * Hosts WhiteListPanel full-screen inside a scroll view. The intent's "mode" extra chooses between
 * whitelist editing and custom-blocking selection. VirusDb.load and Apps.invalidate are called
 * before the panel is built, so both run ahead of the panel's background read of installed apps.
 */
package com.pribebex.guard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.VirusDb;

/** 独立的白名单页 */
public class WhiteActivity extends Activity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        VirusDb.load(this);
        Apps.invalidate();

        // 支持 mode=custom：以「自定义病毒库拦截」模式打开，面板变成勾选应用
        boolean custom = getIntent() != null &&
                "custom".equals(getIntent().getStringExtra("mode"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(UIKit.BG);
        root.setFitsSystemWindows(true);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        sc.setBackgroundColor(UIKit.BG);

        // The panel's back arrow runs this callback, which closes the activity.
        WhiteListPanel panel = new WhiteListPanel(this, custom, () -> finish());
        sc.addView(panel.build(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(sc);
        setContentView(root);
    }
}
