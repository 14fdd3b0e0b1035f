/*
 * Classifies installed apps in a fixed order: the user's custom rule list, then the whitelist,
 * then a VirusDb signature lookup, and finally a permission-based behavior score. scan walks every
 * entry from Apps.installed and reports progress as it goes. It collects Threat objects into a
 * Report, then tallies them by level, sorts them by score and records scan statistics in Prefs.
 * checkOne applies the same order to a single package but keeps only high-level behavior results.
 * Custom and signature hits always carry score 100 and LEVEL_HIGH.
 */
package com.pribebex.guard.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 病毒查杀核心：自定义规则、特征库与行为评分。 */
public final class Scanner {

    private Scanner() { }

    /**
     * Levels are compared by equality, and anything that is not LEVEL_HIGH counts toward
     * riskCount.
     */
    public static final int LEVEL_HIGH = 3;
    public static final int LEVEL_RISK = 2;

    public interface Progress { void onProgress(int done, int total, String current); }

    /** 扫描结果 */
    public static final class Report {
        public final List<Threat> threats = new ArrayList<>();
        /**
         * Every entry except the hard-coded package is counted here, and each one lands in exactly
         * one bucket, so scanned equals safe + skipped + threats.size().
         */
        public int scanned;
        public int safe;
        public int skipped;
        public int highCount;
        public int riskCount;
        /**
         * Wall-clock duration of the whole scan, including VirusDb.load and the Prefs updates
         * before it is set.
         */
        public long ms;
    }

    /** 一个被命中的威胁 */
    public static final class Threat {
        public Apps.Entry app;
        public String pkg;
        public String label;
        public String type;       // custom / lock / behavior，或特征库中的类型
        public String reason;
        /**
         * Behavior hits overwrite this default. Custom and signature hits set LEVEL_HIGH.
         */
        public int level = LEVEL_RISK;
        public int score;
        /**
         * True only for custom-rule hits.
         */
        public boolean custom;
    }

    /**
     * Blocks the calling thread for the whole scan. cb may be null, and exceptions thrown by cb
     * are swallowed so they cannot abort the scan.
     */
    public static Report scan(Context ctx, Progress cb) {
        long t0 = System.currentTimeMillis();
        VirusDb.load(ctx);
        Prefs p = Prefs.get(ctx);
        Report report = new Report();
        List<Apps.Entry> list = Apps.installed(ctx, true);
        // The enabled set is collected once up front, so each app costs a set lookup instead of a
        // new query.
        Set<String> enabledA11y = new HashSet<>(Sz.enabledA11yPackages(ctx));
        int total = list.size();
        int done = 0;
        for (Apps.Entry e : list) {
            done++;
            // Progress fires on every fourth app and on the last one: for 10 apps, at 4, 8 and 10.
            if (cb != null && (done % 4 == 0 || done == total)) {
                try { cb.onProgress(done, total, e.label); } catch (Throwable ignored) { }
            }
            // Skipped before the scanned counter, so this package never appears in any total.
            if (Apps.SELF.equals(e.pkg)) continue;
            report.scanned++;

            // 自定义规则：永远最优先
            if (p.isCustom(e.pkg)) {
                // Custom rules are checked before the whitelist, so a package that is both is
                // still reported as a threat.
                Threat t = new Threat();
                t.app = e; t.pkg = e.pkg; t.label = e.label;
                t.type = "custom";
                t.reason = "命中你的自定义病毒库，已禁止启动";
                t.level = LEVEL_HIGH;
                t.score = 100;
                t.custom = true;
                report.threats.add(t);
                continue;
            }

            // 白名单跳过
            if (Whitelist.isWhitelisted(ctx, e.pkg)) { report.skipped++; continue; }

            // 病毒库特征
            VirusDb.Sig sig = VirusDb.lookup(e.pkg);
            // Here the lookup uses e.pkg as given, while checkOne lowercases the name first.
            if (sig != null) {
                Threat t = new Threat();
                t.app = e; t.pkg = e.pkg; t.label = e.label;
                t.type = sig.type;
                t.reason = "命中特征库：" + sig.name;
                t.level = LEVEL_HIGH;
                t.score = 100;
                report.threats.add(t);
                continue;
            }

            // 行为检测
            Threat behavior = behavior(ctx, e, enabledA11y.contains(e.pkg));
            if (behavior != null) report.threats.add(behavior);
            else report.safe++;
        }
        // 按等级计数，再按分数从高到低排序
        for (Threat t : report.threats) {
            // Counting happens before sorting, so the totals do not depend on order.
            if (t.level == LEVEL_HIGH) report.highCount++; else report.riskCount++;
        }
        // b.score - a.score sorts in descending order. Ties keep discovery order because List.sort
        // is stable.
        report.threats.sort((a, b) -> b.score - a.score);
        report.ms = System.currentTimeMillis() - t0;
        p.incScans();
        p.setStatThreats(report.threats.size());
        p.setLastScanAt(System.currentTimeMillis());
        return report;
    }

