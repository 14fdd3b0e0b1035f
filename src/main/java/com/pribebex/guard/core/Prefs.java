/*
 * The app's settings, lists and counters, kept in one SharedPreferences file. get() hands out one
 * instance per process, built on the application context. Switches and numbers are plain getters
 * and setters; the custom block list is kept in the order it was added, and an entry holding '*'
 * blocks every package that fits it. The user's whitelist edits are two sets, added and removed.
 */
package com.pribebex.guard.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** 设置、名单与计数（单个 SharedPreferences 文件）。 */
public final class Prefs {

    /**
     * The one instance handed out by get(); it is replaced whenever a different application
     * context is passed in.
     */
    private static Prefs sInst;
    private final Context app;
    private final SharedPreferences sp;

    private Prefs(Context app) {
        this.app = app;
        // Every setting, list and counter lives in this one private file, so clearing it resets
        // the app to the defaults written in the getters below.
        this.sp = app.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build one instance. Contexts are compared by
     * identity, so a new Application object (for example a fresh Robolectric run) gets a new Prefs
     * instead of one bound to the old context.
     */
    public static synchronized Prefs get(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (sInst == null || sInst.app != app) sInst = new Prefs(app);
        return sInst;
    }

    private boolean bool(String k, boolean def) { return sp.getBoolean(k, def); }
    /**
     * apply() saves in the background, but later reads through the same SharedPreferences see the
     * new value at once.
     */
    private void put(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    private int num(String k, int def) { return sp.getInt(k, def); }
    private void put(String k, int v) { sp.edit().putInt(k, v).apply(); }
    /**
     * A missing key counts as 0, so the first increment stores 1.
     */
    private void inc(String k) { put(k, num(k, 0) + 1); }

    /* ── 开关 ── */
    public boolean protectionOn() { return bool("protection_on", true); }
    public void setProtectionOn(boolean v) { put("protection_on", v); }
    public boolean autoStart() { return bool("auto_start", true); }
    public void setAutoStart(boolean v) { put("auto_start", v); }
    public boolean lockGuard() { return bool("lock_guard", true); }
    public void setLockGuard(boolean v) { put("lock_guard", v); }
    public boolean volumeGuard() { return bool("volume_guard", true); }
    public void setVolumeGuard(boolean v) { put("volume_guard", v); }
    public boolean privacyGuard() { return bool("privacy_guard", false); }
    public void setPrivacyGuard(boolean v) { put("privacy_guard", v); }
    public boolean escalateKill() { return bool("escalate_kill", true); }
    public void setEscalateKill(boolean v) { put("escalate_kill", v); }
    public boolean blockCustom() { return bool("block_custom", true); }
    public void setBlockCustom(boolean v) { put("block_custom", v); }
    public boolean rescueVol() { return bool("rescue_vol", true); }
    public void setRescueVol(boolean v) { put("rescue_vol", v); }
    public boolean rescueBoth() { return bool("rescue_both", true); }
    public void setRescueBoth(boolean v) { put("rescue_both", v); }
    public boolean rescueHold() { return bool("rescue_hold", true); }
    public void setRescueHold(boolean v) { put("rescue_hold", v); }
    public boolean volDownInstead() { return bool("vol_down_instead", false); }
    public void setVolDownInstead(boolean v) { put("vol_down_instead", v); }
    public boolean shakeEnabled() { return bool("shake_enabled", true); }
    public void setShakeEnabled(boolean v) { put("shake_enabled", v); }

    /* ── 数值 ── */
    public int shakeCount() { return num("shake_count", 4); }
    public void setShakeCount(int v) { put("shake_count", v); }
    public float shakeSensitivity() { return sp.getFloat("shake_sensitivity", 12f); }
    public void setShakeSensitivity(float v) { sp.edit().putFloat("shake_sensitivity", v).apply(); }
    public int rescueVolCount() { return num("rescue_vol_count", 6); }
    public void setRescueVolCount(int v) { put("rescue_vol_count", v); }
    public int rescueBothCount() { return num("rescue_both_count", 3); }
    public void setRescueBothCount(int v) { put("rescue_both_count", v); }
    /**
     * These timings and counts are fixed; they are not stored and have no setters.
     */
    public long rescueHoldMs() { return 2000L; }
    public long shakeWindow() { return 1500L; }
    public long rescueVolWindow() { return 3000L; }
    public long volWindow() { return 2000L; }
    public int volCount() { return 5; }
    public String customGesture() { return sp.getString("custom_gesture", ""); }
    public void setCustomGesture(String v) { sp.edit().putString("custom_gesture", v).apply(); }

    /**
     * 0 means the value was never set; the first start writes a real time, which AppStartTest
     * checks is above 0.
     */
    public long installAt() { return sp.getLong("install_at", 0L); }
    public void setInstallAt(long v) { sp.edit().putLong("install_at", v).apply(); }
    public long lastScanAt() { return sp.getLong("last_scan_at", 0L); }
    public void setLastScanAt(long v) { sp.edit().putLong("last_scan_at", v).apply(); }
    public void setStatThreats(int v) { put("stat_threats", v); }

    /* ── 计数 ── */
    public int statScans() { return num("stat_scans", 0); }
    public void incScans() { inc("stat_scans"); }
    public int statRescue() { return num("stat_rescue", 0); }
    public void incRescue() { inc("stat_rescue"); }
    public int statPrivacy() { return num("stat_privacy", 0); }
    public void incPrivacy() { inc("stat_privacy"); }
    public int statBlocks() { return num("stat_blocks", 0); }
    public void incBlocks() { inc("stat_blocks"); }
    public void incLockKills() { inc("stat_lock_kills"); }
    public void incVolEvents() { inc("stat_vol_events"); }

    /* ── 隐私防护记录 ── */
    public Set<String> privacyBlocked() { return set("privacy_blocked"); }
    /**
     * A copy is stored so the caller can keep changing its own set without touching the saved one.
     */
    public void setPrivacyBlocked(Set<String> v) { sp.edit().putStringSet("privacy_blocked", new HashSet<>(v)).apply(); }

    /* ── 自定义病毒库（按加入顺序，一行一条） ── */
    public List<String> customDbList() {
        // The list is kept as one string with one entry per line. Empty pieces are skipped, so an
        // unset preference gives an empty list instead of one empty entry.
        List<String> out = new ArrayList<>();
        for (String s : sp.getString("custom_db", "").split("\n")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    // 条目里的 * 匹配任意一段字符，如 com.foo.* 拦下整族
    public boolean isCustom(String pkg) {
        // A null package never matches.
        if (pkg == null) return false;
        for (String e : customDbList()) {
            if (e.equals(pkg)) return true;
            // Everything is quoted except the stars. For example, "com.foo.*" becomes
            // \Qcom.foo.\E.*\Q\E. That matches the whole of "com.foo.bar" and also "com.foo."
            // itself, but not "com.foobar", because the dot is literal.
            if (e.contains("*") && pkg.matches(Pattern.quote(e).replace("*", "\\E.*\\Q"))) return true;
        }
        return false;
    }

    public void addCustom(String pkg) { addCustomAll(Arrays.asList(pkg)); }

    public void addCustomAll(List<String> pkgs) {
        List<String> l = customDbList();
        // Entries already stored, and repeats within pkgs, are skipped because l grows as entries
        // are added. New entries go at the end, which keeps the insertion order.
        for (String p : pkgs) if (!l.contains(p)) l.add(p);
        // The whole batch is saved in one write.
        sp.edit().putString("custom_db", String.join("\n", l)).apply();
    }

    public void removeCustom(String pkg) {
        List<String> l = customDbList();
        // Only the first equal entry is removed; addCustomAll keeps entries unique, so that is the
        // only one. An absent entry leaves the list unchanged, and it is rewritten as it was.
        l.remove(pkg);
        sp.edit().putString("custom_db", String.join("\n", l)).apply();
    }

    /* ── 白名单增删 ── */
    public Set<String> whiteAdded() { return set("white_added"); }
    public Set<String> whiteRemoved() { return set("white_removed"); }

    public void addWhite(String pkg) { moveWhite(pkg, "white_added", "white_removed"); }
    public void removeWhite(String pkg) { moveWhite(pkg, "white_removed", "white_added"); }

    /**
     * Moving keeps pkg in at most one of the two sets. Adding and then removing the same package
     * leaves it only in white_removed. Both sets are saved in one edit.
     */
    private void moveWhite(String pkg, String into, String outOf) {
        Set<String> in = set(into), out = set(outOf);
        in.add(pkg);
        out.remove(pkg);
        sp.edit().putStringSet(into, in).putStringSet(outOf, out).apply();
    }

    /**
     * This drops every user edit to the whitelist in one edit.
     */
    public void resetWhite() { sp.edit().remove("white_added").remove("white_removed").apply(); }

    // SharedPreferences 返回的集合不可改，这里给一份拷贝
    private Set<String> set(String k) { return new HashSet<>(sp.getStringSet(k, new HashSet<>())); }
}
