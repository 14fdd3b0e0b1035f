/*
 * Watchdog tick that starts GuardService again when protection and auto-start are both on but the
 * service is not running, then warms up Shell.
 */
package com.pribebex.guard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Shell;

/**
 * Watchdog tick: restarts the guard service if protection is on and it is not running.
 */
public class HeartbeatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Prefs prefs = Prefs.get(context);
            // If either setting is off, the tick ends without touching the service.
            if (!prefs.protectionOn() || !prefs.autoStart()) return;
            if (!GuardService.running()) GuardService.start(context);
            Shell.warmUp();
        } catch (Throwable ignored) {
        }
    }
}
