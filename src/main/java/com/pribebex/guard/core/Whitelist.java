/*
 * Decides whether a package is exempt from checks by applying layered rules in a fixed priority:
 * the app's own package, the user's removed list, the user's added list, the built-in DEFAULTS
 * set, installed system apps, and finally platform and vendor name prefixes. The user lists come
 * from Prefs (whiteRemoved, whiteAdded) and the system flag comes from Apps.find. DEFAULTS
 * includes the same two manager packages that Sz uses as SHIZUKU_PKG and SUI_PKG. isDefault
 * answers a narrower question that ignores the user lists and prefixes.
 */
package com.pribebex.guard.core;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 全局白名单：系统 + 默认可信应用 + 用户手动添加，并支持用户移除默认应用。
 */
public final class Whitelist {

    private Whitelist() {
    }

    /**
     * 写死的默认白名单：主流可信（社交/电商/出行/支付/视频/游戏/新闻/影音/系统 等）包名。
     * 用户可手动移除任意一项（removed），或新增自定义包名（added）。
     */
    public static final Set<String> DEFAULTS = new HashSet<>(Arrays.asList(
            // 社交 / 通讯
            "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.tim", "com.tencent.wework",
            "com.alibaba.android.rimet", "org.telegram.messenger", "com.whatsapp",
            "com.facebook.katana", "com.facebook.orca", "com.instagram.android",
            "com.twitter.android", "com.sina.weibo", "com.tencent.qzone",
            "com.xingin.xhs", "com.zhihu.android", "com.ss.android.ugc.aweme",
            "com.ss.android.ugc.live", "com.smile.gifmaker", "com.kuaishou.nebula",
            "com.immomo.momo", "com.p1.mobile.putong", "com.tencent.qqpim",
            "com.jifen.qukan",
            // 电商 / 生活 / 出行 / 支付
            "com.dianping.v1", "com.sankuai.meituan", "com.eg.android.AlipayGphone",
            "com.taobao.taobao", "com.tmall.wireless", "com.jingdong.app.mall",
            "com.xunmeng.pinduoduo", "com.taobao.idlefish", "com.alipay.mobile.phone",
            "com.unionpay", "com.tencent.mm.plugin",
            // 视频 / 音乐 / 阅读 / 影音
            "com.tencent.qqlive", "com.qiyi.video", "com.youku.phone",
            "com.hunantv.imgo.activity", "tv.danmaku.bili", "com.google.android.youtube",
            "com.netflix.mediaclient", "com.tencent.qqmusic", "com.netease.cloudmusic",
            "com.kugou.android", "com.ss.android.article.news", "com.ss.android.article.lite",
            "com.tencent.news", "com.sohu.newsclient", "com.netease.newsreader.activity",
            "com.sina.news", "com.UCMobile", "com.tencent.mtt",
            "com.baidu.searchbox", "com.android.chrome",
            // 游戏（腾讯 / 米哈游 / 网易 / Supercell 等）
            "com.tencent.tmgp.sgame", "com.tencent.tmgp.pubgmhd", "com.tencent.tmgp.speedmobile",
            "com.tencent.jkchess", "com.tencent.lolm", "com.miHoYo.Yuanshen",
            "com.miHoYo.hkrpg", "com.miHoYo.bh3", "com.netease.g78na.gb",
            "com.netease.pm02", "com.supercell.clashofclans", "com.supercell.boombeach",
            "com.supercell.clashroyale", "com.roblox.client", "com.mojang.minecraftpe",
            "com.tencent.tmgp.cf", "com.hermes.j1game", "com.papegames.nn4",
            "com.hypergryph.arknights", "com.bilibili.priconne", "com.netease.party",
            "com.tencent.game.qqgame",
            // Google / 系统框架 / 安装器
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending",
            "com.android.settings", "com.android.systemui", "com.android.phone",
            "com.android.shell", "com.android.packageinstaller",
            "com.android.permissioncontroller", "com.google.android.packageinstaller",
            "com.android.providers.downloads",
            "com.android.bluetooth", "com.android.nfc", "com.android.mms",
            "com.android.dialer", "com.android.contacts", "com.android.camera",
            "com.android.gallery3d", "com.android.documentsui",
            // 桌面 / 厂商系统应用
            "com.android.launcher3", "com.google.android.apps.nexuslauncher",
            "com.miui.home", "com.miui.securitycenter", "com.miui.gallery",
            "com.miui.player",
            "com.huawei.android.launcher", "com.huawei.systemmanager",
            "com.hihonor.systemmanager",
            "com.oppo.launcher", "com.coloros.safecenter", "com.oppo.safe",
            "com.bbk.launcher2", "com.vivo.abe", "com.iqoo.secure",
            "com.samsung.android.launcher", "com.sec.android.app.launcher",
            "com.zhiliaoapp.musically", "com.lbe.security.miui",
            // 输入法
            "com.tencent.qqpinyin", "com.sohu.inputmethod.sogou",
            "com.baidu.input", "com.iflytek.inputmethod",
            // 会议 / 办公
            "com.tencent.wemeet.app", "com.alibaba.android.taobao",
            // 地图 / 导航 / 邮件
            "com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map",
            "com.tencent.qqmail", "com.netease.mail", "com.estrongs.android.pop",
            // 手机管家 / 卫士
            "com.qihoo360.mobilesafe", "com.tencent.qqpimsecure",
            // Play 计费框架 / Root 工具
            "com.android.vending.billing", "com.topjohnwu.magisk",
            // 提权框架 / 终端
            "moe.shizuku.privileged.api", "me.weishu.kernelsu", "com.termux"
    ));

