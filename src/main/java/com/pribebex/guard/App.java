/*
 * Runs once per process start and brings the app's parts up in a fixed order. Crash logging comes
 * first so that later failures are recorded, then notification channels, a one-time install
 * timestamp, Sui and Shizuku setup, a background thread, and finally an optional start of the
 * guard service. Each step has its own catch-all, so one failing step never stops the ones after
 * it. The static instance set here is what get() returns to code that has no Context.
 */
package com.pribebex.guard;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.pribebex.guard.core.Apps;
import com.pribebex.guard.core.Crash;
import com.pribebex.guard.core.Prefs;
import com.pribebex.guard.core.PrivacyGuard;
import com.pribebex.guard.core.Sz;
import com.pribebex.guard.core.VirusDb;
import com.pribebex.guard.service.GuardService;

import rikka.sui.Sui;

/** Application 进程入口。崩溃落盘 → 通知渠道 → Sui → 引擎异步 load → 按需拉起保活服务。 */
public class App extends Application {

    public static final String CH_CORE = "xx_guard_core";      // 保活前台通知（LOW，静默）
    public static final String CH_RESCUE = "xx_guard_rescue";  // 救援/拦截提醒（HIGH，heads-up）
    private static App sInst;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other step so that get() is already non-null for anything those
        // steps call on this thread.
        sInst = this;

        // 0) 崩溃落盘先于一切（哪怕后续单点初始化抛错，也能记录）
        try { Crash.install(this); } catch (Throwable ignored) { }

        // 1) 通知渠道（单点失败不阻断主链）
        createChannels();

        // 2) 首装时间（仅首次写入）
        try {
            Prefs p = Prefs.get(this);
            // A stored value of 0 means nothing has been written yet; later launches see a
            // non-zero value and keep the first timestamp.
            if (p.installAt() == 0) p.setInstallAt(System.currentTimeMillis());
        } catch (Throwable ignored) { }

        // 3) Sui 初始化（无 Sui 环境时忽略异常）
        try { Sui.init(getPackageName()); } catch (Throwable ignored) { }

        // 4) Shizuku 状态初始化
        try { Sz.init(this); } catch (Throwable ignored) { }

        // 5) 引擎异步加载，不阻主线程
        new Thread(() -> {
            // Inside the thread these run in sequence: database load, then cache drop, then
            // recovery. The thread is not awaited, so step 6 can start the service before the load
            // has finished.
            try { VirusDb.load(this); } catch (Throwable ignored) { }
            // 清掉已装应用缓存，下次查询重新读取
            try { Apps.invalidate(); } catch (Throwable ignored) { }
            // 崩溃自愈：恢复上次会话留下的隐私防护状态
            try { PrivacyGuard.recover(this); } catch (Throwable ignored) { }
        }, "db-load").start();

        // 6) 自启：防护开关与自启均开启且服务未运行时才拉起
        try {
            Prefs p = Prefs.get(this);
            // All three conditions must hold; the running check keeps a second start from being
            // issued while the service already reports running.
            if (p.protectionOn() && p.autoStart() && !GuardService.running()) {
                GuardService.start(this);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static App get() { return sInst; }

    /**
     * Runs on every launch. Android treats a repeat with the same id as an update of name and
     * description only, so an importance changed here does not reach channels that already exist.
     */
    private void createChannels() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A null manager skips both channels silently.
            if (nm == null) return;
            NotificationChannel core = new NotificationChannel(
                    CH_CORE, "实时防护", NotificationManager.IMPORTANCE_LOW);
            core.setDescription("保持防护服务运行，可随时关闭");
            core.setShowBadge(false);
            nm.createNotificationChannel(core);

            NotificationChannel rescue = new NotificationChannel(
                    CH_RESCUE, "救机与拦截提醒", NotificationManager.IMPORTANCE_HIGH);
            rescue.setDescription("检测到锁机行为或拦截应用时提醒");
            rescue.setShowBadge(true);
            nm.createNotificationChannel(rescue);
        } catch (Throwable ignored) { }
    }
}
