package com.pribebex.guard;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Shell;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the phone behind stubs/device (its state folder, $GUARD_DEVICE), packages installed
 * in Robolectric's PackageManager, and finding and waiting for what the screen shows.
 */
public final class Device {

    public static final File DIR = new File(System.getenv("GUARD_DEVICE"));

    private Device() { }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A new phone state, with root ready and the app list read again. */
    public static void reset() {
        File[] old = DIR.listFiles();
        if (old != null) for (File f : old) f.delete();
        DIR.mkdirs();
        Shell.rootNow();
        Apps.invalidate();
    }

    /** Installs pkg on both sides: the PackageManager and the device's installed list. */
    public static void install(String pkg, String label, boolean system, String... perms) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.requestedPermissions = perms;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        if (system) pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app().getPackageManager()).installPackage(pi);
        add("installed", pkg);
        Apps.invalidate();
    }

    /** Gives pkg a launcher entry. */
    public static void launcher(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(i, ri);
    }

    /** The packages whose accessibility services are enabled. */
    public static void a11y(String... pkgs) {
        List<AccessibilityServiceInfo> list = new ArrayList<>();
        for (String p : pkgs) {
            ResolveInfo ri = new ResolveInfo();
            ri.serviceInfo = new ServiceInfo();
            ri.serviceInfo.packageName = p;
            ri.serviceInfo.name = p + ".Svc";
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            ReflectionHelpers.setField(info, "mResolveInfo", ri);
            list.add(info);
        }
        AccessibilityManager am = (AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabledAccessibilityServiceList(list);
    }

    /** Appends lines to one of the device's state files (running, overlay, stubborn, ...). */
    public static void add(String file, String... lines) {
        try {
            DIR.mkdirs();
            Files.write(new File(DIR, file).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    /** Lines of a state file, or of the command log ("log"). */
    public static List<String> read(String file) {
        try {
            File f = new File(DIR, file);
            return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    /** Waits up to 15 s for cond, running the main looper meanwhile. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextActivity() { return shadowOf(app()).getNextStartedActivity(); }

    /** Every text shown under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    /** The view under root whose text is exactly text, or null. */
    public static TextView find(View root, String text) {
        List<TextView> hit = new ArrayList<>();
        collect(root, new ArrayList<>(), v -> { if (hit.isEmpty() && text.equals(v.getText().toString())) hit.add(v); });
        return hit.isEmpty() ? null : hit.get(0);
    }

    /** Clicks the view showing text, or the nearest clickable parent of it, and runs the main looper. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows " + text + " in " + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Visit { void on(TextView v); }

    private static void collect(View v, List<String> out, Visit visit) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
            if (visit != null) visit.on((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, visit);
        }
    }
}
