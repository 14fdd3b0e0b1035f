/*
 * The rescue and block screen that RescueLauncher opens when its overlay can't be shown. With a
 * package in the intent it shows BlockPanel for that app, otherwise RescuePanel with the reason;
 * the panels' close and exit callbacks finish it. The manifest lets it show over the lock screen.
 */
package com.pribebex.guard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** 救机 / 拦截页（覆盖不可用时的兜底）。 */
public class RescueActivity extends Activity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Intent i = getIntent();
        String reason = i.getStringExtra(RescueLauncher.EXTRA_REASON);
        String pkg = i.getStringExtra(RescueLauncher.EXTRA_BLOCK_PKG);
        setContentView(pkg != null
                ? BlockPanel.build(this, pkg, i.getStringExtra(RescueLauncher.EXTRA_BLOCK_LABEL), reason, this::finish, null)
                : RescuePanel.build(this, reason, this::finish));
    }
}
