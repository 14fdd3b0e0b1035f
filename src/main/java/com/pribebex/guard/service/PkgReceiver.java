/*
 * Reacts to package broadcasts. Every broadcast clears the Apps cache. When a package is added or
 * replaced and protection is on, the package is checked with Scanner, any threat found is reported
 * to GuardService, and the service is started if it is down.
 */
package com.pribebex.guard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.Scanner;

/**
 * Invalidates the app cache on any package change. On PACKAGE_ADDED or
 * PACKAGE_REPLACED, checks the package and reports it if it is a threat.
 */
public class PkgReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Runs first, so the cache is cleared even for removals and for broadcasts that carry
            // no package.
            Apps.invalidate();
            String act = intent == null ? "" : String.valueOf(intent.getAction());
            Uri data = intent == null ? null : intent.getData();
            // The package name is the scheme-specific part of the data URI; for example,
            // "package:com.example" gives "com.example".
            String pkg = (intent != null && data != null) ? data.getSchemeSpecificPart() : null;
            if (pkg == null || pkg.isEmpty()) return;
            if (act.endsWith("PACKAGE_ADDED")
                    || act.endsWith("PACKAGE_REPLACED")) {
                if (!Prefs.get(context).protectionOn()) return;
                Scanner.Threat t = Scanner.checkOne(context, pkg);
                if (t != null) GuardService.threat(context, t);
                if (!GuardService.running()) GuardService.start(context);
            }
        } catch (Throwable ignored) {
        }
    }
}
