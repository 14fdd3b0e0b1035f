/*
 * Holds a local signature database of package names, wildcard rules and risk keywords, loaded once
 * from three tab- or line-based asset files and queried to flag suspicious apps. load() fills
 * three static collections and then sets sLoaded; every later load call returns at once. lookup()
 * checks exact package names before wildcard rules, and hasKeyword() scans text for any keyword as
 * a substring. All reads of the collections go through synchronized methods, so a lookup never
 * sees a half-filled table during load.
 */
package com.pribebex.guard.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 本地病毒签名库：assets/virus_db.txt（包名 \t 类型 \t 名称）+ virus_rules.txt（通配规则）+ virus_keywords.txt（风险关键字）。
 * 用于匹配恶意/可疑应用。
 */
public final class VirusDb {

    /**
     * Immutable type/name pair; lookup returns the stored instance for exact hits but a new
     * instance for each rule hit.
     */
    public static final class Sig {
        public final String type; // ransom / lock / spy / trojan / sms / ...
        public final String name;

        Sig(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    private static Map<String, Sig> sPkgs = new HashMap<>();
    private static List<Rule> sRules = new ArrayList<>();
    private static Set<String> sKeywords = new HashSet<>();
    /**
     * Set after all three assets have been read, even if some were missing or empty, so a failed
     * read is never retried.
     */
    private static boolean sLoaded = false;

    private VirusDb() {
    }

    public static synchronized void load(Context ctx) {
        if (sLoaded) return;
        // Fresh collections are created first, so each load starts from empty tables.
        sPkgs = new HashMap<>();
        sRules = new ArrayList<>();
        sKeywords = new HashSet<>();

        readLines(ctx, "virus_db.txt", line -> {
            // A line needs at least three tab-separated fields; extra fields are ignored. Keys are
            // lowercased, and a duplicate package keeps the last line read.
            String[] p = line.split("\t");
            if (p.length >= 3) {
                sPkgs.put(p[0].trim().toLowerCase(Locale.ROOT), new Sig(p[1].trim(), p[2].trim()));
            }
        });
        readLines(ctx, "virus_rules.txt", line -> {
            String[] p = line.split("\t");
            if (p.length >= 3) {
                // A rule whose construction throws is skipped, and the other rules still load.
                try {
                    sRules.add(new Rule(p[0].trim(), p[1].trim(), p[2].trim()));
                } catch (Throwable ignored) {
                }
            }
        });
        // Keywords are stored lowercased to match the lowercased text in hasKeyword.
        readLines(ctx, "virus_keywords.txt", line -> sKeywords.add(line.trim().toLowerCase(Locale.ROOT)));
        sLoaded = true;
    }

    private interface LineHandler {
        void on(String line);
    }

    /**
     * Reads an asset as UTF-8 line by line, trimming each line and skipping blank and #-prefixed
     * lines. Any error, such as a missing asset, ends the read silently, and lines already handled
     * stay loaded.
     */
    private static void readLines(Context ctx, String file, LineHandler h) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(ctx.getAssets().open(file), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                h.on(line);
            }
        } catch (Throwable ignored) {
        }
    }

    public static synchronized int size() {
        return sPkgs.size();
    }

    public static boolean loaded() {
        return sLoaded;
    }

    public static synchronized int ruleCount() {
        return sRules.size();
    }

    public static synchronized int keywordCount() {
        return sKeywords.size();
    }

    // ----------------- 查询 -----------------

    /**
     * 按包名查签名：先查显式包名表；未命中再按通配规则匹配。
     */
    public static synchronized Sig lookup(String pkg) {
        if (pkg == null) return null;
        // The exact table is keyed in lowercase, so lookup is case-insensitive. Rules are tried in
        // file order and the first match wins.
        String k = pkg.toLowerCase(Locale.ROOT);
        Sig s = sPkgs.get(k);
        if (s != null) return s;
        for (Rule r : sRules) {
            // matches() requires the whole package name to fit the rule, not just a prefix or part
            // of it.
            if (r.pattern.matcher(k).matches()) return new Sig(r.type, r.name);
        }
        return null;
    }

    /**
     * 判断文本是否含风险关键字。
     */
    public static synchronized boolean hasKeyword(String text) {
        if (text == null || text.isEmpty()) return false;
        String t = text.toLowerCase(Locale.ROOT);
        // Plain substring test: a keyword "pay" matches the text "Alipay Helper".
        for (String k : sKeywords) {
            if (t.contains(k)) return true;
        }
        return false;
    }

    public static synchronized List<String> keywords() {
        // Returns a copy, so callers cannot change the stored keyword set; order follows HashSet
        // iteration.
        return new ArrayList<>(sKeywords);
    }

    /**
     * 类型中文名。
     */
    public static String typeName(String type) {
        // A null type and any type not listed below both give the generic suspicious-app label.
        if (type == null) return "可疑应用";
        switch (type) {
            case "ransom":
                return "勒索病毒";
            case "lock":
                return "锁机病毒";
            case "spy":
                return "间谍 / 远控";
            case "trojan":
                return "木马程序";
            case "bank":
                return "盗刷木马";
            case "sms":
                return "扣费木马";
            case "ad":
                return "广告木马";
            case "miner":
                return "挖矿木马";
            case "behavior":
                return "行为可疑";
            case "risk":
                return "风险应用";
            case "custom":
                return "自定义拦截";
            default:
                return "可疑应用";
        }
    }

    private static final class Rule {
        final Pattern pattern;
        final String type;
        final String name;

        /**
         * Converts a glob to a regex: '*' becomes ".*", regex metacharacters including '?' are
         * escaped, and all else is literal. Example: "com.*.pay" → "^com\..*\.pay$", which matches
         * "com.x.y.pay" but not "com.pay".
         */
        Rule(String glob, String type, String name) {
            StringBuilder re = new StringBuilder();
            for (char c : glob.toCharArray()) {
                if (c == '*') re.append(".*");
                else if ("\\.[]{}()+-^$|?".indexOf(c) >= 0) re.append('\\').append(c);
                else re.append(c);
            }
            // Anchored and case-insensitive, so mixed-case globs still match the lowercased
            // package passed in by lookup.
            this.pattern = Pattern.compile("^" + re + "$", Pattern.CASE_INSENSITIVE);
            this.type = type;
            this.name = name;
        }
    }
}
