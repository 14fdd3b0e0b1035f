/*
 * Restarts protection after a boot, unlock or app-update broadcast when auto-start is on: it
 * starts GuardService, schedules its heartbeat, clears the Apps cache and warms up Shell.
 */
package com.pribebex.guard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Shell;

/**
 * Starts protection after reboot when enabled.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent gives "", and a null action gives "null"; neither contains any
            // keyword, so nothing starts.
            String action = intent == null ? "" : String.valueOf(intent.getAction());
            if (!Prefs.get(context).autoStart()) return;
            // Matching is by substring, so any action containing one of these words triggers the
            // start.
            if (action.contains("BOOT") || action.contains("QUICKBOOT") || action.contains("REPLACED")
                    || action.contains("UNLOCKED") || action.contains("PACKAGE_REPLACED")) {
                GuardService.start(context);
                GuardService.scheduleHeartbeat(context);
                Apps.invalidate();
                Shell.warmUp();
            }
        } catch (Throwable ignored) {
        }
    }
}