    /** 行为评分：按权限组合累计分数，45 分以上视为风险，70 分以上为高危。 */
    private static Threat behavior(Context ctx, Apps.Entry e, boolean enabledA11y) {
        // Each rule adds points independently. For example, enabled accessibility with overlay
        // gives 52, SMS adds 28, and the total of 80 is LEVEL_HIGH with type lock.
        int score = 0;
        StringBuilder why = new StringBuilder();
        boolean hasLauncher = hasLauncher(ctx, e.pkg);
        long now = System.currentTimeMillis();
        // A firstInstall of 0 or less becomes 999 days, so the new-install rule cannot fire.
        // Integer division by one day rounds down, so an app installed 3 days 23 hours ago still
        // counts as 3.
        long ageDays = e.firstInstall > 0 ? (now - e.firstInstall) / 86_400_000L : 999;

        // 1. 开启了无障碍服务
        if (enabledA11y) {
            // The three branches are exclusive, and overlay takes precedence over a missing
            // launcher entry.
            if (e.hasOverlay) { score += 52; why.append("无障碍服务已启用 + 悬浮窗权限·"); }
            else if (!hasLauncher) { score += 34; why.append("无桌面入口却启用了无障碍服务·"); }
            else { score += 16; why.append("启用了无障碍服务·"); }
        } else if (e.hasA11y && e.hasOverlay) {
            // Accessibility that is declared but not enabled scores only when combined with
            // overlay.
            score += 18; why.append("声明无障碍 + 悬浮窗·");
        }

        // 2. 无障碍 + 短信
        if (enabledA11y && e.hasSms) { score += 28; why.append("无障碍 + 短信权限·"); }
        // 3. 设备管理器组合
        if (e.hasAdmin && e.hasOverlay) { score += 26; why.append("设备管理器 + 悬浮窗·"); }
        if (e.hasAdmin && enabledA11y)  { score += 22; why.append("设备管理器 + 无障碍·"); }
        // 4. 无桌面入口
        if (e.hasRecord && e.hasCamera && !hasLauncher) { score += 26; why.append("无桌面入口却可录音拍照·"); }
        if (e.hasOverlay && !hasLauncher) { score += 12; why.append("无桌面入口却可悬浮·"); }
        // 5. 短信
        if (e.hasSms && e.hasOverlay) { score += 18; why.append("短信 + 悬浮窗·"); }
        // 6. 名称关键词
        if (VirusDb.hasKeyword(e.pkg) || VirusDb.hasKeyword(e.label)) {
            score += 22; why.append("名称命中高危特征·");
        }
        // 7. 新装 + 敏感权限
        if (ageDays <= 3 && (enabledA11y || (e.hasA11y && e.hasOverlay))) {
            score += 12; why.append("近期新装即申请高危权限·");
        }

        // Below 45 the app is counted as safe, 45–69 is LEVEL_RISK and 70 or more is LEVEL_HIGH.
        // Device admin with overlay (26) plus SMS with overlay (18) makes 44, one point short.
        if (score < 45) return null;
        Threat t = new Threat();
        t.app = e; t.pkg = e.pkg; t.label = e.label;
        // Type lock depends only on enabled accessibility plus overlay, not on which rules
        // supplied the score.
        t.type = enabledA11y && e.hasOverlay ? "lock" : "behavior";
        t.score = score;
        t.level = score >= 70 ? LEVEL_HIGH : LEVEL_RISK;
        t.reason = (t.type.equals("lock") ? "疑似锁机类行为：" : "行为可疑：") + trim(why.toString());
        return t;
    }

    private static String trim(String s) {
        // Drops the trailing separator and turns the remaining ones into slashes, so "a·b·"
        // becomes "a / b".
        if (s.endsWith("·")) s = s.substring(0, s.length() - 1);
        return s.replace("·", " / ");
    }

    /**
     * Returns true on any exception, so a failed query never adds the no-launcher points.
     */
    private static boolean hasLauncher(Context ctx, String pkg) {
        try {
            Intent q = new Intent(Intent.ACTION_MAIN);
            q.addCategory(Intent.CATEGORY_LAUNCHER);
            q.setPackage(pkg);
            List<ResolveInfo> list = ctx.getPackageManager()
                    .queryIntentActivities(q, 0);
            return list != null && !list.isEmpty();
        } catch (Throwable ignore) { return true; }
    }

    /** 仅对单个包名进行检测，行为检测只返回高危结果。 */
    public static Threat checkOne(Context ctx, String pkg) {
        if (pkg == null || Apps.SELF.equals(pkg)) return null;
        VirusDb.load(ctx);
        Prefs p = Prefs.get(ctx);
        // e may be null. Custom and signature hits still report, using pkg as the label, but
        // behavior scoring is skipped.
        Apps.Entry e = Apps.find(ctx, pkg);

        // 自定义规则
        if (p.isCustom(pkg)) {
            Threat t = new Threat();
            t.app = e; t.pkg = pkg;
            t.label = e != null ? e.label : pkg;
            t.type = "custom";
            t.reason = "命中自定义病毒库";
            t.level = LEVEL_HIGH; t.score = 100; t.custom = true;
            return t;
        }

        if (Whitelist.isWhitelisted(ctx, pkg)) return null;

        // Lowercased with Locale.ROOT so the result does not depend on the device language.
        VirusDb.Sig sig = VirusDb.lookup(pkg.toLowerCase(Locale.ROOT));
        if (sig != null) {
            Threat t = new Threat();
            t.app = e; t.pkg = pkg;
            t.label = e != null ? e.label : pkg;
            t.type = sig.type;
            t.reason = "命中特征库：" + sig.name;
            t.level = LEVEL_HIGH; t.score = 100;
            return t;
        }

        if (e != null) {
            boolean enabledA11y = false;
            // If the enabled packages cannot be read, the app is treated as having accessibility
            // off.
            try { enabledA11y = Sz.enabledA11yPackages(ctx).contains(pkg); } catch (Throwable ignored) { }
            Threat behavior = behavior(ctx, e, enabledA11y);
            // A LEVEL_RISK score returns null here even though scan would report it.
            if (behavior != null && behavior.level == LEVEL_HIGH) return behavior;
        }
        return null;
    }

    /** 包名是否命中用户自定义规则。 */
    public static boolean isCustomHit(Context ctx, String pkg) {
        // Only the custom list is consulted, so whitelist and signature data play no part here.
        return pkg != null && Prefs.get(ctx).isCustom(pkg);
    }
}