    /**
     * 是否在白名单内。
     */
    public static boolean isWhitelisted(Context ctx, String pkg) {
        // A null package is never whitelisted. Everything after this point assumes pkg is
        // non-null.
        if (pkg == null) return false;
        if (Apps.SELF.equals(pkg)) return true; // 自身始终放行
        // The user's lists are read on every call rather than cached.
        Prefs p = Prefs.get(ctx);
        // Removal overrides every later rule. Example: removing "com.android.settings" gives
        // false, even though it is in DEFAULTS and has the com.android. prefix. Only the app's own
        // package ranks above this.
        if (p.whiteRemoved().contains(pkg)) return false;
        // A package in both user lists is treated as removed, because the removed check runs
        // first.
        if (p.whiteAdded().contains(pkg)) return true;
        if (DEFAULTS.contains(pkg)) return true;
        // 系统应用 + 白名单前缀 → 放行
        Apps.Entry e = Apps.find(ctx, pkg);
        // An installed system app passes. If Apps.find returns null, the decision falls through to
        // the name prefixes.
        if (e != null && e.system) return true;
        // Lowercased so that a mixed-case name such as "com.MIUI.x" still matches the lowercase
        // prefixes.
        String lower = pkg.toLowerCase();
        // Pure name test, no install lookup. "android" itself passes, and so does "android.x", but
        // not "androidlock.x". Example: a non-system "com.samsung.foo" is whitelisted here.
        return lower.equals("android") || lower.startsWith("android.")
                || lower.startsWith("com.android.")
                || lower.startsWith("com.google.android.")
                || lower.startsWith("com.miui.")
                || lower.startsWith("com.oplus.")
                || lower.startsWith("com.coloros.")
                || lower.startsWith("com.vivo.")
                || lower.startsWith("com.huawei.")
                || lower.startsWith("com.hihonor.")
                || lower.startsWith("com.samsung.")
                || lower.startsWith("com.sec.android.")
                || lower.startsWith("com.qualcomm.")
                || lower.startsWith("com.mediatek.");
    }

    /**
     * 是否为默认白名单项（默认列表或系统应用）。
     */
    public static boolean isDefault(Context ctx, String pkg) {
        // Ignores Prefs: a default entry the user removed still returns true, so isDefault true
        // does not imply isWhitelisted true.
        if (DEFAULTS.contains(pkg)) return true;
        // Unlike isWhitelisted, there is no prefix or own-package check, so a non-system
        // "com.miui.foo" is whitelisted but not default.
        Apps.Entry e = Apps.find(ctx, pkg);
        // false when Apps.find returns null or the entry is not marked system.
        return e != null && e.system;
    }
}
